<%@ include file="/include.jsp" %>
<%-- The ticket table that tickets.jsp loads; its links call that page's setSort and setPage. --%>
<c:set var="severities" value="${fn:split('Low,Normal,High,Critical', ',')}"/>
<c:set var="sorted" value="${empty sort ? 'severity' : sort}"/>
<c:set var="arrow" value="${asc == '1' ? '&uarr;' : '&darr;'}"/>
<table width="100%">
  <tr>
    <th>Ticket</th>
    <th><a href="javascript:setSort('date')">Date</a> <c:if test="${sorted == 'date'}">${arrow}</c:if></th>
    <th><a href="javascript:setSort('host')">Host</a> <c:if test="${sorted == 'host'}">${arrow}</c:if></th>
    <th>Event</th>
    <th><a href="javascript:setSort('severity')">Severity</a> <c:if test="${sorted == 'severity'}">${arrow}</c:if></th>
    <th><a href="javascript:setSort('assigned')">Assigned</a> <c:if test="${sorted == 'assigned'}">${arrow}</c:if></th>
    <th>Status</th>
  </tr>
  <c:forEach var="t" items="${ticketResults}">
    <tr>
      <td><a href="<c:url value="/showTicket.html"><c:param name="ticket" value="${t.id}"/><c:if test="${not empty param.return}"><c:param name="return" value="${param.return}"/></c:if></c:url>">${t.id}</a></td>
      <td><fmt:formatDate value="${t.time.time}" pattern="yyyy-MM-dd HH:mm:ss"/></td>
      <td><c:out value="${t.host}"/></td>
      <td><c:out value="${t.event}"/></td>
      <td>${severities[t.severity]}</td>
      <td><c:out value="${t.assigned}"/></td>
      <td>${t.open ? 'Open' : 'Closed'}</td>
    </tr>
  </c:forEach>
  <c:if test="${empty ticketResults}">
    <tr><td colspan="7">No tickets.</td></tr>
  </c:if>
</table>
<p>Page ${pageNumber} of ${totalPages}:
  <c:forEach var="p" begin="1" end="${totalPages}">
    <c:choose>
      <c:when test="${p == pageNumber}"><b>${p}</b></c:when>
      <c:otherwise><a href="javascript:setPage(${p})">${p}</a></c:otherwise>
    </c:choose>
  </c:forEach>
</p>
