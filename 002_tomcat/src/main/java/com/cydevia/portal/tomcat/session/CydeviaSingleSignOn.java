/*
 * Extends Tomcat's single sign-on valve so that each SSO id is also tracked per user and per
 * session, and logging out one id logs the user out everywhere. Three maps work together: reverse
 * maps each associated Session to its SSO id, userSessions maps a username to the SSO ids
 * registered for it, and kickCallbacks holds one KickCallback per SSO id. register fills these
 * maps and reports the login to LicenseSecurityManager. The deregister overloads undo that, report
 * the logout and expire sessions; in a cluster they publish a USER_LOGOUT message that other nodes
 * handle by deregistering that user's ids without publishing again. Request helpers use the SSO
 * cookie or remember-me to decide whether a request needs the internal login.
 */
package com.cydevia.portal.tomcat.session;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.cluster.messages.Topic;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.LicenseSecurityManager.KickCallback;
import com.cydevia.portal.tomcat.internal.auth.RememberMeAuthenticator;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Session;
import org.apache.catalina.authenticator.Constants;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.authenticator.SingleSignOnEntry;
import org.apache.catalina.authenticator.SingleSignOnSessionKey;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.res.StringManager;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * see documentation for parent <code>{@link SingleSignOn}</code> valve
 * </p>
 * <p>
 * {@link CydeviaSingleSignOn} contains several important amendments:
 * </p>
 * <ul>
 * <li>ensures that when SSO should be deregistered do this and refresh related sessions of course</li>
 * <li>dump sessions that could stay forever</li>
 * </ul>
 */
public class CydeviaSingleSignOn extends SingleSignOn {
    /**
     * Read once at class load from the system property log.ssoentries.on.sessionevent; it turns on
     * the duplicate-login warning in register and the entry dumps written through SSODump.
     */
    public static boolean EXTENDED_SESSION_LOGGING = Boolean.getBoolean("log.ssoentries.on.sessionevent");
    @NotNull
    private final Logger logger = Logger.getLogger(CydeviaSingleSignOn.class);
    @NotNull
    private static final StringManager sm = StringManager.getManager("org.apache.catalina.authenticator");
    @NotNull
    private final SSODump ssoDump = new SSODump(this);
    /**
     * Created in initInternal from the container's realm, so it stays null until the valve has
     * gone through Tomcat's init phase.
     */
    private RememberMeAuthenticator rememberMe;
    
    /**
     * The static singleton is assigned before initialize runs, and initialize looks up the
     * platform's ClusterService, so that service must already be available at construction time.
     */
    public CydeviaSingleSignOn() {
        instance = this;
        initialize();
    }
    
    @Override
    protected void initInternal() throws LifecycleException {
        super.initInternal();
        rememberMe = new RememberMeAuthenticator(getContainer().getRealm());
    }
    
    @NotNull
    protected ClusterService getClusterService() {
        return PlatformContext.getPlatform().lookupService(ClusterService.class);
    }
    
    @NotNull
    public Map<String, SingleSignOnEntry> getCache() {
        return cache;
    }
    
    /**
     * Session to SSO id, filled by associate and cleared by removeSession and the deregister
     * paths; deregister(String, boolean) scans its keys to find a live Session by id, because an
     * SSO entry only holds session keys.
     */
    protected Map<Session, String> reverse = new HashMap<Session, String>();
    private Map<String, KickCallback> kickCallbacks = new HashMap<String, KickCallback>();
    /**
     * Username to the SSO ids registered for it, in registration order; it is guarded by
     * synchronizing on the map itself, and an id registered twice appears twice.
     */
    private Map<String, List<String>> userSessions = new HashMap<String, List<String>>();
    
    /**
     * @return copy of the internal user sessions map
     */
    public Map<String, List<String>> getUserSessions() {
        synchronized (userSessions) {
            return new HashMap<String, List<String>>(userSessions);
        }
    }
    
    /**
     * Adds without a duplicate check; the list is created on the first entry for a user.
     */
    public void addUserSession(String user, String session) {
        synchronized (userSessions) {
            List<String> list = userSessions.get(user);
            if (list != null) {
                list.add(session);
            } else {
                list = new ArrayList<String>();
                list.add(session);
                userSessions.put(user, list);
            }
        }
    }
    
