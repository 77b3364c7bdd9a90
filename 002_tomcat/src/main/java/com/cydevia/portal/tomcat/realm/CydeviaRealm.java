/*
 * Connects Tomcat's container security to the platform's login services. Password logins and
 * single sign-on tokens both go to the project service; the principals and credentials of the
 * subject it returns are copied into a fresh Subject and wrapped by createPrincipal. A per-thread
 * login source set through setLoginSource goes with every login, and a per-thread failure message
 * is left for code that called authenticate. findSecurityConstraints decides which request paths
 * get container constraints at all, role checks ask the security service, the certificate, digest,
 * GSS and username-only lookups return null, and both permission checks grant access.
 */
package com.cydevia.portal.tomcat.realm;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.LoginDeniedException;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.threads.ProgressMonitorContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import javax.security.auth.Subject;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.CredentialHandler;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Realm;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.NullRealm;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.ietf.jgss.GSSContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Realm implementation for Cydevia.
 *
 */
public class CydeviaRealm implements Realm {
    private static final String name = "CydeviaRealm"; //$NON-NLS-1$

    private static final Logger log = Logger.getLogger(CydeviaRealm.class);

    /**
     * Holds the login source per request thread; setLoginSource must run on the same thread before
     * a login, otherwise getLoginSource falls back to a placeholder.
     */
    private static final ThreadLocal<String> loginSource = new ThreadLocal<>();

    public static void setLoginSource(String source) {
        loginSource.set(source);
    }

    /**
     * Returns the source of the login for the currently executing thread
     * @return source of login, never null; may be "unset"
     */
    private static String getLoginSource() {
        String source = loginSource.get();
        if (source == null) {
            if (log.isDebugEnabled()) {
                // The stack trace, built only when debug logging is on, shows which caller started
                // a login without setting a source first.
                log.debug("INTERNAL ERROR: Login source is null", new Exception()); //$NON-NLS-1$
            }
            source = "portal/UNSET"; //$NON-NLS-1$
        }
        return source;
    }

