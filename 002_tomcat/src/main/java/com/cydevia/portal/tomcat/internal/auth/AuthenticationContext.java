/*
 * Gives a contributed authenticator access to the per-request AuthenticationRealm and to the
 * principal that the realm has most recently authenticated.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.portal.tomcat.auth.IAuthenticationContext;
import com.cydevia.portal.tomcat.auth.IAuthenticationRealm;

import java.security.Principal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AuthenticationContext implements IAuthenticationContext {
    @NotNull
    private final AuthenticationRealm realm;

    AuthenticationContext(@NotNull AuthenticationRealm realm) {
        this.realm = realm;
    }

    @Override
    @NotNull
    public IAuthenticationRealm getRealm() {
        return realm;
    }

    @Override
    @Nullable
    public Principal getPrincipal() {
        // Delegates to the realm, so the result is null until a call to the realm's authenticate
        // or authenticateSSO succeeds.
        return realm.getPrincipal();
    }
}
