/*
 * Covers account management, personal preferences and the whiteboard of the shared rspweb instance
 * by posting forms as different users, then checking both the returned pages and the database
 * rows. Accounts are created through addAccount using an admin session, and each test signs up its
 * own logins, since the instance and its database are shared with other test classes. count runs a
 * one-parameter counting query on a fresh connection closed by try-with-resources, and tickets
 * applies it to the ticket table.
 */
package com.bravefen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import BridaNo.RunningRspWeb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Preferences, accounts and the whiteboard, through the running program. */
public class AccountsTest {
    /**
     * Set once for the class from shared(); every test here works on the same running program.
     */
    private static RunningRspWeb web;

    @BeforeClass
    public static void start() throws Exception {
        web = RunningRspWeb.shared();
    }

    /** Adds an account as admin, with password "pw-" + login and the given can* boxes ticked; returns its id. */
    private static String addAccount(String login, String... can) throws Exception {
        // Ten fixed entries, five name/value pairs, plus one pair per box; addAccount("erin",
        // "canCreateUsers", "canReconfigure") builds 14 entries ending canCreateUsers, on,
        // canReconfigure, on.
        String[] params = new String[10 + 2 * can.length];
        // Id 0 marks the form as adding a new account.
        String[] fixed = {"id", "0", "login", login, "password", "pw-" + login, "email", "", "submit.add", "Add account"};
        System.arraycopy(fixed, 0, params, 0, 10);
        for (int i = 0; i < can.length; i++) {
            params[10 + 2 * i] = can[i];
            params[11 + 2 * i] = "on";
        }
        String page = web.login("admin", "rspweb").post("/config.html", params);
        assertTrue(page.contains("User account added"));
        // The new id is read from the loadUser link whose text is exactly the login; the '<' after
        // the login keeps "bob" from matching a longer name that starts with it.
        Matcher m = Pattern.compile("loadUser\\((\\d+)\\); return false;\">" + login + "<").matcher(page);
        assertTrue(login, m.find());
        return m.group(1);
    }

