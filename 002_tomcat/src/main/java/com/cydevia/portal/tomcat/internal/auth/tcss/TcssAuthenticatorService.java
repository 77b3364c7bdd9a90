/*
 * Adapts the TCSS single sign-on flow to IAuthenticator by building a new TcssAuthenticator, and
 * so rereading its configuration, on each call and returning its result.
 */
package com.cydevia.portal.tomcat.internal.auth.tcss;

import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.auth.IAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public final class TcssAuthenticatorService implements IAuthenticator {

    @Override
    public boolean authenticate(@NotNull IAuthenticationContext context, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
        final TcssAuthenticator delegate = new TcssAuthenticator(context);
        return delegate.authenticate(request, response);
    }
}
