package com.bravefen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import BridaNo.RunningRspWeb;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The ticket pages through the running program; each test keeps to hosts of its own. */
public class TicketsTest {
    private static RunningRspWeb web;

    @BeforeClass
    public static void start() throws Exception {
        web = RunningRspWeb.shared();
    }

    private static Connection db() throws Exception {
        return RunningRspWeb.db(RunningRspWeb.DATABASE);
    }

    /**
     * Binds params in order with setObject and runs one update on a new connection, which
     * try-with-resources closes.
     */
    private static void update(String query, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            st.executeUpdate();
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when no row matches; tests
     * use null to check that a row is gone or was never made.
     */
    private static String value(String query, Object... params) throws Exception {
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++)
                st.setObject(i + 1, params[i]);
            ResultSet rs = st.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Inserts a ticket as RSPBackend or the form would store it; its id. */
    private static String ticket(String host, String event, int severity, String assigned,
            boolean open, int hoursAgo) throws Exception {
        // time is relative to the database clock, so date order follows hoursAgo (a larger
        // hoursAgo is older); the value is always 'v', and the generated key is returned as the
        // ticket id.
        try (Connection c = db(); PreparedStatement st = c.prepareStatement(
                "INSERT INTO ticket (time, host, threshold, value, assigned, severity, open)"
                + " VALUES (NOW() - INTERVAL ? HOUR, ?, ?, 'v', ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            st.setInt(1, hoursAgo);
            st.setString(2, host);
            st.setString(3, event);
            st.setString(4, assigned);
            st.setInt(5, severity);
            st.setBoolean(6, open);
            st.executeUpdate();
            ResultSet rs = st.getGeneratedKeys();
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * The password equals the login, and ROLE_ADMIN is always granted; each flag is spliced into
     * the SQL as a column name and set to 1, so it must name an existing column.
     */
    private static void member(String login, String email, String... flags) throws Exception {
        update("INSERT INTO member (login, password, email) VALUES (?, ?, ?)", login, login, email);
        update("INSERT INTO authority (authority, member_id) SELECT 'ROLE_ADMIN', id FROM member WHERE login = ?", login);
        for (String f : flags)
            update("UPDATE member SET " + f + " = 1 WHERE login = ?", login);
    }

    /** The ticket ids a page links to, in order. */
    private static List<String> ids(String page) {
        List<String> ids = new ArrayList<String>();
        // Matches every showTicket link in page order, so the lists reflect the page's sort.
        Matcher m = Pattern.compile("showTicket\\.html\\?ticket=(\\d+)").matcher(page);
        while (m.find())
            ids.add(m.group(1));
        return ids;
    }

    private static List<String> list(String... ids) {
        return java.util.Arrays.asList(ids);
    }

    @Test
    public void createsTicketsShowingErrorsAndOnlyWithTheRight() throws Exception {
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        String page = s.get("/createTicket.html");
        assertTrue(page.contains(">web01</option>") && page.contains(">web02</option>"));
        assertTrue(page.contains("<option value=\"admin\""));

        // Blank host and a one-space event must keep the form open with both messages.
        page = s.post("/createTicket.html", "host", "", "event", " ", "value", "", "severity", "1", "assigned", "");
        assertEquals("/createTicket.html", s.url);
        assertTrue(page.contains("Choose the host of the ticket."));
        assertTrue(page.contains("Describe the event of the ticket."));

        s.post("/createTicket.html", "host", "web02", "event", "Created by hand", "value", "98% used",
            "severity", "2", "assigned", "admin");
        assertEquals("/tickets.html", s.url);
        // CONCAT_WS shows the stored row: owner is the creator logged in, and open + 0 turns the
        // flag into 1.
        assertEquals("web02 98% used admin admin 2 1", value("SELECT CONCAT_WS(' ', host, value, owner, assigned,"
            + " severity, open + 0) FROM ticket WHERE threshold = 'Created by hand'"));

        // This member holds only ROLE_ADMIN, and must not be able to create a ticket, delete one
        // or see an edit form.
        member("viewer", null);
        String id = ticket("web01", "Kept from viewer", 1, null, true, 0);
        RunningRspWeb.Session v = web.login("viewer", "viewer");
        v.post("/createTicket.html", "host", "web01", "event", "Created by viewer", "value", "", "severity", "1", "assigned", "");
        assertEquals(null, value("SELECT id FROM ticket WHERE threshold = 'Created by viewer'"));
        v.post("/handleTickets.html", "mode", "deleteTicket", "ticketID", id);
        assertEquals(id, value("SELECT id FROM ticket WHERE id = ?", id));
        assertFalse(v.get("/showTicket.html?ticket=" + id).contains("<form"));
    }

    @Test
    public void listsFiltersSortsAndPages() throws Exception {
        String low = ticket("lista", "low", 1, "zed", true, 3);
        String critical = ticket("lista", "critical", 3, "amy", false, 1);
        String high = ticket("lista", "high", 2, "admin", true, 2);
        String other = ticket("listb", "other host", 1, null, true, 0);
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        assertTrue(s.get("/tickets.html").contains("getTicketContent.html"));

        List<String> all = ids(s.get("/getTicketContent.html?show=all"));
        assertTrue(all.containsAll(list(low, critical, high)));
        String q = "/getTicketContent.html?host=lista";
        // Default order is severity descending (3, 2, 1); newest first gives the same order, since
        // critical is 1 hour old, high 2 and low 3.
        assertEquals(list(critical, high, low), ids(s.get(q)));
        assertEquals(list(low, high, critical), ids(s.get(q + "&sort=severity&asc=1")));
        assertEquals(list(critical, high, low), ids(s.get(q + "&sort=date")));
        assertEquals(list(low, high, critical), ids(s.get(q + "&sort=date&asc=1")));
        // Assigned names sort alphabetically, ascending or descending.
        assertEquals(list(high, critical, low), ids(s.get(q + "&sort=assigned&asc=1")));
        assertEquals(list(low, critical, high), ids(s.get(q + "&sort=assigned")));
        // host=list also finds lista and listb.
        assertEquals(list(high, critical, low, other), ids(s.get("/getTicketContent.html?host=list&sort=host&asc=1")));
        assertEquals(list(other, high, critical, low), ids(s.get("/getTicketContent.html?host=list&sort=host")));
        // assigned=1 keeps only high, the one assigned to the logged-in admin; open=1 drops the
        // closed critical ticket.
        assertEquals(list(high), ids(s.get(q + "&assigned=1")));
        assertEquals(list(high, low), ids(s.get(q + "&open=1")));

        // 30 tickets at 25 per page: page 1 holds 25 and says Page 1 of 2, page 2 holds the other
        // 5, and at 50 per page page 2 is empty.
        for (int i = 0; i < 30; i++)
            ticket("pagehost", "page " + i, 1, null, true, 0);
        String page = s.get("/getTicketContent.html?host=pagehost&show=25");
        assertEquals(25, ids(page).size());
        assertTrue(page.contains("Page 1 of 2"));
        assertEquals(5, ids(s.get("/getTicketContent.html?host=pagehost&show=25&page=2")).size());
        assertTrue(s.get("/getTicketContent.html?host=pagehost&show=50&page=2").contains("No tickets."));
        assertEquals(30, ids(s.get("/getTicketContent.html?host=pagehost&show=all")).size());
    }

    @Test
    public void showsUpdatesCommentsAndDeletesATicket() throws Exception {
        String id = ticket("web01", "cpu: cpu high", 0, null, true, 0);
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        String page = s.get("/showTicket.html?ticket=" + id + "&return=web01");
        // Severity 0 is shown as Low, and a null assignee as Nobody.
        assertTrue(page.contains("cpu: cpu high") && page.contains("Low") && page.contains("Nobody"));
        assertTrue(page.contains("Back to web01"));

        // The form sends words that are stored as numbers (critical as 3, closed as open 0), and
        // return sends the user back to web01's host page.
        s.post("/handleTickets.html", "mode", "updateTicket", "ticketID", id, "severity", "critical",
            "assigned", "admin", "status", "closed", "return", "web01");
        assertEquals("/host.html?value=web01", s.url);
        assertEquals("3 admin 0", value("SELECT CONCAT_WS(' ', severity, assigned, open + 0) FROM ticket WHERE id = ?", id));

        page = s.post("/handleTickets.html", "mode", "addComment", "ticketID", id, "login", "admin",
            "comment", "Rebooted web01", "return", "web01");
        // After a comment the user lands on showTicket with both the ticket and return parameters,
        // in either order.
        assertTrue(s.url, s.url.startsWith("/showTicket.html?") && s.url.contains("ticket=" + id) && s.url.contains("return=web01"));
        assertTrue(page.contains("Rebooted web01") && page.contains("Critical") && page.contains("Closed"));
        String comment = value("SELECT id FROM ticket_comment WHERE parent_id = ?", id);
        page = s.post("/handleTickets.html", "mode", "deleteComment", "ticketID", id, "commentID", comment);
        assertFalse(page.contains("Rebooted web01"));

        // Deleting a ticket that still has a comment must remove both, so both counts read 0.
        s.post("/handleTickets.html", "mode", "addComment", "ticketID", id, "login", "admin", "comment", "Again");
        s.post("/handleTickets.html", "mode", "deleteTicket", "ticketID", id);
        assertEquals("/tickets.html", s.url);
        assertEquals("0 0", value("SELECT CONCAT((SELECT COUNT(*) FROM ticket WHERE id = ?), ' ',"
            + " (SELECT COUNT(*) FROM ticket_comment WHERE parent_id = ?))", id, id));
    }

    /**
     * Starts from defaults for an open-ticket search of findhost's events at any time, up to 100
     * results and any severity, and overwrites each named field, e.g. search(s, "status",
     * "closed") changes only status; names not among the defaults are ignored.
     */
    private static String search(RunningRspWeb.Session s, String... fields) throws Exception {
        String[] params = {"mode", "searchTickets", "from", "tickets", "type", "events", "status", "open",
            "contain", "", "server", "findhost", "time", "anytime", "results", "100res", "assigned", "", "severity", "any"};
        for (int i = 0; i < fields.length; i += 2)
            for (int j = 0; j < params.length; j += 2)
                if (params[j].equals(fields[i]))
                    params[j + 1] = fields[i + 1];
        return s.post("/handleTickets.html", params);
    }

    @Test
    public void searchesByWordsInEventsAndCommentsAndRejectsBadInput() throws Exception {
        String swap = ticket("findhost", "Swap exhausted", 2, "amy", true, 1);
        String ntp = ticket("findhost", "NTP drift", 1, null, true, 2);
        String closed = ticket("findhost", "Swap low", 1, null, false, 3);
        // 24 * 40 hours puts this ticket 40 days back, outside a month.
        String old = ticket("findhost", "Swap old", 1, null, true, 24 * 40);
        update("INSERT INTO ticket_comment (username, time, comment, parent_id) VALUES ('admin', NOW(), 'swap partition resized', ?)", ntp);
        RunningRspWeb.Session s = web.login("admin", "rspweb");

        // "swap" matches Swap in the events of the open tickets old and swap but not of the closed
        // one; ntp is found only through its comment.
        assertEquals(list(old, swap), ids(search(s, "contain", "swap")));
        assertEquals(list(ntp), ids(search(s, "contain", "resized", "type", "comments")));
        assertEquals(list(closed), ids(search(s, "contain", "swap", "status", "closed")));
        // time=month leaves out the 40-day-old ticket.
        assertEquals(list(swap), ids(search(s, "contain", "swap", "time", "month")));
        assertEquals(list(swap), ids(search(s, "severity", "high")));
        assertEquals(list(swap), ids(search(s, "assigned", "amy")));
        for (int i = 0; i < 11; i++)
            ticket("findmany", "many", 1, null, true, 0);
        // Eleven matching tickets, capped at 10 by results=10res.
        assertEquals(10, ids(search(s, "server", "findmany", "results", "10res")).size());

        // Each bad value must redirect to tickets.html with its own searchError code (a bad type
        // gives 1, a bad severity 7) and show an error.
        String[][] bad = {{"type", "x", "1"}, {"status", "x", "1"}, {"time", "x", "3"}, {"results", "x", "4"}, {"severity", "x", "7"}};
        for (String[] b : bad) {
            String page = search(s, b[0], b[1]);
            assertEquals("/tickets.html?searchError=" + b[2], s.url);
            assertTrue(b[0], page.contains("class=\"error\""));
        }
        // An empty from redirects to tickets.html with no error code.
        search(s, "from", "");
        assertEquals("/tickets.html", s.url);
    }

    @Test
    public void mailsTheMembersWhosePreferencesAskForIt() throws Exception {
        // Flags differ per member: the assignee wants mail on comments and state of its tickets,
        // one member on creation and severity of others' tickets, one on creation and comments but
        // has no email, and admin on creation and comments of tickets it creates.
        member("amy", "amy@localhost", "assignedTicketsEmailOnComments", "assignedTicketsEmailOnState");
        member("carl", "carl@localhost", "otherTicketsEmailOnCreation", "otherTicketsEmailOnSeverity");
        member("dora", null, "otherTicketsEmailOnCreation", "otherTicketsEmailOnComments");
        update("UPDATE member SET createdTicketsEmailOnCreation = 1, createdTicketsEmailOnComments = 1 WHERE login = 'admin'");
        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        mail.start();
        try {
            List<String> seen = new ArrayList<String>();
            RunningRspWeb.Session s = web.login("admin", "rspweb");
            s.post("/createTicket.html", "host", "web01", "event", "Mailed", "value", "a\nb", "severity", "1", "assigned", "amy");
            String id = value("SELECT id FROM ticket WHERE threshold = 'Mailed'");
            // Creation mails the member who asked for others' new tickets and admin as creator;
            // the assignee's flags do not cover creation, and the member without email gets
            // nothing.
            assertEquals("[carl@localhost [Ticket " + id + "] New -- Mailed, root@localhost [Ticket " + id + "] New -- Mailed]",
                received(mail, seen, 2));
            // Each line of the multi-line value is indented with a tab.
            assertTrue(mail.getReceivedMessages()[0].getContent().toString().replace("\r", "")
                .contains("Creator: admin\nAssigned To: amy\nValue:\n\ta\n\tb"));

            // With onlyEmailOthersChanges set, admin's own comment no longer mails admin, so only
            // the assignee gets it.
            update("UPDATE member SET onlyEmailOthersChanges = 1 WHERE login = 'admin'");
            s.post("/handleTickets.html", "mode", "addComment", "ticketID", id, "login", "admin", "comment", "Looking");
            assertEquals("[amy@localhost [Ticket " + id + "] New Comment -- Mailed]", received(mail, seen, 1));

            // Only severity changes here (status stays open), which mails just the member asking
            // for severity changes.
            s.post("/handleTickets.html", "mode", "updateTicket", "ticketID", id, "severity", "high", "assigned", "amy", "status", "open");
            assertEquals("[carl@localhost [Ticket " + id + "] Severity Change -- Mailed]", received(mail, seen, 1));

            s.post("/handleTickets.html", "mode", "deleteTicket", "ticketID", id);
            assertEquals("[amy@localhost [Ticket " + id + "] Deleted -- Mailed]", received(mail, seen, 1));
            assertEquals(null, value("SELECT id FROM ticket WHERE id = ?", id));
        }
        finally {
            // Stops SMTP, removes the added members and their authorities, and resets admin's
            // flags, so other tests and later runs send no extra mail.
            mail.stop();
            update("DELETE FROM authority WHERE member_id IN (SELECT id FROM member WHERE login IN ('amy', 'carl', 'dora'))");
            update("DELETE FROM member WHERE login IN ('amy', 'carl', 'dora')");
            update("UPDATE member SET createdTicketsEmailOnCreation = 0, createdTicketsEmailOnComments = 0,"
                + " onlyEmailOthersChanges = 0 WHERE login = 'admin'");
        }
    }

    /**
     * Waits for count messages more than seen holds (the mail thread sends every 3 s) and one
     * round more for any extra; the new ones as "to subject", sorted, which seen then holds too.
     */
    private static String received(GreenMail mail, List<String> seen, int count) throws Exception {
        // waitForIncomingEmail counts all messages received, so it waits for the earlier ones plus
        // count.
        assertTrue(mail.waitForIncomingEmail(15000, seen.size() + count));
        // Four seconds, more than one 3 s round, lets any unexpected message arrive so the count
        // check below catches it.
        Thread.sleep(4000);
        TreeSet<String> got = new TreeSet<String>();
        // Each message is keyed by its first recipient and subject; the TreeSet sorts them and
        // merges duplicates.
        for (MimeMessage m : mail.getReceivedMessages())
            got.add(m.getAllRecipients()[0] + " " + m.getSubject());
        got.removeAll(seen);
        seen.addAll(got);
        // The total must equal what seen now holds, so an extra message or a duplicate with the
        // same recipient and subject fails the test.
        assertEquals(seen.size(), mail.getReceivedMessages().length);
        return got.toString();
    }
}
