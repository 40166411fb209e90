/*
 * Spring Validator for ReportInfo that checks only the data-retrieval settings: validate hands the
 * object to validateDataRetrieval, which requires the fields of the data source picked by getType.
 */
package com.bravefen.application.util;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class ReportInfoValidator implements Validator {
    public boolean supports(Class clazz) {
        return ReportInfo.class.equals(clazz);
    }

    public void validate(Object obj, Errors errors) {
        ReportInfo reportInfo = (ReportInfo) obj;

        validateDataRetrieval(reportInfo, errors);
    }

    public void validateDataRetrieval(Object obj, Errors errors) {
        ReportInfo reportInfo = (ReportInfo) obj;

        // Type 1 needs hlAddress and hlPort, type 2 mysqlAddress and mysqlDatabase; rejectIfEmpty
        // flags null or empty values but lets whitespace pass, and any other type is not checked.
        if (reportInfo.getType() == 1) {
            ValidationUtils.rejectIfEmpty(errors, "hlAddress", "reportInfo.hlAddress.empty", "HistoryListener Address Needed.");
            ValidationUtils.rejectIfEmpty(errors, "hlPort", "reportInfo.hlPort.empty", "HistoryListener Port Needed.");
        } else if (reportInfo.getType() == 2) {
            ValidationUtils.rejectIfEmpty(errors, "mysqlAddress", "reportInfo.mysqlAddress.empty", "MySQL Address Needed.");
            ValidationUtils.rejectIfEmpty(errors, "mysqlDatabase", "reportInfo.mysqlDatabase.empty", "MySQL Database Needed.");
        }
    }
}
