package com.cydevia.portal.tomcat.internal.auth.spnego;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.portal.tomcat.SupportedBrowsers;
import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.internal.auth.SSOPageDispatcher;
import com.cydevia.portal.tomcat.session.CydeviaSingleSignOn;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class SpnegoAuthenticator {

    @NotNull
    public static final Logger log = Logger.getLogger(SpnegoAuthenticator.class);

    @NotNull
    private final IAuthenticationContext context;

    public SpnegoAuthenticator(@NotNull IAuthenticationContext context) {
        this.context = context;
    }

    /**
     * Authenticates the user making this request, based on the specified login
     * configuration. Return <code>true</code> if any specified constraint has
     * been satisfied, or <code>false</code> if we have created a response challenge already.
     * @param request Request we are processing
     * @param response Response we are populating
     * @return <code>true</code> if the user is authenticated; <code>false</code> if a response challenge has been created
     */
    public boolean authenticate(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
        try {
            if (SupportedBrowsers.showWarningAboutIECompatibilityView(request)) {
                SSOPageDispatcher dispatcher = new SSOPageDispatcher(request, response);
                dispatcher.handleCompatibilityView();
                return false;
            }

            return authenticateInternal(request, response);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private boolean authenticateInternal(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException {
        if (isLogout(request)) {
            log.info("Request logout by client, redirecting to logout landing page");

            CydeviaSingleSignOn.getInstance().logout(request);

            SSOPageDispatcher dispatcher = new SSOPageDispatcher(request, response);
            dispatcher.handleLogout();
            return false;
        }

        // Have we already authenticated someone?
        Principal principal = request.getUserPrincipal();
        if (principal != null) {
            return true;
        }

        // Validate any credentials already included with this request
        String authorizationID = request.getHeader("authorization");
        if (authorizationID == null) {
            log.info("No authorization header sent by client"); //$NON-NLS-1$
            response.setHeader("WWW-Authenticate", "Negotiate"); //$NON-NLS-1$ //$NON-NLS-2$
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Localization.getString("login.gssapi.noAuthHeader")); //$NON-NLS-1$
            return false;
        }
        if (!authorizationID.toLowerCase().startsWith("negotiate ")) { //$NON-NLS-1$
            log.info("The authorization header sent by the client did not start with 'Negotiate'"); //$NON-NLS-1$
            response.setHeader("WWW-Authenticate", "Negotiate"); //$NON-NLS-1$ //$NON-NLS-2$
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Localization.getString("login.gssapi.authHeaderNotNego")); //$NON-NLS-1$
            return false;
        }
        authorizationID = authorizationID.substring(10, authorizationID.length());
        if (authorizationID.length() == 0) {
            log.info("The 'Negotiate' authorization header sent by the client did not include a token"); //$NON-NLS-1$
            response.setHeader("WWW-Authenticate", "Negotiate"); //$NON-NLS-1$ //$NON-NLS-2$
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Localization.getString("login.gssapi.authHeaderNoToken")); //$NON-NLS-1$
            return false;
        }

        // Authenticate and log in the user
        principal = null;
        try {
            principal = context.getRealm().authenticateSSO(authorizationID);
        } catch (AuthenticationFailedException ex) {
            SSOPageDispatcher dispatcher = new SSOPageDispatcher(request, response);
            dispatcher.handleAuthenticationException(ex);
            return false;
        }

        if (principal != null) {

            response.setHeader("WWW-Authenticate", "Negotiate " + authorizationID);

            return true;
        }

        // Failed to authenticate the user
        log.info("Internal authentication error"); //$NON-NLS-1$
        response.setHeader("WWW-Authenticate", "Negotiate"); //$NON-NLS-1$ //$NON-NLS-2$
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Localization.getString("login.gssapi.authError")); //$NON-NLS-1$
        return false;
    }

    private boolean isLogout(@NotNull HttpServletRequest request) {
        return request.getRequestURI().endsWith("/login/logout");
    }
}
