<%@ include file="/include.jsp" %>
<c:set var="canComment" value="false"/>
<c:forEach var="ga" items="${currentMember.authorities}">
  <c:if test="${ga.authority == 'CREATE_TICKET_COMMENTS'}"><c:set var="canComment" value="true"/></c:if>
</c:forEach>
<html>
<head>
<title>RSP: Host <c:out value="${server.name}"/></title>
<script type="text/javascript" src="<c:url value="/rspweb.js"/>"></script>
<script type="text/javascript">
var refreshSeconds = ${empty autoRefreshInterval ? 0 : autoRefreshInterval};

// The host's status and tickets, loaded again at the member's refresh interval. The ticket
// table's links call setSort and setPage.
var sort = 'severity', asc = '0', page = 1;

function loadHost() {
  var host = document.getElementById('host');
  if (!host) return;
  var value = encodeURIComponent(host.textContent);
  loadInto('status', 'getRspContent.html?mode=node&value=' + value, true);
  loadInto('tickets', 'getTicketContent.html?host=' + value + '&sort=' + sort + '&asc=' + asc + '&page=' + page, false);
}

function setSort(s) {
  asc = (s == sort && asc == '0') ? '1' : '0';
  sort = s;
  page = 1;
  loadHost();
}

function setPage(p) {
  page = p;
  loadHost();
}

window.onload = function() {
  loadHost();
  if (refreshSeconds > 0) setInterval(loadHost, refreshSeconds * 1000);
};
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<c:choose>
<c:when test="${not empty errorString or empty server}">
  <p class="error"><c:out value="${empty errorString ? 'No such server exists.' : errorString}"/></p>
</c:when>
<c:otherwise>
<h2>Host <span id="host"><c:out value="${server.name}"/></span></h2>
<table>
  <tr><td>Address:</td><td><c:out value="${server.ip}"/></td></tr>
  <tr><td>Port:</td><td><c:out value="${server.port}"/></td></tr>
  <tr><td>Trial expires:</td><td>
    <c:choose>
      <c:when test="${empty timeToTrialExpire}">never</c:when>
      <c:when test="${timeToTrialExpire == '0'}"><span class="error">the trial has expired</span></c:when>
      <c:otherwise><c:out value="${timeToTrialExpire}"/></c:otherwise>
    </c:choose>
  </td></tr>
</table>

<h3>Status</h3>
<div id="status">Loading...</div>

<h3>Hardware</h3>
<c:choose>
  <c:when test="${empty hardwareList}"><p>No hardware reported.</p></c:when>
  <c:otherwise>
    <table cellpadding="3" cellspacing="0" border="1">
      <c:forEach var="hw" items="${hardwareList}">
        <tr><td valign="top"><b><c:out value="${hw.key}"/></b></td>
          <td>${fn:replace(fn:escapeXml(hw.value), '&lt;br/&gt;', '<br/>')}</td></tr>
      </c:forEach>
    </table>
  </c:otherwise>
</c:choose>

<h3>Tickets</h3>
<div id="tickets">Loading...</div>

<h3>Comments</h3>
<c:if test="${empty comments}"><p>No comments.</p></c:if>
<c:forEach var="comment" items="${comments}">
  <div class="comment">
    <b><c:out value="${comment.user}"/></b>, <fmt:formatDate value="${comment.time.time}" pattern="yyyy-MM-dd HH:mm"/>
    <c:if test="${canComment && comment.user == currentMember.login}">
      <form action="handleServerComments.html" method="post" style="display:inline">
        <input type="hidden" name="mode" value="deleteComment">
        <input type="hidden" name="serverID" value="${server.id}">
        <input type="hidden" name="commentID" value="${comment.id}">
        <input type="submit" value="Delete">
      </form>
    </c:if>
    <pre><c:out value="${comment.comment}"/></pre>
  </div>
</c:forEach>
<c:if test="${canComment}">
  <form action="handleServerComments.html" method="post">
    <input type="hidden" name="mode" value="addComment">
    <input type="hidden" name="serverID" value="${server.id}">
    <textarea name="comment" rows="4" cols="60"></textarea><br>
    <input type="submit" value="Add comment">
  </form>
</c:if>
</c:otherwise>
</c:choose>
</body>
</html>
