/*
 * Maps authenticator method names to the services that ContributedCydeviaAuthenticator looks up.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.portal.tomcat.auth.IAuthenticator;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAuthenticatorManager {
    @NotNull
    Map<String, IAuthenticator> getAuthenticators();
}
