<%@ page contentType="text/html" %>${content}
