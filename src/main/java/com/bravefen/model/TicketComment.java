/*
 * Holds one comment on a ticket: its writer, time and text, with parent pointing at the Ticket it
 * belongs to.
 */
package com.bravefen.model;

import java.util.Calendar;

/**
 * A comment a user wrote on a ticket.
 */
public class TicketComment extends BaseObject {
    private String user;
    private Calendar time;
    private String comment;
    private Ticket parent;

    public TicketComment() {
    }

    /**
     * Sets only the id, parsed from the string with new Long; a non-numeric string throws
     * NumberFormatException.
     */
    public TicketComment(String id) {
        setId(new Long(id));
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Ticket getParent() {
        return parent;
    }

    public void setParent(Ticket parent) {
        this.parent = parent;
    }
}
