package com.cydevia.portal.tomcat.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Component implementing this interface is able to
 * authenticate a request.
 * <p>
 */
public interface IAuthenticator {

    /**
     * <p>
     * Authenticates a request if possible in the given context.
     * <p>
     *
     * @param context context in which authentication SHOULD happen.
     * @param request a request to be authenticated.
     * @param response HTTP response
     * @return {@code true} if authentication was <i>SUCCESSFULL</i>,
     *         {@code false} in other case.
     */
    public boolean authenticate(@NotNull IAuthenticationContext context,
                                @NotNull HttpServletRequest request,
                                @NotNull HttpServletResponse response);

}
