package com.cydevia.platform.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the licence manager. It is never activated: there is no licence here and no way to
 * give one. It counts the logged-in users and keeps the kick callbacks, and never kicks.
 */
public final class LicenseSecurityManager {
    private static final Logger log = Logger.getLogger(LicenseSecurityManager.class);

    private static final LicenseSecurityManager instance = new LicenseSecurityManager();

    private final Map<String, Integer> loggedInUsers = new HashMap<>();
    private final List<KickCallback> kickCallbacks = new ArrayList<>();

    private LicenseSecurityManager() {
    }

    public static LicenseSecurityManager getLicenseManager() {
        return instance;
    }

    public boolean isActivated() {
        return false;
    }

    public synchronized void userLoggedIn(String username) {
        loggedInUsers.merge(username, 1, Integer::sum);
        log.info("User logged in: " + username + ", logged-in users: " + loggedInUsers.size());
    }

    public synchronized void userLoggedOut(String username) {
        loggedInUsers.computeIfPresent(username, (user, count) -> count > 1 ? count - 1 : null);
        log.info("User logged out: " + username + ", logged-in users: " + loggedInUsers.size());
    }

    /**
     * Called when the licence makes a user leave; it registers itself on construction.
     */
    public abstract static class KickCallback {
        public KickCallback(String username) {
            log.debug("Kick callback kept for " + username);
            synchronized (instance) {
                instance.kickCallbacks.add(this);
            }
        }

        public void onKickInternal() {
        }

        public void remove() {
            synchronized (instance) {
                instance.kickCallbacks.remove(this);
            }
        }
    }
}
