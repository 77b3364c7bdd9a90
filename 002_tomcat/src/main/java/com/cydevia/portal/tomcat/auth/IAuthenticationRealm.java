package com.cydevia.portal.tomcat.auth;

import com.cydevia.platform.security.AuthenticationFailedException;

import java.security.Principal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Authentication realm.
 * <p>
 */
public interface IAuthenticationRealm {

    /**
     * <p>
     * Authenticate user with provided credentials.
     * <p>
     * 
     * @param username username part of credentials
     * @param password password part of credentials
     * @return already authenticated {@link Principal}, {@code null} if could not authenticate
     */
    @Nullable
    Principal authenticate(@NotNull String username, @NotNull String password);

    /**
     * <p>
     * Authenticate user without password.
     * </p>
     * 
     * @param username of authenticated user
     * @return authentication {@link Principal}, {@code null} cannot authenticate
     * @throws AuthenticationFailedException if there was license, security or any other reasons that prevent from authentication
     */
    @Nullable
    Principal authenticateSSO(@NotNull String username) throws AuthenticationFailedException;
}
