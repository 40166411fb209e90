/*
 * Service contract adding retrieval of the comments attached to a Ticket.
 */
package com.bravefen.service;

import com.bravefen.model.Ticket;

import java.util.List;

public interface TicketCommentManager extends BaseManager {
	public List getCommentsByTicket(Ticket ticket);
}
