<%@ include file="/include.jsp" %>
<pre class="whiteboard"><c:out value="${whiteboard.text}"/></pre>
