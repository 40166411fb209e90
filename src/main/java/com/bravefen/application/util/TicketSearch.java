package com.bravefen.application.util;

import java.util.Calendar;

/**
 * Filter for ticket searches; a null field means that criterion is not applied. The SORT_
 * constants are the sortMethod values for TicketDAO.search.
 */
public class TicketSearch {
    public static final int SORT_ID = 0;
    public static final int SORT_TIME = 1;
    public static final int SORT_HOST = 2;
    public static final int SORT_THRESHOLD = 3;
    public static final int SORT_VALUE = 4;
    public static final int SORT_SEVERITY = 5;
    public static final int SORT_USER = 6;
    
    private String user;
    private String host;
    private String comment = null;
    private String event;
    private Calendar timeBefore;
    private Calendar timeAfter;
    /**
     * Boxed types keep null available as "no filter", which a primitive boolean or int cannot
     * express.
     */
    private Boolean open;
    private Integer severity;
    
    public TicketSearch() {
        this.event = null;
        this.host = null;
        this.user = null;
        this.timeAfter = null;
        this.timeBefore = null;
        this.open = null;
        this.severity = null;
    }

    /**
     * @param userEquals The user to set.
     */
    public void setUserEquals(String userEquals) {
        this.user = userEquals;
    }

    /**
     * @param hostEquals The host to set.
     */
    public void setHostEquals(String hostEquals) {
        this.host = hostEquals;
    }
    
    /**
     * @param str The string to set for comment search.
     */
    public void setCommentEquals(String str) {
        this.comment = str;
    }

    /**
     * @param eventEquals The event to set.
     */
    public void setEventEquals(String eventEquals) {
        this.event = eventEquals;
    }

    /**
     * @param timeBefore The timeBefore to set.
     */
    public void setTimeBefore(Calendar timeBefore) {
        this.timeBefore = timeBefore;
    }

    /**
     * @param timeAfter The timeAfter to set.
     */
    public void setTimeAfter(Calendar timeAfter) {
        this.timeAfter = timeAfter;
    }

    /**
     * @param openEquals The open to set.
     */
    public void setOpenEquals(boolean openEquals) {
        // Once set, the open filter cannot be cleared back to null through this class.
        this.open = new Boolean(openEquals);
    }

    /**
     * @param severityEquals The severity to set.
     */
    public void setSeverityEquals(int severityEquals) {
        // Once set, the severity filter cannot be cleared back to null through this class.
        this.severity = new Integer(severityEquals);
    }

    /**
     * @return Returns the userEquals.
     */
    public String getUserEquals() {
        return this.user;
    }
    /**
     * @return Returns the hostEquals.
     */
    public String getHostEquals() {
        return this.host;
    }

    /**
     * @return Returns the comment.
     */
    public String getCommentEquals() {
        return this.comment;
    }
    
    /**
     * @return Returns the eventEquals.
     */
    public String getEventEquals() {
        return this.event;
    }

    /**
     * @return Returns the timeBefore.
     */
    public Calendar getTimeBefore() {
        return this.timeBefore;
    }

    /**
     * @return Returns the timeAfter.
     */
    public Calendar getTimeAfter() {
        return this.timeAfter;
    }

    /**
     * @return Returns the openEquals.
     */
    public Boolean getOpenEquals() {
        return this.open;
    }

    /**
     * @return Returns the severityEquals.
     */
    public Integer getSeverityEquals() {
        return this.severity;
    }

}
