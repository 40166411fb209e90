/*
 * Exercises the monitoring pages of the shared running program against two local RspAgent
 * processes. start writes both agent configs into dir and starts them: agent1's cpu module cats a
 * record file that cpu() rewrites, and agent2's disk module prints a fixed line. It then logs in
 * and waits until both hosts appear. All tests share that session and those agents. Results reach
 * the pages only on later polls, so await retries a page for up to 30 seconds. Tests that change
 * shared state put it back: the stopped agent2 is restarted from its saved config, and the cpu
 * record is reset to a 20% load.
 */
package com.bravefen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import BridaNo.RunningRspWeb;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import rspd.RspAgent;

/** The monitoring pages through the running program, with two stand-in agents. */
public class MonitoringTest {
    private static RunningRspWeb web;
    private static RunningRspWeb.Session s;
    /**
     * Holds the agent configs and the cpu record; start deletes the files in it first, so a record
     * left from an earlier run is never read.
     */
    private static File dir = new File("target/monitoring-agents");
    private static RspAgent agent1, agent2;

    /**
     * The module's location is the shell command the agent runs, e.g. config("cpu", "cat
     * /x/cpu.rec") ends with a "module cpu" block whose location is "cat /x/cpu.rec"; the cpuhigh
     * threshold matches the text "cpu high".
     */
    private static String config(String module, String location) {
        return "poll = 1\ncollectHardware = 1\n"
            + "thresholds\n{\n  name = cpuhigh\n  cpuhigh.threshold = cpu high\n}\n"
            + "module " + module + "\n{\n  location = " + location + "\n}\n";
    }

    /**
     * The config file is kept after start, so stoppedAgentTurnsRedAndItsLogPageErrs can restart
     * agent2 from the same text; the caller must stop the returned agent.
     */
    private static RspAgent agent(int port, String name, String config) throws Exception {
        File conf = new File(dir, name);
        Files.write(conf.toPath(), config.getBytes("UTF-8"));
        RspAgent a = new RspAgent(port, conf.getPath());
        a.start();
        return a;
    }

