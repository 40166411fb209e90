/*
 * Drives the three-page reports wizard of the shared running program, once for each history source
 * type the tests send: type 0 reads rows inserted into recent_history, type 1 a live RspAgent
 * reached as historyListener, and type 2 a MySQL database built by the test. report posts the
 * source page, then the host and module page, then the key and time page, and polls
 * graphStatus.html until the chart is done. assertRises fetches that image and checks that the
 * plotted line climbs. sourcePageErrors checks the messages for missing or malformed source fields
 * and for an unreachable port.
 */
package com.bravefen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import BridaNo.RunningRspWeb;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rspd.RspAgent;

/** The reports wizard over HTTP, from each of its three history sources. */
public class ReportsTest {
    /**
     * The database that mySQLReport drops and recreates on each run.
     */
    private static final String HISTORY_DB = RunningRspWeb.DATABASE + "_hist";

    /**
     * A new folder for each test, removed after it; historyListenerReport writes its agent config
     * there.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void recentHistoryReport() throws Exception {
        long now = System.currentTimeMillis();
        Connection c = RunningRspWeb.db(RunningRspWeb.DATABASE);
        PreparedStatement ps = c.prepareStatement("insert into recent_history (host, module, time, type, graphkey, data) values ('web01', 'disk', ?, 3, 'used', ?)");
        for (int i = 1; i <= 4; i++) {
            // Values rise as time advances: i=1 puts 10 at 40 minutes ago and i=4 puts 40 at 10
            // minutes ago, all within the last hour.
            ps.setTimestamp(1, new java.sql.Timestamp(now - (50 - 10 * i) * 60000L));
            ps.setFloat(2, 10 * i);
            ps.executeUpdate();
        }
        c.close();
        RunningRspWeb.Session s = RunningRspWeb.shared().login("admin", "rspweb");
        assertRises(s, report(s, "web01", "disk", "used", now - 3600000, now, "type", "0"));
        // The hour before holds none of the inserted rows, so this report must come back with the
        // no-data message.
        assertEquals("<p class=\"error\">No matching data found.</p>",
            report(s, "web01", "disk", "used", now - 7200000, now - 3600000, "type", "0"));
    }

    @Test
    public void historyListenerReport() throws Exception {
        File conf = dir.newFile("agent.conf");
        FileWriter w = new FileWriter(conf);
        // The value is the seconds since the test began, so it rises from run to run.
        w.write("poll = 1\nmodule up\n{\n  location = printf '0\\rup\\r0\\r0\\r1\\r5\\rsecs\\r%s\\r\\n' $(( $(date +%s) - "
            + System.currentTimeMillis() / 1000 + " ))\n}\n");
        w.close();
        // Started on port 0; the host name and the historyListener port used below both come from
        // agent.getPort().
        RspAgent agent = new RspAgent(0, conf.getPath());
        agent.start();
        try {
            // Leaves time for several polls (poll = 1) before the report is requested.
            Thread.sleep(3500);
            long now = System.currentTimeMillis();
            RunningRspWeb.Session s = RunningRspWeb.shared().login("admin", "rspweb");
            // The host is the local host name joined to the agent's port, and the historyListener
            // is that same port on 127.0.0.1.
            assertRises(s, report(s, InetAddress.getLocalHost().getHostName() + ":" + agent.getPort(), "up", "secs",
                now - 3600000, now + 120000, "type", "1", "hlAddress", "127.0.0.1", "hlPort", "" + agent.getPort()));
        }
        finally {
            // Stopped in finally, so a failed assert leaves no agent running.
            agent.stop();
        }
    }

    @Test
    public void mySQLReport() throws Exception {
        // An empty database name gives a connection that can drop and create HISTORY_DB.
        Connection c = RunningRspWeb.db("");
        Statement st = c.createStatement();
        // Dropping first removes rows from earlier runs.
        st.execute("drop database if exists " + HISTORY_DB);
        st.execute("create database " + HISTORY_DB);
        st.execute("create table " + HISTORY_DB + ".rsp_graph_history (host varchar(255) not null, module varchar(255) not null, "
            + "graphkey varchar(255) not null, time bigint not null, graphdata varchar(255), type int)");
        // The table stores epoch seconds while report takes milliseconds, hence now * 1000 in the
        // calls below.
        long now = System.currentTimeMillis() / 1000;
        PreparedStatement ps = c.prepareStatement("insert into " + HISTORY_DB + ".rsp_graph_history values ('db01', 'mem', ?, ?, ?, 4)");
        // Four rising values of free; two of swap three seconds apart (a span under 7 seconds).
        Object[][] rows = {{"free", now - 500, "100"}, {"free", now - 400, "200"}, {"free", now - 300, "300"},
            {"free", now - 200, "400"}, {"swap", now - 100, "1"}, {"swap", now - 97, "2"}};
        for (Object[] row : rows) {
            for (int i = 0; i < row.length; i++)
                ps.setObject(i + 1, row[i]);
            ps.executeUpdate();
        }
        c.close();
        String[] source = {"type", "2", "mysqlAddress", "127.0.0.1", "mysqlPort", "3306", "mysqlDatabase", HISTORY_DB, "mysqlUser", "root"};
        RunningRspWeb.Session s = RunningRspWeb.shared().login("admin", "rspweb");
        // Both keys must draw rising charts; swap also covers a span under 7 seconds.
        assertRises(s, report(s, "db01", "mem", "free", now * 1000 - 3600000, now * 1000 + 120000, source));
        assertRises(s, report(s, "db01", "mem", "swap", now * 1000 - 3600000, now * 1000 + 120000, source));
        // Each parse has closed its connection to the history database.
        c = RunningRspWeb.db("");
        ps = c.prepareStatement("select count(*) from information_schema.processlist where db = ?");
        ps.setString(1, HISTORY_DB);
        ResultSet open = ps.executeQuery();
        open.next();
        // Zero server sessions may still have HISTORY_DB as their current database.
        assertEquals(0, open.getInt(1));
        c.close();
    }

    @Test
    public void sourcePageErrors() throws Exception {
        RunningRspWeb.Session s = RunningRspWeb.shared().login("admin", "rspweb");
        // The connection errors below are asserted for this port, which the test expects nothing
        // to be listening on.
        int closed = RunningRspWeb.freePort();
        // Missing fields are reported before any connection is tried, so no connection error may
        // appear.
        String page = sourcePage(s, "type", "1", "hlAddress", "", "hlPort", "3497");
        assertTrue(page, page.contains("HistoryListener Address Needed.") && !page.contains("Error while connecting"));
        page = sourcePage(s, "type", "2", "mysqlAddress", "", "mysqlDatabase", "");
        assertTrue(page, page.contains("MySQL Address Needed.") && page.contains("MySQL Database Needed.") && !page.contains("Error while connecting"));
        // A non-numeric port is rejected in the same way.
        page = sourcePage(s, "type", "2", "mysqlAddress", "127.0.0.1", "mysqlPort", "x", "mysqlDatabase", "rsp");
        assertTrue(page, page.contains("A port is a number.") && !page.contains("Error while connecting"));
        page = sourcePage(s, "type", "1", "hlAddress", "127.0.0.1", "hlPort", "" + closed);
        assertTrue(page, page.contains("Error while connecting to historyListener (127.0.0.1:" + closed + ")"));
        page = sourcePage(s, "type", "2", "mysqlAddress", "127.0.0.1", "mysqlPort", "" + closed, "mysqlDatabase", "rsp");
        assertTrue(page, page.contains("Error while connecting to MySQL (127.0.0.1:" + closed + ")"));
        // After a connection error the wizard stays on its source page.
        assertTrue(page, page.contains("<h2>Reports: source</h2>"));
    }

    /** Opens the wizard and posts its first page with the given source fields. */
    private static String sourcePage(RunningRspWeb.Session s, String... source) throws Exception {
        // The GET opens the wizard; _page=0 with _target1 then submits page 0 and asks for page 1.
        s.get("/reports.html");
        List<String> p = new ArrayList<String>(Arrays.asList("_page", "0", "_target1", "Next"));
        p.addAll(Arrays.asList(source));
        return s.post("/reports.html", p.toArray(new String[0]));
    }

