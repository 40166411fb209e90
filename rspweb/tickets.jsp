<%@ include file="/include.jsp" %>
<html>
<head>
<title>RSP: Tickets</title>
<script type="text/javascript" src="<c:url value="/rspweb.js"/>"></script>
<script type="text/javascript">
// The list's choices; getTicketContent.html draws the table for them and calls setSort and setPage.
var filter = 'all', sort = 'severity', asc = '0', page = 1, show = '25';

function loadTickets() {
  var url = 'getTicketContent.html?sort=' + sort + '&asc=' + asc + '&page=' + page + '&show=' + show;
  if (filter == 'host') url += '&host=' + encodeURIComponent(document.getElementById('host').value);
  if (filter == 'assigned') url += '&assigned=1';
  if (filter == 'open') url += '&open=1';
  loadInto('tickets', url, false);
}

function setFilter(f) {
  filter = f;
  page = 1;
  loadTickets();
}

// A second click on the same column turns the order round.
function setSort(s) {
  asc = (s == sort && asc == '0') ? '1' : '0';
  sort = s;
  page = 1;
  loadTickets();
}

function setPage(p) {
  page = p;
  loadTickets();
}

function setShow(s) {
  show = s;
  page = 1;
  loadTickets();
}

window.onload = loadTickets;
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Tickets</h2>
<c:if test="${not empty param.searchError}">
  <p class="error">
    <c:choose>
      <c:when test="${param.searchError == '1'}">Choose whether to search events or comments, and open or closed tickets.</c:when>
      <c:when test="${param.searchError == '3'}">Choose a time range.</c:when>
      <c:when test="${param.searchError == '4'}">Choose the number of results.</c:when>
      <c:when test="${param.searchError == '7'}">Choose a severity.</c:when>
      <c:otherwise>Give something to search for.</c:otherwise>
    </c:choose>
  </p>
</c:if>
<form onsubmit="setFilter('host'); return false;">
  Show:
  <input type="radio" name="filter" checked onclick="setFilter('all')"> All
  <input type="radio" name="filter" onclick="setFilter('host')"> Host <input type="text" id="host" size="12" onfocus="this.form.filter[1].checked = true">
  <input type="radio" name="filter" onclick="setFilter('assigned')"> Assigned to me
  <input type="radio" name="filter" onclick="setFilter('open')"> Open only
  &nbsp; Per page:
  <select onchange="setShow(this.value)">
    <option>25</option><option>50</option><option>100</option><option value="all">All</option>
  </select>
</form>
<div id="tickets">Loading...</div>

<h3>Search</h3>
<form action="<c:url value="/handleTickets.html"/>" method="post">
  <input type="hidden" name="mode" value="searchTickets">
  <input type="hidden" name="from" value="tickets">
  <table>
    <tr><td>Words:</td><td><input type="text" name="contain" size="30">
      in <input type="radio" name="type" value="events" checked> events
      <input type="radio" name="type" value="comments"> comments</td></tr>
    <tr><td>Status:</td><td><select name="status"><option value="open">Open</option><option value="closed">Closed</option></select></td></tr>
    <tr><td>Host:</td><td><input type="text" name="server" size="20"></td></tr>
    <tr><td>Assigned to:</td><td><input type="text" name="assigned" size="20"></td></tr>
    <tr><td>Severity:</td><td><select name="severity">
      <option value="any">Any</option><option value="normal">Normal</option>
      <option value="high">High</option><option value="critical">Critical</option></select></td></tr>
    <tr><td>Created:</td><td><select name="time">
      <option value="anytime">Any time</option><option value="week">Last week</option>
      <option value="month">Last month</option><option value="3month">Last 3 months</option>
      <option value="6month">Last 6 months</option><option value="year">Last year</option></select></td></tr>
    <tr><td>Results:</td><td><select name="results">
      <option value="10res">10</option><option value="25res">25</option>
      <option value="50res">50</option><option value="100res">100</option></select></td></tr>
    <tr><td></td><td><input type="submit" value="Search"></td></tr>
  </table>
</form>
</body>
</html>
