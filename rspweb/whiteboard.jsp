<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="/include.jsp" %>
<pre class="whiteboard"><c:out value="${whiteboard.text}"/></pre>
