<%-- The menu at the top of every page after sign-in. --%>
<link rel="stylesheet" type="text/css" href="<c:url value="/rspweb.css"/>">
<div class="menu">
  <b>RSP</b> |
  <a href="<c:url value="/main.html"/>">Status</a> |
  <a href="<c:url value="/tickets.html"/>">Tickets</a> |
  <a href="<c:url value="/createTicket.html"/>">New ticket</a> |
  <a href="<c:url value="/hardware.html"/>">Hardware</a> |
  <a href="<c:url value="/reports.html"/>">Reports</a> |
  <a href="<c:url value="/config.html"/>">Preferences</a> |
  <a href="<c:url value="/help.html"/>">Help</a> |
  <a href="<c:url value="/logout.html"/>">Log out</a>
</div>
