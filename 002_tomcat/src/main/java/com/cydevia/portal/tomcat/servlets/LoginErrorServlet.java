/*
 * Shows the login page again after a failed login, adding the realm's last failure reason as the
 * "loginFailure" request attribute so the page can display it. POST is handled exactly like GET.
 */
package com.cydevia.portal.tomcat.servlets;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.portal.tomcat.internal.auth.LoginPageDispatcher;
import com.cydevia.portal.tomcat.realm.CydeviaRealm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public final class LoginErrorServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static final String LOGIN_ERROR_URL = "/login/error";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // The header is set before dispatch, while the response is not yet committed, so it goes
        // out with the login page and tells clients that check for it that authentication is
        // required.
        response.addHeader("X-com-ibm-team-repository-web-auth-msg", "authrequired");
        prepareErrorMessage(request);
        LoginPageDispatcher dispatcher = new LoginPageDispatcher(request, response);
        dispatcher.dispatchLoginPage();
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doGet(request, response);
    }

    private void prepareErrorMessage(@NotNull HttpServletRequest request) {
        // When ObjectUtils.emptyString reports the reason empty, no attribute is set and the page
        // shows no failure text.
        String errorMessage = CydeviaRealm.lastFailureReason.get();
        if (!ObjectUtils.emptyString(errorMessage)) {
            request.setAttribute("loginFailure", errorMessage);
        }
    }

}
