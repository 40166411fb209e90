<%@ include file="/include.jsp" %>
<html>
<head>
<title>RSP: Module <c:out value="${module.name}"/></title>
<script type="text/javascript" src="<c:url value="/rspweb.js"/>"></script>
<script type="text/javascript">
// Shows the page again with the checked keys and the chosen chart spans.
function showCharts() {
  var enc = encodeURIComponent;
  var q = 'module.html?server=' + enc(document.getElementById('server').value)
    + '&module=' + enc(document.getElementById('module').value);
  var boxes = document.getElementsByName('s');
  var any = false;
  for (var i = 0; i < boxes.length; i++) {
    if (boxes[i].checked) { q += '&s=' + enc(boxes[i].value); any = true; }
  }
  if (!any) q += '&s=';
  var first = document.getElementsByName('first');
  for (var i = 0; i < first.length; i++) {
    if (first[i].value != '15') q += '&t' + first[i].value + '=' + enc(first[i].getAttribute('data-key'));
  }
  var second = document.getElementsByName('second');
  for (var i = 0; i < second.length; i++) {
    if (second[i].value != '') q += '&u' + second[i].value + '=' + enc(second[i].getAttribute('data-key'));
  }
  location.href = q;
}

window.onload = function() {
  var divs = document.getElementsByTagName('div');
  for (var i = 0; i < divs.length; i++) {
    if (divs[i].className == 'chart') loadInto(divs[i].id, divs[i].getAttribute('data-graph'), false);
  }
};
</script>
</head>
<body>
<%@ include file="/menu.jsp" %>
<c:choose>
<c:when test="${empty module}">
  <p class="error">No such module, or its server has not reported yet.</p>
</c:when>
<c:otherwise>
<input type="hidden" id="server" value="${server.index}">
<input type="hidden" id="module" value="<c:out value="${module.name}"/>">
<h2>Module <c:out value="${module.name}"/> on
  <a href="<c:url value="/host.html"><c:param name="value" value="${server.name}"/></c:url>"><c:out value="${server.name}"/></a></h2>
<c:if test="${not server.connected}"><p class="error">The server does not answer: the data below is its last report.</p></c:if>
<p><c:out value="${module.data}"/></p>

<table cellpadding="3" cellspacing="0" border="1">
  <tr><th>Threshold</th><th>State</th></tr>
  <c:forEach var="threshold" items="${module.thresholds}">
    <tr><td><c:out value="${threshold.value}"/></td>
      <td><c:choose><c:when test="${threshold.crossed}"><span class="error">crossed</span></c:when><c:otherwise>ok</c:otherwise></c:choose></td></tr>
  </c:forEach>
  <c:if test="${empty module.thresholds}"><tr><td colspan="2">No thresholds.</td></tr></c:if>
  <tr><th>Value</th><th>Now</th></tr>
  <c:forEach var="graph" items="${module.graphData}">
    <tr><td><c:out value="${graph.key}"/></td><td><c:out value="${graph.data}"/></td></tr>
  </c:forEach>
  <c:if test="${empty module.graphData}"><tr><td colspan="2">No values.</td></tr></c:if>
</table>

<h3>Recent history</h3>
<c:if test="${empty keys}"><p>No recent history stored for this module yet.</p></c:if>
<p>
<c:forEach var="key" items="${keys}">
  <label><input type="checkbox" name="s" value="<c:out value="${key}"/>" onclick="showCharts()"
    <c:if test="${shownKeys[key] == 'true'}">checked</c:if>><c:out value="${key}"/></label>
</c:forEach>
</p>
<c:forEach var="key" items="${keys}">
  <c:if test="${shownKeys[key] == 'true'}">
    <%-- The charts are keyed by the URL-encoded key, as ModuleController encodes it. --%>
    <c:url var="encoded" value=""><c:param name="k" value="${key}"/></c:url>
    <c:set var="img1" value="${fn:substringAfter(encoded, 'k=')}_img1"/>
    <c:set var="img2" value="${fn:substringAfter(encoded, 'k=')}_img2"/>
    <c:set var="time1" value="${fn:substringAfter(graphsToMake[img1], '&time=')}"/>
    <c:set var="time2" value="${fn:substringAfter(graphsToMake[img2], '&time=')}"/>
    <h4><c:out value="${key}"/></h4>
    First chart:
    <select name="first" data-key="<c:out value="${key}"/>" onchange="showCharts()">
      <c:forEach var="m" items="15,30,60,360">
        <option value="${m}" <c:if test="${m == time1}">selected</c:if>>${m} minutes</option>
      </c:forEach>
    </select>
    Second chart:
    <select name="second" data-key="<c:out value="${key}"/>" onchange="showCharts()">
      <option value="">none</option>
      <c:forEach var="m" items="15,30,60,360">
        <option value="${m}" <c:if test="${m == time2}">selected</c:if>>${m} minutes</option>
      </c:forEach>
    </select>
    <div class="chart" id="<c:out value="${img1}"/>" data-graph="getModuleGraph.html?<c:out value="${graphsToMake[img1]}"/>">Drawing the chart...</div>
    <c:if test="${not empty graphsToMake[img2]}">
      <div class="chart" id="<c:out value="${img2}"/>" data-graph="getModuleGraph.html?<c:out value="${graphsToMake[img2]}"/>">Drawing the chart...</div>
    </c:if>
  </c:if>
</c:forEach>
</c:otherwise>
</c:choose>
</body>
</html>
