<%@ include file="/include.jsp" %>
<html>
<head><title>RSP: Server log</title></head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Server log<c:if test="${not empty name}"> of <c:out value="${name}"/></c:if></h2>
<c:choose>
  <c:when test="${not empty errorString}">
    <p class="error"><c:out value="${errorString}"/></p>
  </c:when>
  <c:when test="${empty logEntries}">
    <p>The log is empty.</p>
  </c:when>
  <c:otherwise>
<pre class="log"><c:forEach var="line" items="${logEntries}"><c:out value="${line}"/>
</c:forEach></pre>
  </c:otherwise>
</c:choose>
</body>
</html>
