<%@ include file="/include.jsp" %>
<c:set var="severities" value="${fn:split('Low,Normal,High,Critical', ',')}"/>
<html>
<head>
  <title>RSP: Ticket search</title>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Ticket search</h2>
<p><a href="<c:url value="/tickets.html"/>">New search</a></p>
<table width="100%">
  <tr><th>Ticket</th><th>Date</th><th>Host</th><th>Event</th><th>Severity</th><th>Assigned</th><th>Status</th></tr>
  <c:forEach var="t" items="${searchResults}">
    <tr>
      <td><a href="<c:url value="/showTicket.html"><c:param name="ticket" value="${t.id}"/></c:url>">${t.id}</a></td>
      <td><fmt:formatDate value="${t.time.time}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
      <td><c:out value="${t.host}"/></td>
      <td><c:out value="${t.event}"/></td>
      <td>${severities[t.severity]}</td>
      <td><c:out value="${t.assigned}"/></td>
      <td>${t.open ? 'Open' : 'Closed'}</td>
    </tr>
  </c:forEach>
  <c:if test="${empty searchResults}">
    <tr><td colspan="7">No ticket matches.</td></tr>
  </c:if>
</table>
</body>
</html>