    /**
     * Used by findSecurityConstraints: a request whose path matches any entry gets no constraints,
     * so the container demands no login for it.
     */
    private static final Collection<String> skipAuth = new HashSet<>(Arrays.asList("/fileupload", "jsrpc", "/cydevia/activate", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                                   "/cydevia/activate/entry", "/cydevia/login.css", "/cydevia/login.jsp", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                                   "/cydevia/login.js", "/cydevia/webdav", "/cydevia/tour", "/cydevia/j_security_check", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                                   "/cydevia/decorations", "/cydevia/ria")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Both services are looked up during field initialization, so an override of
     * getSecurityService or getProjectService runs before a subclass's own fields are set.
     */
    private final ISecurityService securityService = getSecurityService();
    private final IProjectService projectService = getProjectService();

    /** Thread local variable, where we store the message for last failure */
    public static final ThreadLocal<String> lastFailureReason = new ThreadLocal<>();

    private Container container;

    @NotNull
    protected ISecurityService getSecurityService() {
        return PlatformContext.getPlatform().lookupService(ISecurityService.class);
    }

    @NotNull
    protected IProjectService getProjectService() {
        return PlatformContext.getPlatform().lookupService(IProjectService.class);
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public Container getContainer() {
        return container;
    }

    /**
     * Returns null if authentication fails.
     */
    @Override
    public Principal authenticate(String username, String credentials) {
        log.info("authenticate:" + username); //$NON-NLS-1$

        // Clears the thread's last failure first, so a message left by an earlier login on this
        // thread is not reported for this one.
        lastFailureReason.set(null);

        try {
            Subject ssSubject = projectService.login(username, credentials, getLoginSource());
            // The returned subject is copied into a new Subject, so the principal holds its own
            // sets of principals and credentials.
            Subject subject = new Subject();
            subject.getPrincipals().addAll(ssSubject.getPrincipals());
            subject.getPublicCredentials().addAll(ssSubject.getPublicCredentials());
            subject.getPrivateCredentials().addAll(ssSubject.getPrivateCredentials());
            return createPrincipal(username, subject);
        } catch (Throwable e) {
            // Every failure, unchecked errors included, ends here and yields null; a cancellation
            // may first be rethrown through ProgressMonitorContext, and otherwise the deepest
            // cause's message becomes the last failure reason.
            ProgressMonitorContext.maybeRethrowCanceled(e);
            Throwable cause = ExceptionUtils.findDeapestCause(e);
            lastFailureReason.set(cause.getLocalizedMessage());
            // Expected refusals (bad credentials, denied login, user-facing errors) are logged at
            // info; anything else is logged as an error with the full stack trace.
            if (cause instanceof AuthenticationFailedException || cause instanceof LoginDeniedException || cause instanceof IUserFriendlyException) {
                log.info("Login failed: " + cause.getLocalizedMessage()); //$NON-NLS-1$
            } else {
                log.error("Login error: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
            }
        }
        return null;
    }

    /**
     * Logs in with the given single sign-on token.
     * @throws AuthenticationFailedException if the token login fails
     */
    @Nullable
    public Principal authenticateSSO(@NotNull String token) throws AuthenticationFailedException {
        // Unlike authenticate, failures are not caught here: an AuthenticationFailedException from
        // loginWithToken reaches the SSO authenticators, which show an error page, and the failure
        // reason stays cleared.
        lastFailureReason.set(null);

        Subject ssSubject = projectService.loginWithToken(token, getLoginSource());

        Subject subject = new Subject();
        subject.getPrincipals().addAll(ssSubject.getPrincipals());
        subject.getPublicCredentials().addAll(ssSubject.getPublicCredentials());
        subject.getPrivateCredentials().addAll(ssSubject.getPrivateCredentials());
        // A token login supplies no username, so the name is taken from the returned subject.
        final String username = getUsername(subject);

        return createPrincipal(username, subject);
    }

    @NotNull
    private String getUsername(@NotNull Subject subject) {
        // Uses the name of the first non-null principal in the set's iteration order; a subject
        // without one makes the SSO login fail with IllegalStateException.
        for (final Principal principal : subject.getPrincipals()) {
            if (principal != null) {
                return principal.getName();
            }
        }

        throw new IllegalStateException("principal does not contain username");
    }

    protected String getName() {
        return name;
    }

    /**
     * we bypass this :(
     */
    protected String getPassword(String username) {
        return null;
    }

    /**
     * we bypass this :(
     */
    protected Principal getPrincipal(String username) {
        return null;
    }

    /**
     * Overridable factory for the principal returned by both login paths; as shown it builds a
     * PrincipalX, which PrincipalX.getSubject(request) later recognises.
     */
    protected Principal createPrincipal(String username, Subject subject) {
        return new PrincipalX(username, subject);
    }

    public void start() throws LifecycleException {
    }

    public void stop() throws LifecycleException {
    }

    // --------------------------------------------------------- Public Methods

    /**
     * Return the Principal associated with the specified username.
     * @return null
     * @param username
     */
    public Principal authenticate(String username) {
        return null;
    }

    /**
     * Return the Principal associated with the specified chain of X509
     * client certificates.
     * @return null
     * @param certs
     */
    public Principal authenticate(X509Certificate certs[]) {
        return null;
    }

    /**
     * Digest authentication is not supported.
     * @return null
     */
    public Principal authenticate(String username, String digest, String nonce, String nc, String cnonce, String qop,
            String realm, String md5a2) {
        return null;
    }

    /**
     * Return the Principal associated with the specified GSS context.
     * @return null
     * @param gssContext
     * @param storeCreds
     */
    public Principal authenticate(GSSContext gssContext, boolean storeCreds) {
        return null;
    }

    @Override
    public void backgroundProcess() {
    }

    @Override
    public SecurityConstraint[] findSecurityConstraints(Request request, Context context) {
        // Requests are compared by decoded path; a missing path becomes empty, which no entry
        // matches.
        String requestPath = request.getDecodedRequestURI();
        if (requestPath == null) {
            requestPath = ""; //$NON-NLS-1$
        }
        boolean skip = false;
        for (String match : skipAuth) {
            // An entry that names a path ("/...") skips only the paths that begin with it; the others
            // match anywhere in the path.
            int m = requestPath.indexOf(match);
            // For example, /cydevia/login.jsp matches at index 0 and is skipped,
            // /cydevia/jsrpc/call contains jsrpc and is skipped, but /cydevia/fileupload is not,
            // because /fileupload occurs at index 8.
            if (m == 0 || m != -1 && !match.startsWith("/")) { //$NON-NLS-1$
                skip = true;
                break;
            }
        }
        // An unactivated product gets no constraints on any path, then attachment images when
        // enabled, then the skip list; a null return leaves the request without container
        // constraints.
        if (!isActivated()) {
            return null;
        }

        if (isAttachmentsAuthServletAccessByProperty(request)) {
            return null;
        }

        if (skip) {
            return null;
        }
        // Every other request gets the constraints Tomcat's standard lookup finds in the web
        // application context, done through a throwaway NullRealm.
        return new NullRealm().findSecurityConstraints(request, context);
    }

    /**
     * Checks whether the product is activated.
     */
    protected boolean isActivated() {
        return LicenseSecurityManager.getLicenseManager().isActivated();
    }

    private boolean isAttachmentsAuthServletAccessByProperty(@NotNull Request request) {
        // Paths under /cydevia/wi-attachment-auth/ are freed from constraints only while this
        // configuration flag is on; with it off the result is false for every path.
        boolean skipAuthenticationForNotificationImages = Configuration.getInstance().security().skipAuthenticationForNotificationImages();
        if (skipAuthenticationForNotificationImages) {
            String requestURI = request.getRequestURI();
            if (requestURI != null && requestURI.startsWith("/cydevia/wi-attachment-auth/")) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean hasResourcePermission(Request request, Response response, SecurityConstraint[] constraint, Context context)
            throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("hasResourcePermission:" + request + " context:" + context); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Always grants access once constraints have matched, so no per-resource permission is
        // enforced here.
        return true;
    }

    /**
     * Return <code>true</code> if the specified Principal has the specified
     * security role, within the context of this Realm; otherwise return
     * <code>false</code>.
     * @param wrapper
     * @param principal
     * @param role
     */
    public boolean hasRole(Wrapper wrapper, Principal principal, String role) {
        if (log.isDebugEnabled()) {
            log.debug("hasRole:" + principal + " role:" + role); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Roles come from the security service by the principal's name and are tested with
        // contains on the raw collection; the principal must be non-null, since getName is called
        // on it.
        @SuppressWarnings("rawtypes")
        Collection roles = securityService.getRolesForUser(principal.getName());
        return roles.contains(role);
    }

    /**
     * Always grants user data permission.
     */
    @Override
    public boolean hasUserDataPermission(Request request, Response response, SecurityConstraint[] constraint)
            throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("hasResourcePermission:" + request + " constraint:" + constraint); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // nothing todo.
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // nothing todo.
    }

    @Override
    public CredentialHandler getCredentialHandler() {
        // No credential handler is supported: both the getter and the setter throw, so container
        // code that needs one fails here.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCredentialHandler(CredentialHandler credentialHandler) {
        throw new UnsupportedOperationException();
    }
}