    /**
     * singleton instance (there must not be more than one!)
     */
    private static CydeviaSingleSignOn instance;
    
    /**
     * The constructor stores itself in instance before doing anything else, so a normal return is
     * non-null; an instance built here has not gone through initInternal.
     */
    public static CydeviaSingleSignOn getInstance() {
        if (instance == null) {
            // can be null when the valve is not initialized yet
            // we have to enforce such initialization
            new CydeviaSingleSignOn();
        }
        
        return instance;
    }
    
    private void initialize() {
        ClusterService clusterService = getClusterService();
        // Outside a cluster no subscriber is registered, so logouts from other nodes are never
        // received.
        if (clusterService.isCluster()) {
            clusterService.messages().subscribe(Topic.USER_LOGOUT.getName(),
                    new ClusterMessageSubscriber<String>() {

                        // Handles a logout published by another node: the user's SSO ids are taken
                        // out of userSessions under its lock and then deregistered with fromRemote
                        // set, which skips publishing so the message does not bounce back between
                        // nodes.
                        public void receiveMessage(@NotNull ClusterMessage<String> message) {
                            String username = message.getData();
                            if (username == null)
                                return;
                            // Handle the removal
                            List<String> ssoIds = null;
                            synchronized (userSessions) {
                                if (userSessions.containsKey(username)) {
                                    ssoIds = userSessions.remove(username);
                                    // Copied so the loop below runs after the userSessions lock
                                    // has been released.
                                    ssoIds = (ssoIds != null) ? new ArrayList<String>(ssoIds)
                                            : null;
                                }
                            }
                            if (ssoIds != null) {
                                for (String ssoId : ssoIds) {
                                    // Deregister ssoId without re-publishing message
                                    deregister(ssoId, true);
                                }
                            }
                        }
                    });
        }
    }
    
    @Override
    public void sessionDestroyed(String ssoId, Session session) {
        if (logger.isInfoEnabled()) {
            logger.info("Process session event sessionId:" + session.getId() + ", ssoId:" + ssoId);
        }
        // With no SSO id there is nothing to unlink in the parent valve, so only the dump is
        // written.
        if (ssoId == null) {
            ssoDump.dump();
            return;
        }
        super.sessionDestroyed(ssoId, session);
        ssoDump.dump();
    }
    
    /**
     * Associate the specified single sign on identifier with the specified Session.
     * 
     * @param ssoId
     *            Single sign on identifier
     * @param session
     *            Session to be associated
     * @return true is association is successful
     */
    @Override
    public boolean associate(String ssoId, Session session) {
        boolean associated = super.associate(ssoId, session);
        synchronized (reverse) {
            // The dump is written only the first time a session appears in the reverse map;
            // re-associating a known session just updates its SSO id.
            if (!reverse.containsKey(session)) {
                ssoDump.dump();
            }
            reverse.put(session, ssoId);
        }
        return associated;
    }
    
    protected void deregister(String ssoId) {
        deregister(ssoId, false);
    }
    
    public String getSSOId(Session session) {
        synchronized (reverse) {
            return reverse.get(session);
        }
    }
    
    /**
     * Deregister the specified session.
     * 
     * @param ssoId
     *            Single sign on identifier from which to deregister this session
     * @param session
     *            Session to deregister
     */
    protected void deregister(String ssoId, Session session) {
        
        synchronized (reverse) {
            reverse.remove(session);
        }
        
        // Runs when one session leaves an SSO entry; the entry is kept while other sessions
        // remain, and only when the last one goes is the whole user logged out.
        SingleSignOnEntry sso = cache.get(ssoId);
        if (sso == null) {
            return;
        }
        sso.removeSession(session);
        
        Set<SingleSignOnSessionKey> sessions = sso.findSessions();
        if (sessions == null || sessions.isEmpty()) {
            // Example: user alice registered ids A and B; when A's last session leaves, A is
            // removed from the cache, the logout is reported and published, alice's list [A, B] is
            // taken out of userSessions, A is dropped from it, and B goes through deregister(B,
            // false), which finds no list for alice any more and so does not recurse further.
            synchronized (cache) {
                sso = cache.remove(ssoId);
                LicenseSecurityManager.getLicenseManager().userLoggedOut(sso.getUsername());
                ClusterService clusterService = getClusterService();
                if (clusterService.isCluster()) {
                    clusterService.messages().publishMessage(Topic.USER_LOGOUT.getName(),
                            sso.getUsername());
                }
                synchronized (userSessions) {
                    List<String> ssoIds = userSessions.remove(sso.getUsername());
                    if (ssoIds != null) {
                        ssoIds.remove(ssoId);
                        for (String ssoIdX : ssoIds) {
                            deregister(ssoIdX);
                        }
                    }
                }
            }
            removeKickCallback(ssoId);
        }
        ssoDump.dump();
    }
    
