<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Cydevia activation</title></head>
<body><h1 id="activation">Cydevia is not activated</h1><p>A licence is needed to use this server.</p></body>
</html>
