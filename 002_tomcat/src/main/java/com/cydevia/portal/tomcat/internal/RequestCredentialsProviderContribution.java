/*
 * Holds one ICredentialsProvider so that RequestCredentialsProviderManager can collect configured
 * providers in the order they are contributed.
 */
package com.cydevia.portal.tomcat.internal;

import com.cydevia.portal.tomcat.spi.ICredentialsProvider;

public class RequestCredentialsProviderContribution {
	private ICredentialsProvider provider;

	public ICredentialsProvider getCredentialsProvider() {
		return provider;
	}

	public void setCredentialsProvider(ICredentialsProvider provider) {
		this.provider = provider;
	}
}
