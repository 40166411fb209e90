<%@ include file="/include.jsp" %>
<%-- A report's progress, fetched by reportsOut.jsp: "continuing", the chart, or the error. --%>
<c:choose>
  <c:when test="${threadStatus == 'continuing'}">continuing</c:when>
  <c:when test="${threadStatus == 'finish'}"><img src="<c:url value="/reports/${reportChartImage}"/>" alt="chart"></c:when>
  <c:when test="${threadStatus == 'error'}"><p class="error"><c:out value="${errorString}"/></p></c:when>
  <c:otherwise><p class="error">This report is no longer known: start a new one.</p></c:otherwise>
</c:choose>
