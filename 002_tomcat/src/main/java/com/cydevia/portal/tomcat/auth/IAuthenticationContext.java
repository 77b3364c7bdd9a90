package com.cydevia.portal.tomcat.auth;

import java.security.Principal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Gives the information necessary for the {@link IAuthenticator}.
 * <p>
 */
public interface IAuthenticationContext {

    /**
     * @return realm with which authentication will be done
     */
    @NotNull
    IAuthenticationRealm getRealm();

    /**
     * @return already authenticated principal - may be null if no authentication was done
     */
    @Nullable
    Principal getPrincipal();

}
