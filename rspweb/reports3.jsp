<%@ include file="/include.jsp" %>
<%-- Reports, page 3 of 3: the key and the time range (the last hour unless changed). --%>
<jsp:useBean id="timeEnd" class="java.util.Date"/>
<jsp:useBean id="timeStart" class="java.util.Date"/>
<c:set target="${timeStart}" property="time" value="${timeEnd.time - 3600000}"/>
<html>
<head><title>RSP: Reports</title></head>
<body>
<%@ include file="/menu.jsp" %>
<h2>Reports: <c:out value="${reportInfo.host}"/>, <c:out value="${reportInfo.module}"/></h2>
<%@ include file="/reportsErrors.jsp" %>
<form action="<c:url value="/reports.html"/>" method="post">
  <input type="hidden" name="_page" value="2">
  <c:if test="${empty keys}"><p>This module has no values to chart.</p></c:if>
  <table>
    <c:if test="${not empty keys}">
      <tr><td>Value:</td><td><select name="key">
        <c:forEach var="k" items="${keys}">
          <option value="<c:out value="${k}"/>" <c:if test="${k == reportInfo.key}">selected</c:if>><c:out value="${k}"/></option>
        </c:forEach>
      </select></td></tr>
    </c:if>
    <c:forEach var="t" items="Start,End">
      <c:set var="when" value="${t == 'Start' ? timeStart : timeEnd}"/>
      <fmt:formatDate var="hour" value="${when}" pattern="H"/>
      <fmt:formatDate var="minute" value="${when}" pattern="m"/>
      <fmt:formatDate var="month" value="${when}" pattern="M"/>
      <fmt:formatDate var="date" value="${when}" pattern="d"/>
      <fmt:formatDate var="year" value="${when}" pattern="yyyy"/>
      <tr><td><c:out value="${t == 'Start' ? 'From' : 'To'}"/>:</td><td>
        <select name="time${t}Hour">
          <c:forEach var="h" begin="0" end="11">
            <option value="${h}" <c:if test="${h == hour % 12}">selected</c:if>>${h == 0 ? 12 : h}</option>
          </c:forEach>
        </select> :
        <select name="time${t}Minute">
          <c:forEach var="m" begin="0" end="59">
            <option value="${m}" <c:if test="${m == minute}">selected</c:if>><fmt:formatNumber value="${m}" minIntegerDigits="2"/></option>
          </c:forEach>
        </select>
        <select name="time${t}AMPM">
          <option value="0">AM</option>
          <option value="1" <c:if test="${hour >= 12}">selected</c:if>>PM</option>
        </select>
        <select name="time${t}Month">
          <c:forEach var="name" items="${months}" varStatus="s">
            <option value="${s.index}" <c:if test="${s.index == month - 1}">selected</c:if>>${name}</option>
          </c:forEach>
        </select>
        <select name="time${t}Date">
          <c:forEach var="d" begin="1" end="31">
            <option value="${d}" <c:if test="${d == date}">selected</c:if>>${d}</option>
          </c:forEach>
        </select>
        <select name="time${t}Year">
          <c:forEach var="y" begin="${year - 4}" end="${year}">
            <option value="${y}" <c:if test="${y == year}">selected</c:if>>${y}</option>
          </c:forEach>
        </select>
      </td></tr>
    </c:forEach>
  </table>
  <p>
    <input type="submit" name="_target1" value="Back">
    <c:if test="${not empty keys}"><input type="submit" name="_finish" value="Draw chart"></c:if>
  </p>
</form>
</body>
</html>
