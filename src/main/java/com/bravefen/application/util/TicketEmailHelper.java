package com.bravefen.application.util;

import com.bravefen.model.Member;
import com.bravefen.model.Ticket;
import com.bravefen.model.TicketComment;

import org.springframework.mail.SimpleMailMessage;

/**
 * Static helper to generate ticket notification emails.
 */
public class TicketEmailHelper {
    
    /**
     * The passed text becomes the start of the body, so callers end it with blank lines; the
     * ticket fields follow, one "Label: value" per line.
     */
    private static String getEmailText(final Ticket t, final String subject) {
        StringBuffer sb = new StringBuffer(subject);
        sb.append("Event: " + t.getEvent() + "\n");
        sb.append("Created: " + t.getTime().getTime().toString() + "\n");
        sb.append("Host: " + t.getHost() + "\n");
        sb.append("Status: " + (t.getOpen() ? "Open" : "Closed") + "\n");
        // Only severities 0 to 3 get a line; any other value leaves the Severity line out of the
        // body.
        if (t.getSeverity() == 0)
            sb.append("Severity: Low\n");
        else if (t.getSeverity() == 1)
            sb.append("Severity: Normal\n");
        else if (t.getSeverity() == 2)
            sb.append("Severity: High\n");
        else if (t.getSeverity() == 3)
            sb.append("Severity: Critical\n");
        sb.append("Creator: " + t.getOwner() + "\n");
        // Null and empty both read as unassigned, so the body never shows "null" or a blank name
        // here.
        if (t.getAssigned() == null || t.getAssigned().equals(""))
            sb.append("Assigned To: Nobody\n");
        else
            sb.append("Assigned To: " + t.getAssigned() + "\n");
        // Every line of a multi-line value is tab-indented under "Value:", e.g. "a\nb" becomes
        // "\ta\n\tb". A null value throws here.
        sb.append("Value:\n\t" + t.getValue().replaceAll("\n", "\n\t") + "\n\n");

        return sb.toString();
    }

    /**
     * Generate an email notifying the specified user of the creation of a new
     * ticket.
     *
     * @param t
     * @param m
     * @param from
     *
     * @return SimpleMailMessage
     */
    public static SimpleMailMessage generateNewTicketEmail(final Ticket t,
            final Member m, final String from) {
        SimpleMailMessage msg = new SimpleMailMessage();

        msg.setTo(m.getEmail());
        msg.setFrom(from);
        // Subjects share the "[Ticket <id>] <change> -- <event>" shape across every notice from
        // this class.
        msg.setSubject("[Ticket " + t.getId() + "] New -- " + t.getEvent());

        // create body of email
        msg.setText(getEmailText(t,
                "New RSPWeb ticket " + t.getId() + " has been created:\n\n"));

        return msg;
    }

    /**
     * Generate an email notifying the specified user of the creation of a new
     * ticket comment.
     *
     * @param t
     * @param c
     * @param m
     * @param from
     *
     * @return SimpleMailMessage
     */
    public static SimpleMailMessage generateNewCommentEmail(final Ticket t,
            final TicketComment c, final Member m, final String from) {
        SimpleMailMessage msg = new SimpleMailMessage();

        msg.setTo(m.getEmail());
        msg.setFrom(from);
        msg.setSubject("[Ticket " + t.getId() + "] New Comment -- " + t.getEvent());

        // create body of email
        StringBuffer subject = new StringBuffer(
                "A new comment has been added to ticket " + t.getId() + " by " +
                c.getUser() + ":\n");
        // The comment text goes above the ticket summary, separated by a blank line.
        subject.append(c.getComment() + "\n\n");
        msg.setText(getEmailText(t, subject.toString()));

        return msg;
    }

    /**
     * Generate an email notifying the specified user that a ticket has been deleted.
     *
     * @param t
     * @param m
     * @param by
     * @param from
     *
     * @return SimpleMailMessage
     */
    public static SimpleMailMessage generateDeletedTicketEmail(final Ticket t,
            final Member m, final Member by, final String from) {
        SimpleMailMessage msg = new SimpleMailMessage();

        msg.setTo(m.getEmail());
        msg.setFrom(from);
        msg.setSubject("[Ticket " + t.getId() + "] Deleted -- " + t.getEvent());

        // create body of email
        msg.setText(getEmailText(t,
                "RSPWeb ticket " + t.getId() + " has been deleted by " +
                by.getUsername() + ":\n\n"));

        return msg;
    }

    /**
     * Generate an email notifying the specified user that a ticket's severity has
     * been modified.
     *
     * @param t
     * @param m
     * @param by
     * @param from
     *
     * @return SimpleMailMessage
     */
    public static SimpleMailMessage generateSeverityChangeEmail(final Ticket t,
            final Member m, final Member by, final String from) {
        SimpleMailMessage msg = new SimpleMailMessage();

        msg.setTo(m.getEmail());
        msg.setFrom(from);
        msg.setSubject("[Ticket " + t.getId() + "] Severity Change -- " + t.getEvent());

        // create body of email
        msg.setText(getEmailText(t,
                "RSPWeb ticket " + t.getId() + " has had its severity changed by " +
                by.getUsername() + ":\n\n"));

        return msg;
    }

    /**
     * Generate an email notifying the specified user that a ticket has been assigned
     * to someone.
     *
     * @param t
     * @param m
     * @param by
     * @param from
     *
     * @return SimpleMailMessage
     */
    public static SimpleMailMessage generateAssignedChangeEmail(final Ticket t,
            final Member m, final Member by, final String from) {
        SimpleMailMessage msg = new SimpleMailMessage();

        msg.setTo(m.getEmail());
        msg.setFrom(from);
        msg.setSubject(
                "[Ticket " + t.getId() + "] Assigned User Change -- " + t.getEvent());

        // create body of email
        msg.setText(getEmailText(t,
                "RSPWeb ticket " + t.getId() + " has been assigned to " +
                t.getAssigned() + " by " + by.getUsername() + ":\n\n"));

        return msg;
    }

    /**
     * Generate an email notifying the specified user that a ticket has been opened
     * or closed.
     *
     * @param t
     * @param m
     * @param by
     * @param from
     *
     * @return SimpleMailMessage
     */
    public static SimpleMailMessage generateOpenChangeEmail(final Ticket t,
            final Member m, final Member by, final String from) {
        SimpleMailMessage msg = new SimpleMailMessage();

        msg.setTo(m.getEmail());
        msg.setFrom(from);
        // Subject and body both follow the ticket's current open flag, so it must be set to the
        // new state before this is called.
        msg.setSubject("[Ticket " + t.getId() + "] " +
        		(t.getOpen() ? "Opened -- " : "Closed -- ") + t.getEvent());
        
        msg.setText(getEmailText(t,
                "RSPWeb ticket " + t.getId() + " has been " +
                (t.getOpen() ? "re-opened" : "closed") + " by " +
                by.getUsername() + ":\n\n"));

        return msg;
    }
}