    private static int count(String sql, String arg) throws Exception {
        try (Connection c = RunningRspWeb.db(RunningRspWeb.DATABASE)) {
            PreparedStatement st = c.prepareStatement(sql);
            // The argument is always bound as a string, even for numeric ids; a count(*) query
            // always returns one row, so next() is not checked.
            st.setString(1, arg);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int tickets(String event) throws Exception {
        return count("select count(*) from ticket where threshold = ?", event);
    }

    @Test
    public void adminAddsGrantsAndDeletesAnAccount() throws Exception {
        String bobId = addAccount("bob");
        // An account added with no boxes ticked still gets one authority row.
        assertEquals(1, count("select count(*) from authority where member_id = ?", bobId));
        // the password is the one given on the form, not the login; no password, no account
        assertTrue(web.login("bob", "bob").url.startsWith("/login.html?login_error"));
        web.login("admin", "rspweb").post("/config.html", "id", "0", "login", "nopass", "submit.add", "Add account");
        assertEquals(0, count("select count(*) from member where login = ?", "nopass"));

        RunningRspWeb.Session bob = web.login("bob", "pw-bob");
        assertEquals("/main.html", bob.url);
        // Without the account-management right bob gets a refusal, and his ticket is not created
        // until canCreateTickets is granted.
        assertTrue(bob.get("/config.html").contains("Only members allowed to manage accounts"));
        bob.post("/createTicket.html", "host", "web01", "event", "bob's ticket", "severity", "1");
        assertEquals(0, tickets("bob's ticket"));

        RunningRspWeb.Session admin = web.login("admin", "rspweb");
        admin.post("/config.html", "id", bobId, "email", "bob@localhost", "canCreateTickets", "on",
            "submit.modify", "Save");
        // The account form must show the new email and the ticked canCreateTickets box.
        String form = admin.get("/getUser.html?id=" + bobId);
        assertTrue(form.contains("<b>bob</b>") && form.contains("value=\"bob@localhost\""));
        assertTrue(form.contains("name=\"canCreateTickets\" checked"));
        bob.post("/createTicket.html", "host", "web01", "event", "bob's ticket", "severity", "1");
        assertEquals(1, tickets("bob's ticket"));

        String page = admin.post("/config.html", "id", bobId, "submit.delete", "Delete");
        // Deleting removes the member, its authority rows and the ability to sign in.
        assertTrue(page.contains("User account deleted") && !page.contains(">bob<"));
        assertEquals(0, count("select count(*) from authority where member_id = ?", bobId));
        assertTrue(web.login("bob", "pw-bob").url.startsWith("/login.html?login_error"));
    }

    @Test
    public void ownPreferencesStayAfterSigningInAgain() throws Exception {
        addAccount("carol");
        RunningRspWeb.Session carol = web.login("carol", "pw-carol");
        // The refresh interval is kept per account and, after signing in again, appears in the
        // main page's script.
        assertTrue(carol.post("/config.html", "autoRefreshValue", "15", "submit.modifyInterval", "Save")
            .contains("New interval saved"));
        // Each ticked box is posted with its value plus a field named with a leading underscore.
        carol.post("/config.html", "email", "carol@localhost",
            "onlyEmailOthersChanges", "true", "_onlyEmailOthersChanges", "",
            "otherTicketsEmailOnState", "true", "_otherTicketsEmailOnState", "",
            "submit.modifyTicketSettings", "Save");

        carol = web.login("carol", "pw-carol");
        assertTrue(carol.get("/main.html").contains("var refreshSeconds = 15;"));
        String page = carol.get("/config.html");
        assertTrue(page.contains("value=\"carol@localhost\""));
        assertTrue(page.contains("name=\"onlyEmailOthersChanges\" value=\"true\" checked"));
        assertTrue(page.contains("name=\"otherTicketsEmailOnState\" value=\"true\" checked"));
        // A box that was never posted stays unchecked.
        assertFalse(page.contains("name=\"otherTicketsEmailOnComments\" value=\"true\" checked"));

        // an unticked box sends only its marker and is cleared
        page = carol.post("/config.html", "email", "carol@localhost", "_onlyEmailOthersChanges", "",
            "otherTicketsEmailOnState", "true", "_otherTicketsEmailOnState", "",
            "submit.modifyTicketSettings", "Save");
        assertTrue(page.contains("Ticket settings saved"));
        assertFalse(page.contains("name=\"onlyEmailOthersChanges\" value=\"true\" checked"));
        assertTrue(page.contains("name=\"otherTicketsEmailOnState\" value=\"true\" checked"));
    }

    @Test
    public void onlyCreateUsersChangesOtherAccounts() throws Exception {
        String daveId = addAccount("dave");
        String adminId = "1";
        RunningRspWeb.Session dave = web.login("dave", "pw-dave");
        // Dave has no account right, so his add, modify, interval change and delete against the
        // account with id 1 must all leave it unchanged, as the counts below check: email
        // root@localhost, interval 60, seven authority rows.
        dave.post("/config.html", "id", "0", "login", "eve", "submit.add", "Add account");
        dave.post("/config.html", "id", adminId, "email", "dave@localhost", "canReconfigure", "on",
            "submit.modify", "Save");
        dave.post("/config.html", "id", adminId, "autoRefreshValue", "5", "submit.modifyInterval", "Save");
        dave.post("/config.html", "id", adminId, "submit.delete", "Delete");
        assertEquals(0, count("select count(*) from member where login = ?", "eve"));
        assertEquals(1, count("select count(*) from member where email = 'root@localhost' and "
            + "autoRefreshInterval = 60 and id = ?", adminId));
        assertEquals(7, count("select count(*) from authority where member_id = ?", adminId));
        // his own account: settings yes, authorities no
        dave.post("/config.html", "id", daveId, "email", "dave@localhost", "canCreateUsers", "on",
            "submit.modify", "Save");
        // On his own account the email is saved, but the canCreateUsers tick is not applied,
        // leaving one authority row.
        assertEquals(1, count("select count(*) from member where email = 'dave@localhost' and id = ?", daveId));
        assertEquals(1, count("select count(*) from authority where member_id = ?", daveId));

        // a manager changing her own authorities keeps her session, with the new authorities
        String erinId = addAccount("erin", "canCreateUsers", "canReconfigure");
        RunningRspWeb.Session erin = web.login("erin", "pw-erin");
        erin.get("/remoteConfig.html?node=0");
        // With canReconfigure, opening a remote configuration is not refused.
        assertFalse(erin.status == 403);
        // Dropping canReconfigure from her own account takes effect within the same session: the
        // next remote configuration request gets 403, while main.html still opens without signing
        // in again.
        assertTrue(erin.post("/config.html", "id", erinId, "email", "", "canCreateUsers", "on",
            "submit.modify", "Save").contains("User account modified"));
        erin.get("/remoteConfig.html?node=0");
        assertEquals(403, erin.status);
        erin.get("/main.html");
        assertEquals("/main.html", erin.url);
    }

    @Test
    public void onlyWhiteboardEditorsSaveTheWhiteboard() throws Exception {
        RunningRspWeb.Session admin = web.login("admin", "rspweb");
        // Admin's main page carries the whiteboard edit form.
        assertTrue(admin.get("/main.html").contains("<form id=\"wbedit\""));
        // The text is stored as typed, as the row count shows, and shown HTML-escaped, with
        // non-ASCII characters unchanged.
        assertTrue(admin.post("/whiteboard.html", "text", "Backup <tonight> café – 5€")
            .contains("Backup &lt;tonight&gt; café – 5€"));
        assertEquals(1, count("select count(*) from whiteboard where text = ?", "Backup <tonight> café – 5€"));
        // A GET with a text parameter does not save; the page still shows the earlier text.
        assertTrue(admin.get("/whiteboard.html?text=lost").contains("Backup &lt;tonight&gt;"));

        String frankId = addAccount("frank");
        RunningRspWeb.Session frank = web.login("frank", "pw-frank");
        // Without canEditWhiteboard, frank's post returns the page with the old text instead of
        // his note.
        assertTrue(frank.post("/whiteboard.html", "text", "frank's note").contains("Backup &lt;tonight&gt;"));
        web.login("admin", "rspweb").post("/config.html", "id", frankId, "email", "",
            "canEditWhiteboard", "on", "submit.modify", "Save");
        // After the grant, the same session's post is saved, the apostrophe shown as &#039;, and
        // admin sees it too.
        assertTrue(frank.post("/whiteboard.html", "text", "frank's note").contains("frank&#039;s note"));
        assertTrue(admin.get("/whiteboard.html").contains("frank&#039;s note"));
    }
}
