/*
 * Lists TicketComment rows whose parent is the given ticket, matched by binding the ticket's id.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.TicketCommentDAO;
import com.bravefen.model.Ticket;

import java.util.List;

public class TicketCommentDAOImpl extends BaseDAOImpl implements TicketCommentDAO {

    public List getCommentsByTicket(final Ticket t) {
        Object args[] = { t.getId() };
        
        return this.getHibernateTemplate().find(
                "from TicketComment tc where tc.parent=?", args);
    }

}
