<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Contacts</title></head>
<body>
<p>${message}</p>
<form method="post" action="${pageContext.request.contextPath}/">
    Name: <input type="text" name="name"/>
    Phone: <input type="text" name="phone"/>
    <input type="submit" name="action" value="Add"/>
</form>
<form method="post" action="${pageContext.request.contextPath}/">
    Name: <input type="text" name="searchName"/>
    <input type="submit" name="action" value="Search"/>
</form>
<p>${found}</p>
</body>
</html>
