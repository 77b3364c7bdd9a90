/*
 * Asks a chain of credential providers, in contribution order, for the credentials of one HTTP
 * request, and returns the first non-null answer. The provider list is built from contributions by
 * setRequestCredentialsProviderContributions, which must run before getCredentials, because
 * getCredentials iterates over that list. Each later call to the setter replaces the whole chain.
 */
package com.cydevia.portal.tomcat.internal;

import com.cydevia.portal.tomcat.IRequestCredentialsProviderManager;
import com.cydevia.portal.tomcat.spi.ICredentialsProvider;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RequestCredentialsProviderManager implements
		IRequestCredentialsProviderManager {
	private static final Logger log = Logger.getLogger(RequestCredentialsProviderManager.class);
	private List<ICredentialsProvider> providers;

	/**
	 * Stops at the first provider that returns credentials, so earlier providers take precedence.
	 * For example, with [headers, other], a request carrying the user header never reaches other.
	 * An empty list, or a list where every provider returns null, yields null.
	 */
	public ICredentialsProvider.Credentials getCredentials(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) {
		ICredentialsProvider.Credentials c = null;
		for (ICredentialsProvider provider : providers) {
			log.debug("Trying " + provider);
			if ((c = provider.getCredentials(request, response, context)) != null) {
				log.debug("success");
				break;
			}
		}
		return c;
	}

	public void setRequestCredentialsProviderContributions(
			List<RequestCredentialsProviderContribution> contribs) {
		// Copies only the providers out of the contributions and keeps their order, which sets the
		// lookup order for getCredentials.
		providers = new ArrayList<ICredentialsProvider>(contribs.size());
		for (RequestCredentialsProviderContribution c : contribs) {
			providers.add(c.getCredentialsProvider());
		}
	}
}
