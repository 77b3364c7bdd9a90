<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Cydevia internal login</title></head>
<body>
<form id="internal-login" method="post" action="/cydevia/internal-login/j_security_check">
<p><label>User <input type="text" name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<p><input type="submit" value="Log in"></p>
</form>
</body>
</html>
