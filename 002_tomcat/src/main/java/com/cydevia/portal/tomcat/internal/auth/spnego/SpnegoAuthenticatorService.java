/*
 * Adapts SPNEGO negotiation to IAuthenticator by wrapping the given context in a fresh
 * SpnegoAuthenticator on each call and returning its answer: true once a principal exists, false
 * when a response has already been written.
 */
package com.cydevia.portal.tomcat.internal.auth.spnego;

import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.auth.IAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public final class SpnegoAuthenticatorService implements IAuthenticator {

    @Override
    public boolean authenticate(@NotNull IAuthenticationContext context, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
        SpnegoAuthenticator authenticator = new SpnegoAuthenticator(context);
        return authenticator.authenticate(request, response);
    }
}
