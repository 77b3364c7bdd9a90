<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.cydevia.portal.tomcat.SupportedBrowsers" %>
<%
    Object failure = request.getAttribute("loginFailure");
    if (failure == null && request.getSession(false) != null) {
        failure = request.getSession(false).getAttribute("loginFailure");
    }
%>
<!DOCTYPE html>
<html>
<head><%= SupportedBrowsers.getXUACompatibleTag(request) %><title>Cydevia login</title></head>
<body>
<form id="login" method="post" action="/cydevia/j_security_check">
<% if (failure != null) { %><p class="loginFailure"><%= org.apache.catalina.util.RequestUtil.filter(failure.toString()) %></p><% } %>
<p><label>User <input type="text" name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<p><label><input type="checkbox" name="rememberme" value="true"> Remember me</label></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
