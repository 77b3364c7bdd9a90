/*
 * Sends the user to the single sign-on landing page with a message left in the HTTP session. Each
 * handler stores a message type, which is a style class name taken from MessageType, and the
 * message text under the public PARAM_ keys, then redirects. getSession() creates a session if
 * none exists. encodeRedirectURL can add the session id to the URL when cookies are not in use, so
 * the landing page reads the same session.
 */
package com.cydevia.portal.tomcat.internal.auth;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.AuthenticationFailedException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public final class SSOPageDispatcher {
  @NotNull
  public static final String PARAM_MESSAGE_TYPE = "com.siemens.cydevia.message.type";
  @NotNull
  public static final String PARAM_MESSAGE_ESCAPE = "com.siemens.cydevia.message.escape";
  @NotNull
  public static final String PARAM_MESSAGE = "com.siemens.cydevia.message";

  /**
   * className is the value stored under PARAM_MESSAGE_TYPE, not the enum constant's name.
   */
  private static enum MessageType {
    
    INFO("messageInfo"),
    WARNING("messageWarning"),
    ERROR("messageError");
    
    @NotNull
    private final String className;
    
    private MessageType(@NotNull String className) {
      this.className = className;
    }
  }
  
  @NotNull
  private final HttpServletRequest request;
  @NotNull
  private final HttpServletResponse response;
  
  public SSOPageDispatcher(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response) {
    this.request = request;
    this.response = response;
  }
  
  public void handleAuthenticationException(@NotNull AuthenticationFailedException exception) throws IOException {
    request.getSession().setAttribute(PARAM_MESSAGE_TYPE, MessageType.ERROR.className);
    // Only the exception path sets PARAM_MESSAGE_ESCAPE; the other handlers do not touch it.
    request.getSession().setAttribute(PARAM_MESSAGE_ESCAPE, true);
    request.getSession().setAttribute(PARAM_MESSAGE, exception.getMessage());
    response.sendRedirect(response.encodeRedirectURL("/cydevia/ssoLandingPage.jsp"));
  }

  public void handleLogout() throws IOException {
    request.getSession().setAttribute(PARAM_MESSAGE_TYPE, MessageType.INFO.className);
    // The message text comes from a localized bundle key, not from the request.
    request.getSession().setAttribute(PARAM_MESSAGE, Localization.getString("login.logoutMessage"));
    response.sendRedirect(response.encodeRedirectURL("/cydevia/ssoLandingPage.jsp"));
  }

  public void handleCompatibilityView() throws IOException {
    request.getSession().setAttribute(PARAM_MESSAGE_TYPE, MessageType.WARNING.className);
    request.getSession().setAttribute(PARAM_MESSAGE, Localization.getString("login.ieInCompatibilityView"));
    response.sendRedirect(response.encodeRedirectURL("/cydevia/ssoLandingPage.jsp"));
  }
}
