<%@ include file="/include.jsp" %>
<jsp:useBean id="now" class="java.util.Date"/>
<c:choose>
  <c:when test="${empty image_loc or fn:endsWith(image_loc, '/null')}">The chart could not be drawn.</c:when>
  <c:otherwise><img src="<c:url value="${image_loc}"/>?t=${now.time}" width="490" height="180"></c:otherwise>
</c:choose>
