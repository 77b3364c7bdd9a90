<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Cydevia</title></head>
<body>
<p>Logged in as <span id="user"><%= org.apache.catalina.util.RequestUtil.filter(String.valueOf(request.getRemoteUser())) %></span></p>
<p><a href="/cydevia/login/logout">Log out</a></p>
</body>
</html>
