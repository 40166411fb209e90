<%@ include file="/include.jsp" %>
<c:set var="severities" value="${fn:split('Low,Normal,High,Critical', ',')}"/>
<c:forEach var="a" items="${currentMember.grantedAuthorities}">
  <c:if test="${a.authority == 'CREATE_TICKETS'}"><c:set var="canCreate" value="true"/></c:if>
  <c:if test="${a.authority == 'CREATE_TICKET_COMMENTS'}"><c:set var="canComment" value="true"/></c:if>
  <c:if test="${a.authority == 'CHANGE_TICKET_STATE'}"><c:set var="canChange" value="true"/></c:if>
</c:forEach>
<html>
<head>
  <title>RSP: Ticket ${ticket.id}</title>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Ticket ${ticket.id}: <c:out value="${ticket.event}"/></h2>
<p>
  <c:choose>
    <c:when test="${not empty param.return}"><a href="<c:url value="/host.html"><c:param name="value" value="${param.return}"/></c:url>">Back to <c:out value="${param.return}"/></a></c:when>
    <c:otherwise><a href="<c:url value="/tickets.html"/>">Back to the tickets</a></c:otherwise>
  </c:choose>
</p>
<table>
  <tr><td>Host:</td><td><a href="<c:url value="/host.html"><c:param name="value" value="${ticket.host}"/></c:url>"><c:out value="${ticket.host}"/></a></td></tr>
  <tr><td>Event:</td><td><c:out value="${ticket.event}"/></td></tr>
  <tr><td>Created:</td><td><fmt:formatDate value="${ticket.time.time}" pattern="yyyy-MM-dd HH:mm:ss"/></td></tr>
  <tr><td>Creator:</td><td><c:out value="${ticket.owner}"/></td></tr>
  <tr><td>Assigned to:</td><td><c:out value="${empty ticket.assigned ? 'Nobody' : ticket.assigned}"/></td></tr>
  <tr><td>Severity:</td><td>${severities[ticket.severity]}</td></tr>
  <tr><td>Status:</td><td>${ticket.open ? 'Open' : 'Closed'}</td></tr>
  <tr><td valign="top">Value:</td><td><pre><c:out value="${ticket.value}"/></pre></td></tr>
</table>

<c:if test="${canChange}">
<form action="<c:url value="/handleTickets.html"/>" method="post">
  <input type="hidden" name="mode" value="updateTicket">
  <input type="hidden" name="ticketID" value="${ticket.id}">
  <input type="hidden" name="return" value="<c:out value="${param.return}"/>">
  Severity:
  <select name="severity">
    <option value="normal" <c:if test="${ticket.severity <= 1}">selected</c:if>>Normal</option>
    <option value="high" <c:if test="${ticket.severity == 2}">selected</c:if>>High</option>
    <option value="critical" <c:if test="${ticket.severity == 3}">selected</c:if>>Critical</option>
  </select>
  Assigned to:
  <select name="assigned">
    <option value="">Nobody</option>
    <c:forEach var="u" items="${users}">
      <option value="<c:out value="${u.login}"/>" <c:if test="${u.login == ticket.assigned}">selected</c:if>><c:out value="${u.login}"/></option>
    </c:forEach>
  </select>
  Status:
  <select name="status">
    <option value="open" <c:if test="${ticket.open}">selected</c:if>>Open</option>
    <option value="closed" <c:if test="${not ticket.open}">selected</c:if>>Closed</option>
  </select>
  <input type="submit" value="Update">
</form>
</c:if>

<h3>Comments</h3>
<c:forEach var="comment" items="${comments}">
  <div><b><c:out value="${comment.user}"/></b>, <fmt:formatDate value="${comment.time.time}" pattern="yyyy-MM-dd HH:mm:ss"/>:
  <c:if test="${canCreate}">
    <form action="<c:url value="/handleTickets.html"/>" method="post" style="display: inline">
      <input type="hidden" name="mode" value="deleteComment">
      <input type="hidden" name="ticketID" value="${ticket.id}">
      <input type="hidden" name="commentID" value="${comment.id}">
      <input type="hidden" name="return" value="<c:out value="${param.return}"/>">
      <input type="submit" value="Delete">
    </form>
  </c:if>
  <br><c:out value="${comment.comment}"/></div><br>
</c:forEach>
<c:if test="${empty comments}"><p>No comments.</p></c:if>

<c:if test="${canComment}">
<form action="<c:url value="/handleTickets.html"/>" method="post">
  <input type="hidden" name="mode" value="addComment">
  <input type="hidden" name="ticketID" value="${ticket.id}">
  <input type="hidden" name="login" value="<c:out value="${currentMember.login}"/>">
  <input type="hidden" name="return" value="<c:out value="${param.return}"/>">
  <textarea name="comment" rows="4" cols="60"></textarea><br>
  <input type="submit" value="Add comment">
</form>
</c:if>

<c:if test="${canCreate}">
<form action="<c:url value="/handleTickets.html"/>" method="post" onsubmit="return confirm('Delete ticket ${ticket.id}?')">
  <input type="hidden" name="mode" value="deleteTicket">
  <input type="hidden" name="ticketID" value="${ticket.id}">
  <input type="hidden" name="return" value="<c:out value="${param.return}"/>">
  <input type="submit" value="Delete this ticket">
</form>
</c:if>
</body>
</html>
