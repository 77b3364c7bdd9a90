/*
 * Classifies a browser from the User-Agent string captured at construction, using substring tests.
 * Every check returns false when that string is null. Matching is case-sensitive except in isIE,
 * which lowercases the agent and compares lowercase tokens.
 */
package com.cydevia.portal.tomcat;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserAgentChecker {

    @Nullable
    private String userAgent;

    public UserAgentChecker(@Nullable String userAgent) {
        this.userAgent = userAgent;
    }

    public UserAgentChecker(@NotNull HttpServletRequest request) {
        this(request.getHeader("User-Agent")); //$NON-NLS-1$
    }

    @Nullable
    public String getUserAgent() {
        return userAgent;
    }

    public boolean isFirefox() {
        return userAgentContains("Firefox/"); //$NON-NLS-1$
    }
    
    public boolean isChromeOrEdge() {
        // The "Chrome/" token appears in both Chrome and Chromium-based Edge agents, so one test
        // covers both.
        return userAgentContains("Chrome/"); //$NON-NLS-1$
    }

    public boolean isFirefox4() {
        // This is a substring match: "Firefox/4.0.1" qualifies, but "Firefox/40.0" does not,
        // because "4" is followed by "0" rather than ".".
        return userAgentContains("Firefox/4.0"); //$NON-NLS-1$
    }

    public boolean isIE() {
        // Since IE 11 the "msie" token may be missing from the user agent string, so Trident with "rv:" is checked too
        if (   userAgentContainsIgnoreCase("msie ") //$NON-NLS-1$
            || (   userAgentContainsIgnoreCase("trident/") //$NON-NLS-1$
                && userAgentContainsIgnoreCase("rv:"))) { //$NON-NLS-1$
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isIE10() {
        return userAgentContains("Trident/6.0"); //$NON-NLS-1$
    }
    
    public boolean isIE10CompatibilityView() {
        // The Trident/6.0 engine token together with the MSIE 7.0 token marks IE10 running in
        // compatibility view.
        if (isIE10() && userAgentContains("MSIE 7.0")) { //$NON-NLS-1$ 
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isIE11() {
        return userAgentContains("Trident/7.0"); //$NON-NLS-1$
    }
    
    public boolean isIE11CompatibilityView() {
        // Same test as for IE10, but on the Trident/7.0 engine token.
        if (isIE11() && userAgentContains("MSIE 7.0")) { //$NON-NLS-1$ 
            return true;
        } else {
            return false;
        }
    }

    private boolean userAgentContains(@NotNull String part) {
        if ((userAgent != null) && userAgent.contains(part)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean userAgentContainsIgnoreCase(@NotNull String part) {
        // The agent is lowercased but part is not, so callers must pass lowercase tokens.
        if ((userAgent != null) && userAgent.toLowerCase().contains(part)) {
            return true;
        } else {
            return false;
        }
    }
}
