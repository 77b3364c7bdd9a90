/*
 * Indexes the contributed authenticators by id in a map, so callers can look one up by method
 * name. If two contributions share an id, the later one replaces the earlier one.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.portal.tomcat.auth.IAuthenticator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class AuthenticatorManager implements IAuthenticatorManager {
    @NotNull
    private final Map<String, IAuthenticator> authenticators = new HashMap<>();

    public AuthenticatorManager(@NotNull List<AuthenticatorHolder> contributions) {
        for (AuthenticatorHolder contribution : contributions) {
            // HashMap.put keeps the last service given for a duplicate id.
            authenticators.put(contribution.getId(), contribution.getService());
        }
    }

    @Override
    @NotNull
    public Map<String, IAuthenticator> getAuthenticators() {
        // Callers get a read-only view; the map itself does not change after construction.
        return Collections.unmodifiableMap(authenticators);
    }
}
