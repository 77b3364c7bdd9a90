/*
 * Logs the request's user out of single sign-on and then redirects the browser to "/cydevia/".
 * POST is handled exactly like GET.
 */
package com.cydevia.portal.tomcat.servlets;

import com.cydevia.portal.tomcat.session.CydeviaSingleSignOn;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LogoutServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static final String LOGOUT_URL = "/login/logout";
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Logout runs before the redirect; if it throws, no redirect is sent.
        CydeviaSingleSignOn.getInstance().logout(request);
        response.sendRedirect("/cydevia/");
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doGet(request, response);
    }

}
