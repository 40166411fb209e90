<%@ include file="/include.jsp" %>
<%-- One account's form for config.html: change or delete member, or add a new account when there is none. --%>
<c:set var="auths" value=" "/>
<c:forEach var="a" items="${member.authorities}"><c:set var="auths" value="${auths}${a.authority} "/></c:forEach>
<form action="config.html" method="post">
  <input type="hidden" name="id" value="<c:out value="${empty member ? 0 : member.id}"/>">
  <table>
    <tr>
      <td>Login:</td>
      <td>
        <c:choose>
          <c:when test="${empty member}"><input type="text" name="login"></c:when>
          <c:otherwise><b><c:out value="${member.login}"/></b></c:otherwise>
        </c:choose>
      </td>
    </tr>
    <c:if test="${empty member}"><tr><td>Password:</td><td><input type="password" name="password"></td></tr></c:if>
    <tr><td>E-mail:</td><td><input type="text" name="email" size="40" value="<c:out value="${member.email}"/>"></td></tr>
    <tr>
      <td valign="top">May:</td>
      <td>
        <input type="checkbox" name="canCreateUsers" <c:if test="${fn:contains(auths, ' CREATE_USERS ')}">checked</c:if>> manage accounts<br>
        <input type="checkbox" name="canCreateTickets" <c:if test="${fn:contains(auths, ' CREATE_TICKETS ')}">checked</c:if>> create tickets<br>
        <input type="checkbox" name="canCreateTicketComments" <c:if test="${fn:contains(auths, ' CREATE_TICKET_COMMENTS ')}">checked</c:if>> comment tickets<br>
        <input type="checkbox" name="canChangeTicketState" <c:if test="${fn:contains(auths, ' CHANGE_TICKET_STATE ')}">checked</c:if>> open and close tickets<br>
        <input type="checkbox" name="canReconfigure" <c:if test="${fn:contains(auths, ' RECONFIGURE ')}">checked</c:if>> configure the agents<br>
        <input type="checkbox" name="canEditWhiteboard" <c:if test="${fn:contains(auths, ' EDIT_WHITEBOARD ')}">checked</c:if>> edit the whiteboard
      </td>
    </tr>
    <tr>
      <td></td>
      <td>
        <c:choose>
          <c:when test="${empty member}"><input type="submit" name="submit.add" value="Add account"></c:when>
          <c:otherwise>
            <input type="submit" name="submit.modify" value="Save">
            <input type="submit" name="submit.delete" value="Delete" onclick="return confirm('Delete this account?')">
          </c:otherwise>
        </c:choose>
      </td>
    </tr>
  </table>
</form>
