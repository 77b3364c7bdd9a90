/*
 * AuthenticationRealm checks usernames and passwords, or SSO tokens, against the container's
 * CydeviaRealm. On success it calls the Tomcat authenticator's register method with the request
 * and response given at construction, and keeps the principal. AuthenticationContext reads that
 * principal through getPrincipal. Because the request and response are fixed when the object is
 * built, each instance serves exactly one request.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.portal.tomcat.auth.IAuthenticationRealm;
import com.cydevia.portal.tomcat.auth.CydeviaAuthenticator;
import com.cydevia.portal.tomcat.realm.CydeviaRealm;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Realm built for one request and handed to contributed authenticators. It wraps the container's
 * CydeviaRealm and registers each successful login with the Tomcat authenticator.
 */
public final class AuthenticationRealm implements IAuthenticationRealm {
    /**
     * This auth type is passed to register for every login made through this realm, whether it
     * used a password or a token.
     */
    private static final String CONTRIBUTED_AUTH_TYPE = "CONTRIBUTED_AUTH_TYPE";

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final AuthenticatorBase authenticator;

    @NotNull
    private final CydeviaRealm realm;

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final HttpServletRequest request;

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final HttpServletResponse response;

    /**
     * Mutable, unlike the other fields: it is set only by a successful authenticate or
     * authenticateSSO call.
     */
    @Nullable
    private Principal principal;

    AuthenticationRealm(@NotNull AuthenticatorBase authenticator,
                        @NotNull HttpServletRequest request,
                        @NotNull HttpServletResponse response) {
        this.authenticator = authenticator;
        // Requires the container realm to be a CydeviaRealm. Any other realm type throws
        // ClassCastException here.
        this.realm = (CydeviaRealm) authenticator.getContainer().getRealm();
        this.request = request;
        this.response = response;

        // Only a Catalina Request gets its login source marked through CydeviaAuthenticator; any
        // other request implementation skips this step.
        if (request instanceof Request) {
            CydeviaAuthenticator.setLoginSource(request);
        }
    }

    @Override
    @Nullable
    public Principal authenticate(@NotNull String username,
                                  @NotNull String password) {
        Principal principal = realm.authenticate(username, password);
        if (principal != null) {
            // Registration and storing the principal happen only on success. A failed attempt
            // returns null and leaves any earlier principal unchanged.
            authenticator.register((Request) request, response, principal, CONTRIBUTED_AUTH_TYPE, username, password);
            this.principal = principal;
        }
        return principal;
    }

    @Override
    @Nullable
    public Principal authenticateSSO(@NotNull String token)
            throws AuthenticationFailedException {
        Principal principal = realm.authenticateSSO(token);
        if (principal != null) {
            // There is no password for a token login, so the principal's name stands in as the
            // username and the password is passed as null.
            authenticator.register((Request) request, response, principal, CONTRIBUTED_AUTH_TYPE, principal.getName(), null);
            this.principal = principal;
        }
        return principal;
    }

    /**
     * Package-private so that AuthenticationContext can read it. Returns null until a login
     * succeeds.
     */
    @Nullable
    Principal getPrincipal() {
        return principal;
    }
}
