/*
 * Chooses a contributed authenticator by method name and runs it for one request. Each call looks
 * up the IAuthenticatorManager again. When the platform is initialized, that manager comes from
 * the platform service registry. Otherwise a fallback manager is built that holds only "spnego"
 * and "tcss". For a matching method, a fresh AuthenticationRealm and AuthenticationContext are
 * built around the Tomcat delegate, and the authenticator's result is returned unchanged.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.auth.IAuthenticator;
import com.cydevia.portal.tomcat.internal.auth.spnego.SpnegoAuthenticatorService;
import com.cydevia.portal.tomcat.internal.auth.tcss.TcssAuthenticatorService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.AuthenticatorBase;
import org.jetbrains.annotations.NotNull;

public final class ContributedCydeviaAuthenticator {
    public boolean isEnabled(@NotNull String method) {
        IAuthenticatorManager manager = getManager();
        // Example: before the platform is initialized, "spnego" and "tcss" return true, and any
        // other name returns false.
        return manager.getAuthenticators().containsKey(method);
    }

    public boolean authenticate(@NotNull AuthenticatorBase delegate,
                                @NotNull HttpServletRequest request,
                                @NotNull HttpServletResponse response,
                                @NotNull String method) {
        IAuthenticatorManager manager = getManager();
        IAuthenticator authenticator = manager.getAuthenticators().get(method);
        if (authenticator != null) {
            // A new realm is built for each call, so a principal never carries over from one
            // request to another. An unknown method returns false before any realm is built.
            AuthenticationRealm realm = new AuthenticationRealm(delegate, request, response);
            IAuthenticationContext context = new AuthenticationContext(realm);
            return authenticator.authenticate(context, request, response);
        } else {
            return false;
        }
    }

    @NotNull
    private IAuthenticatorManager getManager() {
        // Checked on every call, so lookups switch from the fallback to the platform service once
        // the platform finishes initializing.
        if (PlatformContext.isInitialized()) {
            return PlatformContext.getPlatform().lookupService(IAuthenticatorManager.class);
        } else {
            return getDefaultAuthenticatorManager();
        }
    }

    @NotNull
    private IAuthenticatorManager getDefaultAuthenticatorManager() {
        // Builds a fresh manager, with new service instances, every time it runs.
        List<AuthenticatorHolder> contributions = new ArrayList<>();
        contributions.add(new AuthenticatorHolder("spnego", new SpnegoAuthenticatorService()));
        contributions.add(new AuthenticatorHolder("tcss", new TcssAuthenticatorService()));
        return new AuthenticatorManager(contributions);
    }
}
