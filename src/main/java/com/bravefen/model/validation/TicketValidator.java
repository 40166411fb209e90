/*
 * Spring validator for Ticket: supports accepts only the exact Ticket class, not subclasses, and
 * validate rejects a blank or whitespace-only host or event.
 */
package com.bravefen.model.validation;

import com.bravefen.model.Ticket;

import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class TicketValidator implements Validator {
	public boolean supports(Class clazz) {
		return (Ticket.class.equals(clazz));
	}

	public void validate(Object obj, Errors errors) {
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "host",
				"ticket.host.empty", "Server required");
		ValidationUtils.rejectIfEmptyOrWhitespace(errors, "event",
				"ticket.event.empty", "Event required");
	}
}
