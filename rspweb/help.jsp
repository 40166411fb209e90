<%@ include file="/include.jsp" %>
<html>
<head><title>RSP: Help</title></head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Help</h2>
<dl>
  <dt><b>Status</b></dt>
  <dd>The servers of rspweb.conf and their modules, as a list, a grid or at a glance. Choose a group to
    see only its servers. A red server does not answer; a crossed threshold is marked. The page
    refreshes itself at the interval set under Preferences. The icons beside a server open its log
    and its remote configuration.</dd>
  <dt><b>Hosts and modules</b></dt>
  <dd>A server's name opens its host page: hardware, tickets and comments. A module's name opens its
    charts of recent history.</dd>
  <dt><b>Tickets</b></dt>
  <dd>A ticket is raised whenever a module's threshold is crossed, or by hand. Tickets can be assigned,
    commented, closed and searched; mail goes to the members whose preferences ask for it.</dd>
  <dt><b>Hardware</b></dt>
  <dd>The hardware the agents report, searchable by key and value.</dd>
  <dt><b>Reports</b></dt>
  <dd>A chart of one module value over a time range, from recent history, a history listener or a
    MySQL history database.</dd>
  <dt><b>Preferences</b></dt>
  <dd>Your refresh interval and ticket mail; accounts, for those allowed to manage them.</dd>
</dl>
</body>
</html>
