<%@ include file="/include.jsp" %>
<%-- The errors of the last submission (TicketValidator); fmt:message reads their codes from messages.properties. --%>
<c:set var="errors" value="${requestScope['org.springframework.validation.BindException.ticket']}"/>
<html>
<head>
  <title>RSP: New ticket</title>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h2>New ticket</h2>
<form action="<c:url value="/createTicket.html"/>" method="post">
  <table>
    <tr><td>Host:</td><td>
      <select name="host">
        <option value=""></option>
        <c:forEach var="name" items="${serverNames}">
          <option <c:if test="${name == ticket.host}">selected</c:if>><c:out value="${name}"/></option>
        </c:forEach>
      </select>
      <c:forEach var="e" items="${errors.allErrors}"><c:if test="${e.field == 'host'}"><span class="error"><fmt:message key="${e.code}"/></span></c:if></c:forEach>
    </td></tr>
    <tr><td>Event:</td><td>
      <input type="text" name="event" size="50" value="<c:out value="${ticket.event}"/>">
      <c:forEach var="e" items="${errors.allErrors}"><c:if test="${e.field == 'event'}"><span class="error"><fmt:message key="${e.code}"/></span></c:if></c:forEach>
    </td></tr>
    <tr><td valign="top">Value:</td><td><textarea name="value" rows="4" cols="50"><c:out value="${ticket.value}"/></textarea></td></tr>
    <tr><td>Severity:</td><td>
      <select name="severity">
        <c:forTokens var="s" items="Low,Normal,High,Critical" delims="," varStatus="st">
          <option value="${st.index}" <c:if test="${st.index == ticket.severity}">selected</c:if>>${s}</option>
        </c:forTokens>
      </select>
    </td></tr>
    <tr><td>Assigned to:</td><td>
      <select name="assigned">
        <option value="">Nobody</option>
        <c:forEach var="u" items="${userList}">
          <option value="<c:out value="${u.login}"/>" <c:if test="${u.login == ticket.assigned}">selected</c:if>><c:out value="${u.login}"/></option>
        </c:forEach>
      </select>
    </td></tr>
    <tr><td></td><td><input type="submit" value="Create"></td></tr>
  </table>
</form>
</body>
</html>
