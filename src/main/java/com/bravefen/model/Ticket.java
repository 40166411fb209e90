/*
 * Holds a ticket: when and on which host an event happened, its value, who owns it and who it is
 * assigned to, its severity and whether it is still open.
 */
package com.bravefen.model;

import java.util.Calendar;

/**
 * A ticket: an event on a host, raised by hand or by a crossed threshold.
 * Severity runs from 0 (low) to 3 (critical).
 */
public class Ticket extends BaseObject {
    private Calendar time;
    private String host;
    private String event;
    private String value;
    private String owner;
    private String assigned;
    /**
     * Left unset it is 0, the lowest severity.
     */
    private int severity;
    private boolean open;

    public Ticket() {
    }

    /**
     * Sets only the id, parsed from the string as a Long; the other fields stay null, 0 or false
     * until they are set.
     */
    public Ticket(String id) {
        setId(new Long(id));
    }

    /**
     * Fills every field except id, owner and assigned, which stay null here.
     */
    public Ticket(Calendar time, String host, String event, String value,
            int severity, boolean open) {
        this.time = time;
        this.host = host;
        this.event = event;
        this.value = value;
        this.severity = severity;
        this.open = open;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAssigned() {
        return assigned;
    }

    public void setAssigned(String assigned) {
        this.assigned = assigned;
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * Stores any int; the 0 to 3 range given in the class comment is not checked here.
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public boolean getOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
