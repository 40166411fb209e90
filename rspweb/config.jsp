<%@ include file="/include.jsp" %>
<c:if test="${empty member}"><c:redirect url="/config.html"/></c:if>
<%-- Preferences in three tabs (tabshow: 0 refresh, 1 ticket mail, 2 accounts); member is the current user. --%>
<c:set var="tab" value="${empty tabshow ? '0' : tabshow}"/>
<c:set var="auths" value=" "/>
<c:forEach var="a" items="${member.authorities}"><c:set var="auths" value="${auths}${a.authority} "/></c:forEach>
<html>
<head>
<title>RSP: Preferences</title>
<script type="text/javascript" src="<c:url value="/rspweb.js"/>"></script>
<script type="text/javascript">
function showTab(n) {
  for (var i = 0; i < 3; i++) {
    document.getElementById('tab' + i).style.display = i == n ? '' : 'none';
  }
}

// Shows the form of one account (getUser.html), or the new account form for id 0.
function loadUser(id) {
  loadInto('user', 'getUser.html?id=' + id, false);
}
</script>
</head>
<body onload="showTab(<c:out value="${tab}"/>); if (document.getElementById('user')) loadUser(0);">
<%@ include file="/menu.jsp" %>
<h2>Preferences of <c:out value="${member.login}"/></h2>
<p>
  <a href="#" onclick="showTab(0); return false;">Refresh</a> |
  <a href="#" onclick="showTab(1); return false;">Ticket mail</a> |
  <a href="#" onclick="showTab(2); return false;">Accounts</a>
</p>
<c:if test="${not empty returnMessage}">
  <p class="warning"><c:out value="${returnMessage}"/></p>
</c:if>

<div id="tab0">
<form action="config.html" method="post">
  Refresh the status and host pages every
  <input type="text" name="autoRefreshValue" size="5" value="<c:out value="${member.autoRefreshInterval}"/>">
  seconds (0: never).
  <input type="submit" name="submit.modifyInterval" value="Save">
</form>
</div>

<div id="tab1" style="display: none">
<form action="config.html" method="post">
  <p>E-mail: <input type="text" name="email" size="40" value="<c:out value="${member.email}"/>"></p>
  <p>
    <input type="checkbox" name="onlyEmailOthersChanges" value="true" <c:if test="${member.onlyEmailOthersChanges}">checked</c:if>>
    <input type="hidden" name="_onlyEmailOthersChanges">
    Only mail me changes made by others
  </p>
  <table>
    <tr><th>Mail me when</th><th>created</th><th>commented</th><th>opened or closed</th><th>severity changed</th></tr>
    <c:set var="labels" value="${fn:split('Tickets I created|Tickets assigned to me|Other tickets', '|')}"/>
    <c:forEach var="who" items="created,assigned,other" varStatus="s">
      <tr>
        <td><c:out value="${labels[s.index]}"/></td>
        <c:forEach var="what" items="Creation,Comments,State,Severity">
          <c:set var="field" value="${who}TicketsEmailOn${what}"/>
          <td align="center">
            <input type="checkbox" name="${field}" value="true" <c:if test="${member[field]}">checked</c:if>>
            <input type="hidden" name="_${field}">
          </td>
        </c:forEach>
      </tr>
    </c:forEach>
  </table>
  <input type="submit" name="submit.modifyTicketSettings" value="Save">
</form>
</div>

<div id="tab2" style="display: none">
<c:choose>
  <c:when test="${fn:contains(auths, ' CREATE_USERS ')}">
    <p>
      Accounts:
      <c:forEach var="user" items="${userList}">
        <a href="#" onclick="loadUser(<c:out value="${user.id}"/>); return false;"><c:out value="${user.login}"/></a>
      </c:forEach>
      | <a href="#" onclick="loadUser(0); return false;">New account</a>
    </p>
    <div id="user"></div>
  </c:when>
  <c:otherwise>
    <p>Only members allowed to manage accounts can add or change them.</p>
  </c:otherwise>
</c:choose>
</div>
</body>
</html>
