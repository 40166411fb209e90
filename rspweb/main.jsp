<%@ include file="/include.jsp" %>
<c:set var="mode" value="${empty param.mode ? 'All' : param.mode}"/>
<c:set var="visualMode" value="${empty param.visualMode ? 'List' : param.visualMode}"/>
<html>
<head>
<title>RSP: Status</title>
<script type="text/javascript" src="<c:url value="/rspweb.js"/>"></script>
<script type="text/javascript">
var refreshSeconds = ${autoRefreshInterval};

function loadStatus() {
  loadInto('status', 'getRspContent.html?mode=<c:out value="${mode}"/>&visualMode=<c:out value="${visualMode}"/>',
    '<c:out value="${visualMode}"/>' != 'Grid' && '<c:out value="${visualMode}"/>' != 'At-A-Glance');
}

// At-A-Glance: a click on a header opens or closes the list after it; the open lists are kept
// in the cookie aag-pos for the next refresh.
function toggle(e) {
  var el = e.target;
  while (el && el.id != 'foldheader') el = el.parentNode;
  if (!el) return;
  var next = el.nextSibling;
  while (next && next.nodeName != 'UL') next = next.nextSibling;
  if (!next) return;
  next.style.display = next.style.display == 'none' ? '' : 'none';
  var lists = document.getElementById('status').getElementsByTagName('UL');
  var open = '';
  for (var i = 0; i < lists.length; i++) {
    if (lists[i].style.display != 'none') open += i + ' ';
  }
  document.cookie = 'aag-pos=' + open + '; path=/';
}

// The whiteboard: the edit form starts from the shown text; a POST saves it for members
// holding EDIT_WHITEBOARD and answers with the whiteboard as stored.
function editWhiteboard() {
  var form = document.getElementById('wbedit');
  form.text.value = document.getElementById('whiteboard').getElementsByTagName('pre')[0].textContent;
  form.style.display = '';
}

function saveWhiteboard(form) {
  var req = new XMLHttpRequest();
  req.onreadystatechange = function() {
    if (req.readyState == 4 && req.status == 200) {
      document.getElementById('whiteboard').innerHTML = req.responseText;
    }
  };
  req.open('POST', 'whiteboard.html', true);
  req.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  req.send('text=' + encodeURIComponent(form.text.value));
  form.style.display = 'none';
  return false;
}

window.onload = function() {
  loadStatus();
  loadInto('whiteboard', 'whiteboard.html', false);
  document.getElementById('status').onclick = toggle;
  if (refreshSeconds > 0) setInterval(loadStatus, refreshSeconds * 1000);
};
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<form action="main.html" method="get">
  Group:
  <select name="mode" onchange="this.form.submit()">
    <option value="All">All</option>
    <c:forEach var="group" items="${groupList}">
      <option value="<c:out value="${group}"/>" <c:if test="${group == mode}">selected</c:if>><c:out value="${group}"/></option>
    </c:forEach>
  </select>
  View:
  <select name="visualMode" onchange="this.form.submit()">
    <c:forEach var="vm" items="List,Grid,At-A-Glance">
      <option <c:if test="${vm == visualMode}">selected</c:if>><c:out value="${vm}"/></option>
    </c:forEach>
  </select>
  <a href="<c:url value="/remoteConfig.html"><c:param name="node" value="0"/></c:url>">Configure all servers</a>
</form>
<div id="status">Loading...</div>
<h3>Whiteboard</h3>
<div id="whiteboard"></div>
<a href="#" onclick="editWhiteboard(); return false;">Edit the whiteboard</a>
<form id="wbedit" style="display: none" onsubmit="return saveWhiteboard(this)">
  <textarea name="text" rows="8" cols="80"></textarea><br>
  <input type="submit" value="Save"> (saved only for members allowed to edit the whiteboard)
</form>
</body>
</html>
