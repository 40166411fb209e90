<%@ include file="/include.jsp" %>
<%-- The report being drawn: asks graphStatus.html every second until the chart or an error is there. --%>
<html>
<head>
<title>RSP: Report</title>
<script type="text/javascript">
function checkStatus() {
  var req = new XMLHttpRequest();
  req.onreadystatechange = function() {
    if (req.readyState != 4) return;
    if (req.status == 200 && req.responseText.indexOf('continuing') < 0) {
      document.getElementById('chart').innerHTML = req.responseText;
    } else {
      setTimeout(checkStatus, 1000);
    }
  };
  req.open('GET', 'graphStatus.html?id=<c:out value="${id}"/>&t=' + new Date().getTime(), true);
  req.send(null);
}
window.onload = function() { setTimeout(checkStatus, 500); };
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Report: <c:out value="${reportInfo.host}"/>, <c:out value="${reportInfo.module}"/>, <c:out value="${reportInfo.key}"/></h2>
<p>
  From <fmt:formatDate value="${reportInfo.beginTime.time}" pattern="h:mm a MMM d yyyy"/>
  to <fmt:formatDate value="${reportInfo.endTime.time}" pattern="h:mm a MMM d yyyy"/>
</p>
<div id="chart"><img src="<c:url value="/images/anim.gif"/>" alt=""> Drawing the chart...</div>
<p><a href="<c:url value="/reports.html"/>">New report</a></p>
</body>
</html>
