/*
 * Renders the login page for the current request by including a JSP from another web application.
 * internal_login.jsp comes from the /cydevia/internal-login context when the request was forwarded
 * from a URI under that path, and login.jsp comes from /cydevia in every other case. The request
 * and response are bound at construction, so each dispatcher serves exactly one request.
 */
package com.cydevia.portal.tomcat.internal.auth;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public final class LoginPageDispatcher {
    public static final String LOGIN_FAILURE_ATTRIBUTE = "loginFailure";

    public static final String LOGIN_CONTEXT = "/cydevia";
    public static final String INTERNAL_LOGIN_CONTEXT = "/cydevia/internal-login";

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final HttpServletRequest request;

    @SuppressWarnings("NullableProblems")
    @NotNull
    private final HttpServletResponse response;

    public LoginPageDispatcher(@NotNull HttpServletRequest request,
                               @NotNull HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void dispatchLoginPage() throws IOException, ServletException {
        // The content type is set before the include, because an included page cannot change the
        // response headers.
        response.setContentType("text/html");

        if (isInternalLogin()) {
            // getContext resolves a different web application by its context path. The JSP path is
            // then resolved against that application's root, not against the current one.
            ServletContext context = request.getServletContext().getContext(INTERNAL_LOGIN_CONTEXT);
            context.getRequestDispatcher("/internal_login.jsp").include(request, response);
        } else {
            ServletContext context = request.getServletContext().getContext(LOGIN_CONTEXT);
            context.getRequestDispatcher("/login.jsp").include(request, response);
        }
    }

    /**
     * The original URI of a forwarded request picks the page. A direct request has no forward
     * attribute and gets the standard login. For example, a forward from
     * /cydevia/internal-login/x selects internal_login.jsp.
     */
    private boolean isInternalLogin() {
        String forwardedRequestUri = (String) request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
        return forwardedRequestUri != null
                && forwardedRequestUri.startsWith(INTERNAL_LOGIN_CONTEXT);
    }
}
