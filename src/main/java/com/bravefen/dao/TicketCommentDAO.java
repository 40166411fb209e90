/*
 * Adds retrieval of the comments attached to a given ticket.
 */
package com.bravefen.dao;

import com.bravefen.model.Ticket;

import java.util.List;

public interface TicketCommentDAO extends DAO {
    public List getCommentsByTicket(Ticket ticket);
}
