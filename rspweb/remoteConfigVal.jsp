<%@ include file="/include.jsp" %>
<html>
<head>
<title>RSP: Current Values</title>
<link rel="stylesheet" type="text/css" href="<c:url value="/rspweb.css"/>">
</head>
<body>
${content}
<p><a href="javascript:window.close()">Close</a></p>
</body>
</html>