    /** What the cpu module of web01 reports: its load and whether "cpu high" is crossed. */
    private static void cpu(int load, boolean high) throws Exception {
        // The record is written to a temporary file and renamed with ATOMIC_MOVE, so agent1's cat
        // sees either the old record or the whole new one, never a partly written file.
        Path tmp = new File(dir, "cpu.tmp").toPath();
        // The load goes both into the text "load N%" that the list pages show and into the last
        // field; the flag field is 1 only when high is true, e.g. cpu(90, true) writes "0\rload
        // 90%\r1\r0\r1\r5\rload\r90\r\n".
        Files.write(tmp, ("0\rload " + load + "%\r" + (high ? 1 : 0) + "\r0\r1\r5\rload\r" + load + "\r\n").getBytes("UTF-8"));
        Files.move(tmp, new File(dir, "cpu.rec").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Gets the page until it holds the text (the agents are polled every 2 seconds). */
    private static String await(String path, String text) throws Exception {
        String page = "";
        // Retries every 500 ms until 30 s have passed; page keeps the last response so the failure
        // message shows what was actually served.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            page = s.get(path);
            if (page.contains(text))
                return page;
        }
        throw new AssertionError(path + " never showed " + text + ":\n" + page);
    }

    /** Answers the log request with an unknown SSL status; what is read after it (-1: closed). */
    private static int logRequestEnd(ServerSocket fake) throws IOException {
        // Any connection whose first line is not RSPLS0000 is closed unanswered and the next one
        // is accepted, so only the log request gets the reply.
        while (true) {
            try (Socket c = fake.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                if (!"RSPLS0000".equals(in.readLine()))
                    continue;
                c.getOutputStream().write("0\nSSLXX\n".getBytes("UTF-8"));
                // The 5 s read timeout keeps this from hanging: if rspweb left the socket open,
                // read throws, end.get() fails and so does the test.
                c.setSoTimeout(5000);
                // Returns -1 when rspweb closed its side after the reply, otherwise the first byte
                // it sent.
                return in.read();
            }
        }
    }

    /**
     * Counts cpu-threshold tickets for web01 straight from the database; callers compare counts
     * before and after, so tickets left by earlier runs do not matter.
     */
    private static int tickets() throws Exception {
        try (Connection c = RunningRspWeb.db(RunningRspWeb.DATABASE)) {
            ResultSet rs = c.createStatement().executeQuery(
                "select count(*) from ticket where host = 'web01' and threshold = 'cpu: cpu high'");
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Order matters: the cpu record must exist before agent1 starts, because its module cats that
     * file, and both agents run before the login. The two awaits return only once the disk line is
     * listed and both machines are tracked.
     */
    @BeforeClass
    public static void start() throws Exception {
        web = RunningRspWeb.shared();
        if (dir.exists()) {
            for (File f : dir.listFiles())
                f.delete();
        }
        dir.mkdirs();
        // A 20% load with no crossing, the same record that
        // crossedThresholdRaisesOneTicketPerCrossing restores at its end.
        cpu(20, false);
        agent1 = agent(web.agentPort1, "agent1.conf", config("cpu", "cat " + new File(dir, "cpu.rec").getAbsolutePath()));
        // The doubled backslashes reach the config as \r and \n escapes, which printf turns into
        // carriage returns and a newline.
        agent2 = agent(web.agentPort2, "agent2.conf", config("disk", "printf '0\\rdisk ok\\r0\\r0\\r1\\r3\\rused\\r1024\\r\\n'"));
        s = web.login("admin", "rspweb");
        await("/getRspContent.html?mode=All&visualMode=List", "disk ok");
        await("/hardwareContent.html?action=getHardwareHosts", "Tracking 2 machines");
    }

    @AfterClass
    public static void stop() {
        // Only the agents are stopped; the shared program and the files in dir stay.
        agent1.stop();
        agent2.stop();
    }

    @Test
    public void dashboardShowsTheAgentsInEveryView() throws Exception {
        assertTrue(s.get("/main.html").contains("<option value=\"Local\""));
        // await rather than get, because "load " shows only once agent1's cpu result has reached
        // the page; the links then tie the cpu module to server 2 and the log and config pages to
        // node 3.
        String list = await("/getRspContent.html?mode=Local&visualMode=List", "load ");
        for (String link : new String[] {"/host.html?value=web01", "/module.html?server=2&module=cpu",
                "/log.html?server=3", "/remoteConfig.html?node=3", "disk ok"})
            assertTrue(link, list.contains(link));
        assertTrue(s.get("/getRspContent.html?mode=All&visualMode=Grid").contains("web02"));
        assertTrue(s.get("/getRspContent.html?mode=All&visualMode=At-A-Glance").contains("green-check.jpg"));
        // An empty state parameter opens no fold instead of failing.
        String glance = s.get("/getRspContent.html?mode=All&visualMode=At-A-Glance&state=");
        assertTrue(glance, glance.contains("green-check.jpg") && !glance.contains("display:''"));
    }

    @Test
    public void stoppedAgentTurnsRedAndItsLogPageErrs() throws Exception {
        // useSSL is on: the agent answers SSLNO and the log goes on in plain text, not "Invalid handshake".
        assertTrue(s.get("/log.html?server=3").contains("Module disk ran: disk ok"));
        // Frees agentPort2 for the ServerSocket below; the finally block restarts agent2 from the
        // agent2.conf written in start, so later tests still find two machines even when an
        // assertion fails.
        agent2.stop();
        try {
            // Waits until web02's entry in the list is drawn red.
            await("/getRspContent.html?mode=All&visualMode=List", "color=\"red\">&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"/host.html?value=web02\"");
            assertTrue(s.get("/getRspContent.html?mode=All&visualMode=At-A-Glance").contains("redx.jpg"));
            assertTrue(s.get("/log.html?server=3").contains("Unable to connect to server."));
            // An agent answering the log request with an unknown SSL status: the page errs and
            // rspweb closes the connection.
            try (ServerSocket fake = new ServerSocket(web.agentPort2, 50, InetAddress.getLoopbackAddress())) {
                FutureTask<Integer> end = new FutureTask<Integer>(() -> logRequestEnd(fake));
                new Thread(end).start();
                assertTrue(s.get("/log.html?server=3").contains("Invalid handshake"));
                assertEquals(-1, (int)end.get());
            }
        } finally {
            agent2 = agent(web.agentPort2, "agent2.conf", new String(Files.readAllBytes(new File(dir, "agent2.conf").toPath()), "UTF-8"));
        }
        // Waits until the restarted agent is tracked again before the next test runs.
        await("/hardwareContent.html?action=getHardwareHosts", "Tracking 2 machines");
    }

    @Test
    public void hostPageShowsTheAgentAndTakesComments() throws Exception {
        String page = s.get("/host.html?value=web01");
        for (String text : new String[] {"127.0.0.1", Integer.toString(web.agentPort1), "Processor count"})
            assertTrue(text, page.contains(text));
        // The trial date must be a word, a day number, a comma and a four-digit year beginning
        // with 20.
        assertTrue(page.matches("(?s).*Trial expires:</td><td>\\s*\\w+ \\d+, 20\\d\\d.*"));
        assertTrue(s.get("/getRspContent.html?mode=node&value=web01").contains("module=cpu"));

        // The whole-page pattern extracts the serverID value; if the field were absent, the whole
        // page would be returned unchanged and the posts below would not name a real server.
        String id = page.replaceAll("(?s).*name=\"serverID\" value=\"(\\d+)\".*", "$1");
        // The comment holds angle brackets, so the asserts check that the post redirects back to
        // the host page and that the text is shown escaped.
        page = s.post("/handleServerComments.html", "mode", "addComment", "serverID", id, "comment", "new <disk>");
        assertEquals("/host.html?value=web01", s.url);
        assertTrue(page.contains("new &lt;disk&gt;"));
        String commentId = page.replaceAll("(?s).*name=\"commentID\" value=\"(\\d+)\".*", "$1");
        // only its writer deletes a comment, and only from its own server
        String web02 = s.get("/host.html?value=web02").replaceAll("(?s).*name=\"serverID\" value=\"(\\d+)\".*", "$1");
        // Posted with web02's serverID, so this delete must leave the web01 comment in place.
        s.post("/handleServerComments.html", "mode", "deleteComment", "serverID", web02, "commentID", commentId);
        try (Connection c = RunningRspWeb.db(RunningRspWeb.DATABASE)) {
            // Inserts a second member with ROLE_ADMIN and CREATE_TICKET_COMMENTS who is not the
            // comment's writer.
            for (String sql : new String[] {"INSERT INTO member (login, password) VALUES (?, 'pw')",
                    "INSERT INTO authority (authority, member_id) SELECT 'ROLE_ADMIN', id FROM member WHERE login = ?",
                    "INSERT INTO authority (authority, member_id) SELECT 'CREATE_TICKET_COMMENTS', id FROM member WHERE login = ?"}) {
                PreparedStatement st = c.prepareStatement(sql);
                st.setString(1, "mona");
                st.executeUpdate();
            }
        }
        RunningRspWeb.Session mona = web.login("mona", "pw");
        // That member is shown no commentID field, and the delete it posts anyway leaves the
        // comment in place.
        assertFalse(mona.get("/host.html?value=web01").contains("name=\"commentID\""));
        mona.post("/handleServerComments.html", "mode", "deleteComment", "serverID", id, "commentID", commentId);
        assertTrue(s.get("/host.html?value=web01").contains("new &lt;disk&gt;"));
        // Only the writer's delete, with the comment's own serverID, removes it.
        page = s.post("/handleServerComments.html", "mode", "deleteComment", "serverID", id, "commentID", commentId);
        assertFalse(page.contains("new &lt;disk&gt;"));
    }

    @Test
    public void modulePageDrawsItsCharts() throws Exception {
        // The chosen spans of both charts: a 360-minute second chart is not replaced by the 15-minute
        // one, also when the old-style parameter (key=0) asks for a default second chart.
        String page = await("/module.html?server=2&module=cpu&t60=load&u360=load&load=0", "name=\"s\" value=\"load\"");
        assertTrue(page.contains("key=load&amp;time=60"));
        assertTrue(page.contains("key=load&amp;time=360"));
        // Drawing the chart writes 2-cpu-load-360.jpg under the program's rspweb/reports, which is
        // read back to check its 490-pixel width.
        assertTrue(s.get("/getModuleGraph.html?server=2&module=cpu&key=load&time=360").contains("/reports/2-cpu-load-360.jpg"));
        BufferedImage chart = ImageIO.read(new File(web.dir, "rspweb/reports/2-cpu-load-360.jpg"));
        assertEquals(490, chart.getWidth());
        // An unknown module gives the could-not-be-drawn message.
        assertTrue(s.get("/getModuleGraph.html?server=2&module=nosuch&key=load&time=15").contains("could not be drawn"));
    }

    @Test
    public void crossedThresholdRaisesOneTicketPerCrossing() throws Exception {
        // Counts are relative to this one, so tickets from earlier runs or other tests do not
        // matter.
        int before = tickets();
        cpu(90, true);
        await("/module.html?server=2&module=cpu", "crossed");
        // Five more seconds of polls while the load stays high must still add only one ticket:
        // staying above the threshold is a single crossing.
        Thread.sleep(5000);
        assertEquals(before + 1, tickets());
        assertTrue(s.get("/getTicketContent.html?host=web01").contains("cpu: cpu high"));
        // Falling to 30% and waiting until the page shows it ends the crossing, so the rise to 95%
        // is a second crossing and adds a second ticket.
        cpu(30, false);
        await("/getRspContent.html?mode=All&visualMode=List", "load 30%");
        cpu(95, true);
        await("/getRspContent.html?mode=All&visualMode=List", "load 95%");
        Thread.sleep(3000);
        assertEquals(before + 2, tickets());
        // Restores the 20% record from start for the tests that run after this one.
        cpu(20, false);
    }

    @Test
    public void hardwareSearchByKeyAndValue() throws Exception {
        assertTrue(s.get("/hardware.html").contains("<option value=\"Processor count\">"));
        // state=Memory%3Anull decodes to Memory:null.
        assertTrue(s.get("/hardwareContent.html?action=getCriteria&state=Memory%3Anull").contains("id=\"keyList1\""));
        // The state encodes "Host name:null\nOperating system:", and each request appends a value
        // for the second key; os.name of this JVM matches both agents, which run on this same
        // machine.
        String table = "/hardwareContent.html?sortByCol=Name&state=" + URLEncoder.encode("Host name:null\nOperating system:", "UTF-8");
        String page = s.get(table + System.getProperty("os.name") + "&asc=1");
        // asc=1 must list web01 before web02, and asc=0 the reverse.
        assertTrue(page, page.indexOf("value=web01") > 0 && page.indexOf("value=web01") < page.indexOf("value=web02"));
        page = s.get(table + System.getProperty("os.name") + "&asc=0");
        assertTrue(page, page.indexOf("value=web02") > 0 && page.indexOf("value=web02") < page.indexOf("value=web01"));
        assertTrue(s.get(table + "none").contains("No results found"));
        // A value holding a colon is searched whole.
        assertTrue(s.get(table + System.getProperty("os.name") + "%3A+none").contains("No results found"));
    }
}
