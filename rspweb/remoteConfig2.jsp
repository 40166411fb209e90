<%@ include file="/include.jsp" %>
<html>
<head>
<title>RSP: Remote Configuration</title>
<script type="text/javascript">
// A setting is only sent when its box is ticked: the box enables or disables the setting's fields.
function changeDisable(checkbox) {
  for (var i = 1; i < arguments.length; i++)
    arguments[i].disabled = !checkbox.checked;
}

// Opens a window with the current values of one setting on every server of the group.
function currvalues(obj, v) {
  window.open('remoteConfig.html?id=<c:out value="${id}"/>&obj=' + encodeURIComponent(obj) + '&var=' + encodeURIComponent(v),
    'currvalues', 'width=500,height=400,scrollbars=yes,resizable=yes');
}

// Copies the entries of the list <name> into its hidden field <name>Data, joined by "||".
function updateHidden(name) {
  var form = document.forms['reconfig'];
  var list = form.elements[name];
  var values = [];
  for (var i = 0; i < list.options.length; i++)
    values.push(list.options[i].text);
  form.elements[name + 'Data'].value = values.join('||');
}

function trim(s) {
  return s.replace(/^\s+|\s+$/g, '');
}

<c:if test="${not empty jumpTo}">
window.onload = function() {
  location.hash = '<c:out value="${jumpTo}"/>';
};
</c:if>
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h3>Remote Configuration</h3>
<p>Tick the box of each setting to change, then press "Reconfigure..." to send the changes to the server(s).</p>
${content}
</body>
</html>