    /**
     * Deregister the specified single sign on identifier, and invalidate any associated sessions.
     * 
     * @param ssoId
     *            Single sign on identifier to deregister
     * @param fromRemote
     *            when message comes from other cluster node
     */
    private void deregister(String ssoId, boolean fromRemote) {
        // The kick callback is removed even when the id is no longer in the cache.
        removeKickCallback(ssoId);
        
        // A repeated call for an id that is already gone returns early here.
        SingleSignOnEntry sso = cache.remove(ssoId);
        if (sso == null) {
            if (containerLog.isDebugEnabled())
                containerLog.debug(sm.getString("singleSignOn.debug.deregisterFail", new Object[] {
                        ssoId
                }));
            return;
        }
        
        String username = sso.getUsername();
        if (username != null) {
            // The logout is reported for every deregistered SSO id that has a username, on each
            // node that held the entry.
            userLoggedOut(username);
            
            // Only a local logout publishes and spreads to the user's other SSO ids; for a remote
            // one the message handler has already removed and iterates the user's id list.
            if (!fromRemote) {
                ClusterService clusterService = getClusterService();
                if (clusterService.isCluster()) {
                    clusterService.messages().publishMessage(Topic.USER_LOGOUT.getName(),
                            sso.getUsername());
                }
                synchronized (userSessions) {
                    List<String> ssoIds = userSessions.remove(username);
                    if (ssoIds != null) {
                        ssoIds.remove(ssoId);
                        for (String ssoIdX : ssoIds) {
                            deregister(ssoIdX);
                        }
                    }
                }
            }
        }
        
        // Invalidate and deregister any associated sessions
        Set<SingleSignOnSessionKey> ssoKeys = sso.findSessions();
        if (ssoKeys.size() == 0 && containerLog.isDebugEnabled()) {
            containerLog.debug(sm.getString("singleSignOn.debug.deregisterNone", new Object[] {
                    ssoId
            }));
        }
        for (SingleSignOnSessionKey ssoKey : ssoKeys) {
            if (containerLog.isDebugEnabled())
                containerLog.debug(sm.getString("singleSignOn.debug.deregister", new Object[] {
                        ssoKey,
                        ssoId
                }));
            String sessionId = ssoKey.getSessionId();
            Session session = null;
            synchronized (reverse) {
                // The live Session is found by comparing ids against the reverse map's keys; when
                // none matches, nothing is expired for that key.
                for (Session s : reverse.keySet()) {
                    if (sessionId.equals(s.getId())) {
                        session = s;
                        break;
                    }
                }
                reverse.remove(session);
            }
            if (session != null) {
                session.expire();
            }
        }
    }
    
    /**
     * Only the callback's own remove is invoked; the map entry for the id stays.
     */
    private void removeKickCallback(String ssoId) {
        KickCallback kickCallback = kickCallbacks.get(ssoId);
        if (kickCallback != null) {
            kickCallback.remove();
        }
    }
    
