<%-- The reports wizard's errors: the validator's and the controller's (a source that can't be reached). --%>
<c:forEach var="error" items="${requestScope['org.springframework.validation.BindException.reportInfo'].allErrors}">
  <p class="error"><c:out value="${error.code == 'typeMismatch' ? 'A port is a number.' : error.defaultMessage}"/></p>
</c:forEach>
