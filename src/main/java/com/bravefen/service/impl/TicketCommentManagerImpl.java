/*
 * Ticket comment service: setTicketCommentDAO fills the inherited dao field, and
 * getCommentsByTicket casts it back and delegates. The generic save and remove come from the base
 * class.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.TicketCommentDAO;
import com.bravefen.model.Ticket;
import com.bravefen.service.TicketCommentManager;

import java.util.List;

public class TicketCommentManagerImpl extends BaseManagerImpl implements
		TicketCommentManager {
	public void setTicketCommentDAO(TicketCommentDAO ticketCommentDAO) {
		this.dao = ticketCommentDAO;
	}

	public List getCommentsByTicket(Ticket ticket) {
		return ((TicketCommentDAO) dao).getCommentsByTicket(ticket);
	}
}
