/*
 * A form-login valve that registers each instance by its context path so static callers can find
 * it. Each request first passes through proxy SSO when that is enabled, is logged, gets UTF-8
 * request encoding, and then reaches the FormAuthenticator pipeline, which calls authenticate.
 * authenticate tries oauth, then the configured contributed method, and otherwise runs remember-me
 * before standard form login.
 */
package com.cydevia.portal.tomcat.auth;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.portal.tomcat.IRequestCredentialsProviderManager;
import com.cydevia.portal.tomcat.internal.auth.ContributedCydeviaAuthenticator;
import com.cydevia.portal.tomcat.internal.auth.RememberMeAuthenticator;
import com.cydevia.portal.tomcat.realm.CydeviaRealm;
import com.cydevia.portal.tomcat.spi.ICredentialsProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.jetbrains.annotations.NotNull;

public class CydeviaAuthenticator extends FormAuthenticator {

    @NotNull
    private static final Logger log = Logger.getLogger(CydeviaAuthenticator.class);

    private RememberMeAuthenticator rememberMe;

    public CydeviaAuthenticator() {
        super();
        // An empty landing page is set in place of the base class default.
        setLandingPage(""); //$NON-NLS-1$
        // With false, Tomcat does not add no-cache headers to responses for protected resources.
        setDisableProxyCaching(false);
    }

    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();
        // The container's realm is available only after setContainer, so remember-me is built
        // here; authenticate depends on this having run.
        rememberMe = new RememberMeAuthenticator(getContainer().getRealm());
    }

    public static boolean usesProxySSO() {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        return Boolean.getBoolean("com.cydevia.portal.tomcat.usesProxySSO"); //$NON-NLS-1$
    }

    @Override
    public void setContainer(Container container) {
        super.setContainer(container);
        // Each assignment of a container re-registers the instance; a later authenticator for the
        // same path replaces the earlier one.
        registerAuth(this);
    }
    
    
    /**
     * Shared by all threads and instances; every access synchronizes on the map itself.
     */
    private static final Map<String, CydeviaAuthenticator> authsMap = new HashMap<String, CydeviaAuthenticator>();
    
    public static void proxyAuthenticate(HttpServletRequest request, HttpServletResponse response, String contextPath) {
        CydeviaAuthenticator auth;
        synchronized (authsMap) {
            auth = authsMap.get(contextPath);
            if (auth == null) {
                // Unregistered paths fall back to the "/cydevia" authenticator. If that is absent
                // too, nothing happens.
                auth = authsMap.get("/cydevia");
            }
        }
        if (auth != null) {
            // The servlet objects are unwrapped to connector objects through values named
            // "request" and "response"; the casts throw if those are not Request and Response.
            Request catalinaRequest = (Request) ObjectUtils.getValue(request, "request");
            Response catalinaResponse = (Response) ObjectUtils.getValue(response, "response");
            auth.proxyAuthenticate(catalinaRequest, catalinaResponse);
        }
    }
    
    private static void registerAuth(CydeviaAuthenticator auth) {
        synchronized (authsMap) {
            Container container = auth.getContainer();
            if (container instanceof Context) {
                Context context = (Context) container;
                // Containers that are not a Context are not registered, so they can't be found by
                // path.
                authsMap.put(context.getPath(), auth);
            }
        }
    }

    @Override
    public boolean authenticate(Request request, HttpServletResponse response) throws IOException {

        ContributedCydeviaAuthenticator authenticator = new ContributedCydeviaAuthenticator();
        String authMethod = Configuration.getInstance().security().authMethod();
        // oauth is tried first; if it committed the response, for example with a redirect, its
        // result is final.
        boolean result = authenticator.authenticate(this, request, response, "oauth");
        if (response.isCommitted()) {
            return result;
        }
        if (authenticator.isEnabled(authMethod)) {
            // A configured, enabled contributed method replaces form login completely.
            return authenticator.authenticate(this, request, response, authMethod);
        }
        // The remember-me result is not used; form authentication runs after it either way.
        rememberMe.authenticate(this, request, response);
        return super.authenticate(request, response);
    }

    @Override
    protected void forwardToLoginPage(Request request, HttpServletResponse response, LoginConfig config) throws IOException {
        // The header is added before forwarding, so clients can tell that a login page was
        // returned instead of content.
        response.addHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired"); //$NON-NLS-1$ //$NON-NLS-2$

        super.forwardToLoginPage(request, response, config);
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        // Proxy SSO runs before super.invoke so that a principal it registers is already present
        // when form authentication runs.
        proxyAuthenticate(request, response);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Request URI: %s, Query string: %s", request.getRequestURI(), request.getQueryString())); //$NON-NLS-1$
        }
        invokeInternal(request, response);
    }

    private void invokeInternal(Request request, Response response) throws IOException, ServletException {
        // Set before super.invoke so form parameters are decoded as UTF-8; the servlet API ignores
        // this once the body has been read.
        request.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            super.invoke(request, response);
        } catch (ProgressMonitorContext.OperationCanceled oc) {
            // A cancelled operation becomes a 503 response in place of the exception.
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Cydevia is shutting down");
        } 
    }
    
    private void proxyAuthenticate(Request request, Response response) {
        // Proxy SSO is attempted only when no principal exists yet, the property is enabled and
        // the platform is initialized.
        if (request.getUserPrincipal() == null && usesProxySSO()) {
            if (PlatformContext.isInitialized()) {
                IRequestCredentialsProviderManager proxyCredentialsProvider = PlatformContext.getPlatform().lookupService(IRequestCredentialsProviderManager.class);
                ICredentialsProvider.Credentials c = proxyCredentialsProvider.getCredentials(request, response, context.getServletContext());
                if (c != null) {
                    setLoginSource(request);
                    Realm realm = container.getRealm();
                    Principal principal = realm.authenticate(c.userName, c.password);
                    if (principal != null) {
                        // A successful proxy login returns early and skips the failure message
                        // below.
                        register(request, response, principal, "PROXY_AUTH_TYPE", c.userName, c.password);
                        return;
                    } else {
                        log.info(new StringBuilder("proxyAuthenticate(): wrong credentials for userName: ").append(c.userName).append(", message: ").append(CydeviaRealm.lastFailureReason.get()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    log.error("proxyAuthenticate(): no credentials provider succeeded in getting credentials from the request");
                }
                // The system property overrides the localized text; the message is stored in the
                // session, which is created if needed, under "loginFailure".
                String failureMsg = System.getProperty("login.proxySSOLoginFailed", Localization.getString("core.message.proxySSOLoginFailed"));
                request.getRequest().getSession(true).setAttribute("loginFailure", failureMsg);
            }
        }
    }

    public static void setLoginSource(@NotNull HttpServletRequest request) {
        String addr = request.getRemoteAddr();
        if (addr == null) {
            addr = "UNKNOWN"; //$NON-NLS-1$
        }
        String source = "portal/".concat(addr); //$NON-NLS-1$
        CydeviaRealm.setLoginSource(source);
    }
}
