<%@ include file="/include.jsp" %>
<%-- Reports, page 2 of 3: host and module. --%>
<html>
<head><title>RSP: Reports</title></head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Reports: host and module</h2>
<%@ include file="/reportsErrors.jsp" %>
<form action="<c:url value="/reports.html"/>" method="post">
  <input type="hidden" name="_page" value="1">
  <c:choose>
    <c:when test="${empty hosts || empty modules}">
      <p>This source holds no history.</p>
    </c:when>
    <c:otherwise>
      <table>
        <tr><td>Host:</td><td><select name="host">
          <c:forEach var="h" items="${hosts}">
            <option value="<c:out value="${h}"/>" <c:if test="${h == reportInfo.host}">selected</c:if>><c:out value="${h}"/></option>
          </c:forEach>
        </select></td></tr>
        <tr><td>Module:</td><td><select name="module">
          <c:forEach var="m" items="${modules}">
            <option value="<c:out value="${m}"/>" <c:if test="${m == reportInfo.module}">selected</c:if>><c:out value="${m}"/></option>
          </c:forEach>
        </select></td></tr>
      </table>
    </c:otherwise>
  </c:choose>
  <p>
    <input type="submit" name="_target0" value="Back">
    <c:if test="${not empty hosts && not empty modules}"><input type="submit" name="_target2" value="Next"></c:if>
  </p>
</form>
</body>
</html>
