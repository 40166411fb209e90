<%@ include file="/include.jsp" %>
<% session.invalidate(); %>
<html>
<head>
  <title>RSP: Logged out</title>
  <link rel="stylesheet" type="text/css" href="<c:url value="/rspweb.css"/>">
</head>
<body>
<h2>You have been logged out.</h2>
<p><a href="<c:url value="/login.html"/>">Log in again</a></p>
</body>
</html>
