/*
 * Holds one comment on a server: who wrote it, when, its text, and in parent the Server it belongs
 * to.
 */
package com.bravefen.model;

import java.util.Calendar;

/**
 * A comment a user wrote on a server.
 */
public class ServerComment extends BaseObject {
    private String user;
    private Calendar time;
    private String comment;
    private Server parent;

    public ServerComment() {
    }

    /**
     * Sets only the id, parsed from the string as a Long; a string that is not a whole number
     * throws NumberFormatException.
     */
    public ServerComment(String id) {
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

    public Server getParent() {
        return parent;
    }

    public void setParent(Server parent) {
        this.parent = parent;
    }
}
