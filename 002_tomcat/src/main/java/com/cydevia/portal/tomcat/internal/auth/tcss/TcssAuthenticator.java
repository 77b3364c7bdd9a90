/*
 * Runs a redirect-based single sign-on flow against an external TCSS login server. An
 * unauthenticated request that lacks the configured user-id and session-key parameters is
 * redirected to the server's login page, carrying its own path and query as the return URI. When
 * the browser comes back with both parameters, they are combined into a token and checked by the
 * context's realm, and the browser is redirected once more to the same URI. Logout takes two legs:
 * /login/logout ends the local session and sends the browser to the server's logout page, which
 * returns it to /login/tcssLogout, where the logout landing page is shown.
 */
package com.cydevia.portal.tomcat.internal.auth.tcss;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.config.ConfigurationException;
import com.cydevia.core.config.ISecurityConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.TcssToken;
import com.cydevia.portal.tomcat.SupportedBrowsers;
import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.internal.auth.SSOPageDispatcher;
import com.cydevia.portal.tomcat.session.CydeviaSingleSignOn;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class TcssAuthenticator {

    @NotNull
    private static final Logger log = Logger.getLogger(TcssAuthenticator.class);

    @NotNull
    private static final String TCSS_LOGOUT = "/login/tcssLogout";

    @NotNull
    private final IAuthenticationContext context;

    @NotNull
    private final String tcSSOAppId;

    @NotNull
    private final String tcSSOLoginUrl;

    @NotNull
    private final String tcSSOParamAppUserId;

    @NotNull
    private final String tcSSOParamSessionKey;

    /**
     * Reads the application id, login URL and both parameter names from the security
     * configuration; the service builds a new instance per request, so these reads happen on every
     * authentication call.
     */
    TcssAuthenticator(@NotNull IAuthenticationContext context) {
        this.context = context;

        final ISecurityConfiguration securityConfig = Configuration.getInstance().security();
        try {
            tcSSOAppId = securityConfig.appId();

            tcSSOLoginUrl = securityConfig.tcsso().loginUrl();
            tcSSOParamAppUserId = securityConfig.tcsso().paramAppUserId();
            tcSSOParamSessionKey = securityConfig.tcsso().paramSessionKey();
        } catch (ConfigurationException ex) {
            log.error("Could not determine configuration for Tcss", ex);
            // The failure is logged and rethrown, so no instance exists with unset fields and the
            // service's caller receives the exception.
            throw ex;
        }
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
        // Any IOException from writing redirects or errors is wrapped in a RuntimeException, since
        // neither this method nor the service's authenticate declares checked exceptions.
        try {
            // The compatibility-view warning is checked before logout or login, so such browsers
            // get the warning page and nothing else happens.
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
        // Logout is tested before the existing principal, so a logged-in user reaching
        // /login/logout is logged out rather than let through; false tells the caller that the
        // redirect is the whole response.
        if (isLogout(request)) {
            final String logoutUrl = getLogoutUrl();
            log.info("Requested logout by client, redirecting to logout url: " + logoutUrl);

            CydeviaSingleSignOn.getInstance().logout(request);
            response.sendRedirect(logoutUrl);
            return false;
        }

        // This is the return leg from the server's logout page (see getLogoutUrl); it must come
        // before the parameter check, otherwise the missing parameters would send the browser
        // straight back to the login server.
        if (isTcssLogoutResponse(request)) {
            log.info("Received logout response from TCSS, redirecting to logout landing page");

            SSOPageDispatcher dispatcher = new SSOPageDispatcher(request, response);
            dispatcher.handleLogout();
            return false;
        }

        // Have we already authenticated someone?
        Principal principal = request.getUserPrincipal();
        if (principal != null) {
            return true;
        }

        // Authentication
        String username = request.getParameter(tcSSOParamAppUserId);
        String authorizationID = request.getParameter(tcSSOParamSessionKey);

        // Both parameters must be present; if either is missing the request is treated as the
        // first leg and sent to the login server, with a marker header saying authentication is
        // required.
        if ((authorizationID == null) || (username == null)) {
            // Not found, redirect
            final String loginUrl = getLoginUrl(request);
            log.info("No authorization header sent by client, redirecting to login url: " + loginUrl);
            response.addHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired");
            response.sendRedirect(loginUrl);
            return false;
        }

        // Authenticate and log in the user
        principal = null;
        try {
            // TcssToken packs the user id and session key into one token string, so the realm's
            // generic SSO login can check them.
            final String token = TcssToken.create(username, authorizationID);
            principal = context.getRealm().authenticateSSO(token);
        } catch (AuthenticationFailedException ex) {
            SSOPageDispatcher dispatcher = new SSOPageDispatcher(request, response);
            dispatcher.handleAuthenticationException(ex);
            return false;
        }

        // Success still returns false: the browser is redirected to the path and query it arrived
        // with, run through encodeRedirectURL so the container may add a session id, and the
        // caller must treat that redirect as the complete response.
        if (principal != null) {
            final String location = getRequestUri(request);
            log.info("Login successful, redirecting to Cydevia: " + location);

            response.sendRedirect(response.encodeRedirectURL(location));
            return false;
        }

        // Failed to authenticate the user
        log.info("Internal authentication error"); //$NON-NLS-1$
        // Reached when the realm returns no principal without throwing; answers 401 with the
        // localized authentication error.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, Localization.getString("login.gssapi.authError")); //$NON-NLS-1$
        return false;
    }

    @NotNull
    private String getLoginUrl(@NotNull HttpServletRequest request) throws IOException {
        String tcSSORedirectUri = null;

        if (isTcssLogoutResponse(request)) {
            tcSSORedirectUri = "/cydevia/";
        } else {
            tcSSORedirectUri = getRequestUri(request);
        }

        // The return URI travels inside a query parameter, so it is URL-encoded: /cydevia/wiki?a=1
        // becomes %2Fcydevia%2Fwiki%3Fa%3D1.
        tcSSORedirectUri = URLEncoder.encode(tcSSORedirectUri, StandardCharsets.UTF_8.name());

        String url = StringUtils.removeSlashAtEnd(tcSSOLoginUrl);

        return String.format("%s/weblogin/login_redirect?TCSSOAPPID=%s&TCSSORURI=%s&TCSSONOAPPLETS=true", url, tcSSOAppId, tcSSORedirectUri);
    }

    @NotNull
    private String getLogoutUrl() {
        String url = StringUtils.removeSlashAtEnd(tcSSOLoginUrl);
        // The return URI /cydevia/login/tcssLogout ends with the path isTcssLogoutResponse
        // matches, which is how the second logout leg is recognised.
        return String.format("%s/weblogin/logoutandchallenge?TCSSOAPPID=%s&TCSSORURI=%s&TCSSONOAPPLETS=true", url, tcSSOAppId, "/cydevia" + TCSS_LOGOUT);
    }

    private boolean isTcssLogoutResponse(@NotNull HttpServletRequest request) {
        return request.getRequestURI().endsWith(TCSS_LOGOUT);
    }

    private boolean isLogout(@NotNull HttpServletRequest request) {
        return request.getRequestURI().endsWith("/login/logout");
    }

    @NotNull
    private String getRequestUri(@NotNull HttpServletRequest request) {
        // Rebuilds path plus query, for example /cydevia/x with query a=1 gives /cydevia/x?a=1; a
        // query that ObjectUtils.emptyString reports as empty adds no '?'.
        final StringBuilder location = new StringBuilder(request.getRequestURI());
        String queryString = request.getQueryString();
        if (!ObjectUtils.emptyString(queryString)) {
            location.append('?');
            location.append(queryString);
        }
        return location.toString();
    }
}
