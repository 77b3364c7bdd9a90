package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.portal.tomcat.auth.IAuthenticator;

import org.jetbrains.annotations.NotNull;

/**
 * Pairs an authenticator id with its service. The id is the key AuthenticatorManager stores it
 * under and the method name that ContributedCydeviaAuthenticator looks up.
 */
public final class AuthenticatorHolder {
    private String id;
    private IAuthenticator authenticator;

    @SuppressWarnings("unused")
    public AuthenticatorHolder() {
    }

    public AuthenticatorHolder(@NotNull String id, @NotNull IAuthenticator authenticator) {
        this.id = id;
        this.authenticator = authenticator;
    }

    @SuppressWarnings("unused")
    public void setId(@NotNull String id) {
        this.id = (String) ObjectUtils.notNull(id);
    }

    @NotNull
    public String getId() {
        return id;
    }

    @SuppressWarnings("unused")
    public void setService(@NotNull IAuthenticator authenticator) {
        this.authenticator = (IAuthenticator) ObjectUtils.notNull(authenticator);
    }

    @NotNull
    public IAuthenticator getService() {
        return authenticator;
    }
}
