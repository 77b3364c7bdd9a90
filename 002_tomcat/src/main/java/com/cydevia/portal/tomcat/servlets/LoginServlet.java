/*
 * Shows the login page by handing the request and response to LoginPageDispatcher. POST delegates
 * to GET so both methods show the same page. Unlike LoginErrorServlet, it adds no failure message
 * and no authentication header.
 */
package com.cydevia.portal.tomcat.servlets;

import com.cydevia.portal.tomcat.internal.auth.LoginPageDispatcher;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static final String LOGIN_URL = "/login/login";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        LoginPageDispatcher dispatcher = new LoginPageDispatcher(request, response);
        dispatcher.dispatchLoginPage();
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doGet(request, response);
    }

}
