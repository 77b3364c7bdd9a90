<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.cydevia.portal.tomcat.internal.auth.SSOPageDispatcher" %>
<%
    Object type = session.getAttribute(SSOPageDispatcher.PARAM_MESSAGE_TYPE);
    Object message = session.getAttribute(SSOPageDispatcher.PARAM_MESSAGE);
    String text = String.valueOf(message);
    if (Boolean.TRUE.equals(session.getAttribute(SSOPageDispatcher.PARAM_MESSAGE_ESCAPE))) {
        text = org.apache.catalina.util.RequestUtil.filter(text);
    }
%>
<!DOCTYPE html>
<html>
<head><title>Cydevia</title></head>
<body>
<% if (message != null) { %><div class="<%= type %>"><%= text %></div><% } %>
<p><a href="/cydevia/">Cydevia</a></p>
</body>
</html>
