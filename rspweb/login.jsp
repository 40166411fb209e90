<%@ include file="/include.jsp" %>
<html>
<head>
  <title>RSP: Log in</title>
  <link rel="stylesheet" type="text/css" href="<c:url value="/rspweb.css"/>">
</head>
<body onload="document.forms[0].j_username.focus()">
<h2>RSP Web: Log in</h2>
<c:if test="${defaultAdmin == 'true'}">
  <p class="warning">Warning: the account admin still has its default password.</p>
</c:if>
<c:if test="${not empty param.login_error}">
  <p class="error">Your login attempt was not successful: wrong login or password.</p>
</c:if>
<form action="<c:url value="/j_acegi_security_check"/>" method="post">
  <table>
    <tr><td>Login:</td><td><input type="text" name="j_username"></td></tr>
    <tr><td>Password:</td><td><input type="password" name="j_password"></td></tr>
    <tr><td></td><td><input type="submit" value="Log in"></td></tr>
  </table>
</form>
</body>
</html>
