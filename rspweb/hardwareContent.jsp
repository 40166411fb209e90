<%@ page contentType="text/html" %>${hardwareCriteria}${hardwareHosts}${hardwareTable}
