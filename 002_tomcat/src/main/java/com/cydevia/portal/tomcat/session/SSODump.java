/*
 * Builds and logs a text snapshot of every SSO entry held by a CydeviaSingleSignOn, listing each
 * SSO id with its username and session keys. The valve calls dump after session events, and output
 * appears only when extended session logging was on when this dumper was created.
 */
package com.cydevia.portal.tomcat.session;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.catalina.authenticator.SingleSignOnEntry;
import org.apache.catalina.authenticator.SingleSignOnSessionKey;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * class that dumps entries from {@link CydeviaSingleSignOn}
 */
public class SSODump {
    /**
     * Copied from the static flag at construction, so changing EXTENDED_SESSION_LOGGING later has
     * no effect on an existing dumper.
     */
    private boolean logDump = CydeviaSingleSignOn.EXTENDED_SESSION_LOGGING;
    @NotNull
    private final Logger logger = Logger.getLogger(SSODump.class);
    @NotNull
    private final CydeviaSingleSignOn sso;
    
    public SSODump(@NotNull CydeviaSingleSignOn sso) {
        this.sso = sso;
    }
    
    public void dump() {
        if (logDump) {
            try {
                String message = getDumpMessage();
                logger.info(message);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }
        }
    }
    
    public String getDumpMessage() {
        StringBuffer dump = new StringBuffer();
        dump.append("\nSingleSignOn entries dump BEG:");
        Map<String, SingleSignOnEntry> cache = sso.getCache();
        synchronized (cache) {
            // The cache is copied under its own lock and then read without it; each entry's
            // session set is still read live.
            cache = new HashMap<String, SingleSignOnEntry>(cache);
        }
        for (Entry<String, SingleSignOnEntry> entry : cache.entrySet()) {
            SingleSignOnEntry ssoEntry = entry.getValue();
            dump.append("\nEntry:");
            dump.append(entry.getKey());
            dump.append(" (");
            dump.append(ssoEntry.getUsername());
            dump.append(")\n");
            dump.append("==============================================\n");
            
            for (SingleSignOnSessionKey sessionKey : ssoEntry.findSessions()) {
                dump.append("\t\tSession: ").append(sessionKey).append("\n");
            }
        }
        dump.append("SingleSignOn entries dump END");
        return dump.toString();
    }
}