    /** Goes through the three pages, then returns what graphStatus.html gives once the report is done. */
    private static String report(RunningRspWeb.Session s, String host, String module, String key, long from, long to,
            String... source) throws Exception {
        String page = sourcePage(s, source);
        // Each step checks that the next page offers what will be chosen: the host after the
        // source page, the key after host and module.
        assertTrue(page, page.contains("<option value=\"" + host + "\""));
        page = s.post("/reports.html", "_page", "1", "host", host, "module", module, "_target2", "Next");
        assertTrue(page, page.contains("<option value=\"" + key + "\""));
        List<String> p = new ArrayList<String>(Arrays.asList("_page", "2", "key", key, "_finish", "Draw chart"));
        for (String when : new String[] {"Start", "End"}) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(when.equals("Start") ? from : to);
            // Times go in as twelve-hour fields, and Calendar.MONTH is zero-based and sent as is,
            // e.g. 13:05 in March gives Hour 1, Minute 5, AMPM 1, Month 2.
            int[] fields = {c.get(Calendar.HOUR), c.get(Calendar.MINUTE), c.get(Calendar.AM_PM), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR)};
            String[] names = {"Hour", "Minute", "AMPM", "Month", "Date", "Year"};
            for (int i = 0; i < names.length; i++)
                p.addAll(Arrays.asList("time" + when + names[i], "" + fields[i]));
        }
        page = s.post("/reports.html", p.toArray(new String[0]));
        // The new report's id is taken from its graphStatus link.
        String id = page.replaceAll("(?s).*graphStatus\\.html\\?id=(\\d+).*", "$1");
        // Up to 100 polls 200 ms apart (about 20 s) while the status reads continuing; the first
        // other answer is returned.
        for (int i = 0; i < 100; i++) {
            String status = s.get("/graphStatus.html?id=" + id).trim();
            if (!status.equals("continuing"))
                return status;
            Thread.sleep(200);
        }
        fail("report " + id + " not done");
        return null;
    }

    /** The status shows the chart, served from rspweb/reports, and its line ends higher than it starts. */
    private static void assertRises(RunningRspWeb.Session s, String status) throws Exception {
        // The status must be exactly one img tag for a numbered jpg under /reports.
        assertTrue(status, status.matches("<img src=\"/reports/\\d+\\.jpg\" alt=\"chart\">"));
        String src = status.replaceAll(".*src=\"([^\"]*)\".*", "$1");
        // The image must be served with status 200, and is then read from the program's own rspweb
        // folder.
        s.get(src);
        assertEquals(200, s.status);
        BufferedImage chart = ImageIO.read(new File(RunningRspWeb.shared().dir, "rspweb" + src));
        List<Integer> heights = new ArrayList<Integer>();
        // For each column, scans from the bottom up for the first bluish pixel (blue above 150,
        // red below 80) and records its height above the bottom; columns without one add nothing.
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = chart.getHeight() - 1; y >= 0; y--) {
                int rgb = chart.getRGB(x, y);
                if ((rgb & 0xff) > 150 && (rgb >> 16 & 0xff) < 80) {
                    heights.add(chart.getHeight() - y);
                    break;
                }
            }
        }
        assertFalse(heights.isEmpty());
        // The last height must exceed the first by more than 20 pixels, e.g. heights [12, 30, 45]
        // pass since 45 > 32.
        assertTrue(heights.toString(), heights.get(heights.size() - 1) > heights.get(0) + 20);
    }
}