    /**
     * Register the specified single sign on identifier, as associated with the specified value containing a Principal
     * and authentication type. It is presumed that the caller has already registered any created sessions with the
     * corresponding identifier.
     * 
     * @param ssoId
     *            Single sign on identifier to register
     * @param principal
     *            Associated user principal that was last authenticated
     * @param authType
     *            Associated authentication type
     */
    @Override
    public void register(final String ssoId, Principal principal, String authType, String username,
            String password) {
        // Diagnostic only: before the parent valve adds the new entry, it warns and dumps for each
        // cached entry whose username equals the one being registered.
        if (EXTENDED_SESSION_LOGGING) {
            for (Entry<String, SingleSignOnEntry> entry : cache.entrySet()) {
                if (ObjectUtils.equalsWithNull(entry.getValue().getUsername(), username)) {
                    logger.warn("Potential bug: registering SSO for " + username
                            + " when there already is one: " + entry.getKey());
                    ssoDump.dump();
                }
            }
        }
        
        super.register(ssoId, principal, authType, username, password);
        
        if (username != null) {
            // When this callback fires the id is deregistered as a local logout, so the user's
            // other ids are deregistered too and, in a cluster, the logout is published.
            KickCallback kickCallback = new KickCallback(username) {
                @Override
                public void onKickInternal() {
                    CydeviaSingleSignOn.this.deregister(ssoId);
                }
            };
            this.kickCallbacks.put(ssoId, kickCallback);
            
            synchronized (userSessions) {
                List<String> ssoIds = userSessions.get(username);
                if (ssoIds == null) {
                    ssoIds = new ArrayList<String>();
                }
                ssoIds.add(ssoId);
                userSessions.put(username, ssoIds);
            }
            // Runs only for registrations with a username, after the id has been recorded in
            // kickCallbacks and userSessions.
            userLoggedIn(username);
        }
    }
    
    /**
     * These hooks can be overridden, but deregister(String, Session) calls LicenseSecurityManager
     * directly rather than userLoggedOut, so an override does not see that path.
     */
    protected void userLoggedIn(@NotNull String username) {
        LicenseSecurityManager.getLicenseManager().userLoggedIn(username);
    }
    
    protected void userLoggedOut(@NotNull String username) {
        LicenseSecurityManager.getLicenseManager().userLoggedOut(username);
    }
    
    @Override
    protected void removeSession(String ssoId, Session session) {
        synchronized (reverse) {
            reverse.remove(session);
        }
        super.removeSession(ssoId, session);
    }
    
    /**
     * Matches the argument against the SSO ids stored in userSessions and returns the owning
     * username, or null when no list contains it.
     */
    public String getUserFromSessionId(String ssoid) {
        synchronized (userSessions) {
            for (Entry<String, List<String>> entry : userSessions.entrySet()) {
                if (entry.getValue() != null) {
                    for (String sessionId : entry.getValue()) {
                        if (sessionId.equals(ssoid)) {
                            return entry.getKey();
                        }
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Example: with the default auth method and a principal on the request, a cookie whose SSO
     * entry has a principal gives false; without such an entry the remember-me check decides; a
     * request with no principal needs the internal login.
     */
    public boolean requiresInternalLogin(@NotNull HttpServletRequest request) {
        if (isSSOAuthMethod()) {
            return false;
        }
        
        if (request.getUserPrincipal() == null) {
            return true;
        }
        
        if (hasValidSSO(request) || rememberMe.hasValidRememberMe(request)) {
            return false;
        }
        return true;
    }
    
    private boolean hasValidSSO(@NotNull HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Only the first cookie with the SSO name is examined, and its result is returned
                // even if later cookies share that name.
                if (Constants.SINGLE_SIGN_ON_COOKIE.equals(cookie.getName())) {
                    String ssoId = cookie.getValue();
                    SingleSignOnEntry ssoEntry = cache.get(ssoId);
                    if (ssoEntry != null && ssoEntry.getPrincipal() != null) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }
    
    public void logout(@NotNull HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Every cookie with the SSO name is deregistered, each as a local logout.
                if (Constants.SINGLE_SIGN_ON_COOKIE.equals(cookie.getName())) {
                    String ssoId = cookie.getValue();
                    deregister(ssoId);
                }
            }
        }
    }
    
    private boolean isSSOAuthMethod() {
        // Any configured method other than the default makes requiresInternalLogin return false
        // without looking at the request.
        return !Configuration.getInstance().security().isDefaultAuthMethod();
    }
    
}
