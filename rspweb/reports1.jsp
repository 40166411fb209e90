<%@ include file="/include.jsp" %>
<%-- Reports, page 1 of 3: where the history comes from. --%>
<html>
<head><title>RSP: Reports</title></head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Reports: source</h2>
<%@ include file="/reportsErrors.jsp" %>
<form action="<c:url value="/reports.html"/>" method="post">
  <input type="hidden" name="_page" value="0">
  <p>
    <input type="radio" name="type" value="0" <c:if test="${reportInfo.type == 0}">checked</c:if>>
    Recent history of this program
  </p>
  <p>
    <input type="radio" name="type" value="1" <c:if test="${reportInfo.type == 1}">checked</c:if>>
    History listener
  </p>
  <table>
    <tr><td>Address:</td><td><input type="text" name="hlAddress" value="<c:out value="${reportInfo.hlAddress}"/>"></td></tr>
    <tr><td>Port:</td><td><input type="text" name="hlPort" size="6" value="<c:out value="${reportInfo.hlPort}"/>"></td></tr>
  </table>
  <p>
    <input type="radio" name="type" value="2" <c:if test="${reportInfo.type == 2}">checked</c:if>>
    MySQL history database
  </p>
  <table>
    <tr><td>Address:</td><td><input type="text" name="mysqlAddress" value="<c:out value="${reportInfo.mysqlAddress}"/>"></td></tr>
    <tr><td>Port:</td><td><input type="text" name="mysqlPort" size="6" value="<c:out value="${reportInfo.mysqlPort}"/>"></td></tr>
    <tr><td>Database:</td><td><input type="text" name="mysqlDatabase" value="<c:out value="${reportInfo.mysqlDatabase}"/>"></td></tr>
    <tr><td>User:</td><td><input type="text" name="mysqlUser" value="<c:out value="${reportInfo.mysqlUser}"/>"></td></tr>
    <tr><td>Password:</td><td><input type="password" name="mysqlPassword" value="<c:out value="${reportInfo.mysqlPassword}"/>"></td></tr>
  </table>
  <p><input type="submit" name="_target1" value="Next"></p>
</form>
</body>
</html>
