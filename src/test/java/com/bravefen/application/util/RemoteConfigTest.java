/*
 * Exercises remote configuration of agents through the shared rspweb instance. Before each test
 * two RspAgent instances start on the ports that instance assigns, each reading its own copy of
 * CONFIG from a temporary folder, and after each test they are stopped. Tests sign in, open a node
 * to get an id, post form changes under that id and then read the agents' files to see what was
 * written. The helpers wait out "One Moment" pages by polling up to 60 times at 500 ms, about 30
 * seconds.
 */
package com.bravefen.application.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import BridaNo.RunningRspWeb;

import com.bravefen.rsplib.RspServer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rspd.RspAgent;

/**
 * Remote configuration through the running program (RemoteConfigController, RemoteConfigThread)
 * against two stand-in agents, web01 and web02 of the group Local: node 1 is the group, node 2
 * web01.
 */
public class RemoteConfigTest {
    /**
     * Holds scalars, an array value, a thresholds block and two module blocks, one with a nested
     * config block; since each agent file starts as exactly this text, conf(1) equal to CONFIG
     * proves web02 was left untouched.
     */
    static final String CONFIG = "poll = 30\nallow = 127.0.0.1\n"
        + "thresholds\n{\n  name = cpuhigh\n  cpuhigh.threshold = cpu high\n}\n"
        + "module cpu\n{\n  location = true\n  config\n  {\n    limit = 80\n  }\n}\n"
        + "module disk\n{\n  location = true\n}\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private RunningRspWeb web;
    /**
     * Indexes line up: agents[i] listens on the i-th agent port and reads confs[i].
     */
    private RspAgent[] agents = new RspAgent[2];
    private File[] confs = new File[2];

    @Before
    public void startAgents() throws Exception {
        // One instance is reused across test classes, so status left by one test can be seen by
        // the next; hence the sleep in stopAgents.
        web = RunningRspWeb.shared();
        int[] ports = {web.agentPort1, web.agentPort2};
        for (int i = 0; i < 2; i++) {
            confs[i] = dir.newFile("agent" + i + ".conf");
            FileWriter w = new FileWriter(confs[i]);
            w.write(CONFIG);
            w.close();
            agents[i] = new RspAgent(ports[i], confs[i].getPath());
            agents[i].start();
        }
    }

    @After
    public void stopAgents() throws Exception {
        for (RspAgent a : agents) {
            // A slot stays null if startAgents failed before reaching it.
            if (a != null)
                a.stop();
        }
        // Let rspweb see them gone before other tests of the shared instance look at the status.
        Thread.sleep(5000);
    }

    /** Opens a node's remote configuration and waits out the "One moment" page; returns the id. */
    private static String open(RunningRspWeb.Session s, int node) throws Exception {
        // The node request answers with a page linking remoteConfig.html?id=N; that id is polled
        // until the wait page is gone or 60 tries pass, and it is returned either way, so a page
        // still waiting fails later assertions.
        String id = id(s.get("/remoteConfig.html?node=" + node));
        for (int i = 0; i < 60 && s.get("/remoteConfig.html?id=" + id).contains("One Moment"); i++)
            Thread.sleep(500);
        return id;
    }

    private static String id(String page) {
        // Takes the first id link on the page; when none is found the assertion message prints the
        // whole page.
        Matcher m = Pattern.compile("remoteConfig\\.html\\?id=(\\d+)").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    /** Submits the form with the given fields, then follows the wait page to main.html. */
    private static void submit(RunningRspWeb.Session s, String id, String... fields) throws Exception {
        // Fields come as name/value pairs, followed by id and the submit button; for example, two
        // fields ("poll", "45") give a six-entry array ending "id", id, "submit",
        // "Reconfigure...".
        String[] params = new String[fields.length + 4];
        System.arraycopy(fields, 0, params, 0, fields.length);
        params[fields.length] = "id";
        params[fields.length + 1] = id;
        params[fields.length + 2] = "submit";
        params[fields.length + 3] = "Reconfigure...";
        // The post answers with a wait page carrying a new id, which is polled until the session
        // ends on /main.html.
        String next = id(s.post("/remoteConfig.html", params));
        for (int i = 0; i < 60 && !"/main.html".equals(s.url); i++) {
            Thread.sleep(500);
            s.get("/remoteConfig.html?id=" + next);
        }
        assertEquals("/main.html", s.url);
    }

    /** Sockets to this port that the agent closed and this machine has not (TCP state CLOSE_WAIT). */
    private static int closeWait(int port) throws Exception {
        int n = 0;
        // Each line of these Linux files lists local and remote address:port in hex, then the
        // state code; the remote port is formatted as four uppercase hex digits, so port 7777
        // gives 1E61, and both IPv4 and IPv6 sockets are counted.
        for (String f : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(f)))
                n += line.matches(String.format("\\s*\\d+: \\w+:\\w+ \\w+:%04X 08 .*", port)) ? 1 : 0;
        }
        return n;
    }

    private String conf(int i) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the text compares byte for byte with CONFIG.
        return new String(Files.readAllBytes(confs[i].toPath()), "ISO-8859-1");
    }

    @Test
    public void oneServerIsReadEditedAndSent() throws Exception {
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        // Counting before opening keeps sockets left by earlier tests from being blamed on this
        // fetch.
        int left = closeWait(web.agentPort1);
        String id = open(s, 2);
        assertTrue("a socket to the agent is left open", closeWait(web.agentPort1) <= left);
        String page = s.get("/remoteConfig.html?id=" + id);
        assertTrue(page, page.contains("name=\"poll\" value=\"30\"") && page.contains("Module cpu:")
            && page.contains("<option>limit = 80") && page.contains("Threshold cpuhigh:"));
        // currvalues links appear only for a group, as groupChangesReachBothAgents checks.
        assertFalse("one server: no current values", page.contains("currvalues('"));

        // Adding and deleting comes back to the form, jumped to the list's anchor.
        page = s.post("/remoteConfig.html", "id", id, "changeThresholds", "on", "addThresholdsElt", "memhigh",
            "thresholdsAdd", "Add");
        assertTrue(page.contains("Threshold memhigh:") && page.contains("location.hash = 'b'"));
        page = s.post("/remoteConfig.html", "id", id, "changeThresholds", "on", "thresholds", "cpuhigh",
            "thresholdsDelete", "Delete Selected Thresholds");
        assertFalse(page.contains("Threshold cpuhigh:"));
        page = s.post("/remoteConfig.html", "id", id, "changeModules", "on", "addModulesElt", "net", "moduleAdd", "Add");
        // The module list jumps to anchor '1', where the threshold list jumped to 'b'.
        assertTrue(page.contains("Module net:") && page.contains("location.hash = '1'"));
        page = s.post("/remoteConfig.html", "id", id, "changeModules", "on", "modules", "disk",
            "moduleDelete", "Delete Selected Module");
        assertFalse(page.contains("Module disk:"));

        // Only ticked settings are sent: text, yes/no, choice, list, threshold and module settings.
        submit(s, id, "changePoll", "on", "poll", "45", "changeAllowSSL", "on", "allowSSL", "Yes",
            "changeVerbosity", "on", "verbosity", "Quiet", "changeAllow", "on", "allowData", "127.0.0.1||10.0.0.0/8||",
            "changeMemhighThreshold", "on", "memhighThreshold", "mem high", "changeNetLocation", "on", "netLocation", "true",
            "changeCpuConfig", "on", "cpuConfigData", "limit = 90||mode = a||mode = b", "timeout", "99");
        // Only fields whose change box is ticked are sent, so timeout is missing; values are
        // translated on the way, e.g. allowSSL Yes becomes "allowSSL = 1" and verbosity Quiet
        // becomes "verbose = quiet", while list data is split on "||" into lines.
        String text = conf(0);
        for (String line : new String[] {"poll = 45", "allowSSL = 1", "verbose = quiet", "allow = 10.0.0.0/8",
                "memhigh.threshold = mem high", "module net", "limit = 90", "mode = b"})
            assertTrue(line + " in\n" + text, text.contains(line));
        // The deleted threshold and module must be gone and the unticked timeout never written,
        // while web02's file is left byte-identical.
        assertFalse(text, text.contains("cpuhigh") || text.contains("module disk") || text.contains("timeout"));
        assertEquals(CONFIG, conf(1));

        // Reopening fetches from the agent again, so the form shows what the agent now holds.
        page = s.get("/remoteConfig.html?id=" + open(s, 2));
        assertTrue(page, page.contains("name=\"poll\" value=\"45\"") && page.contains("<option>10.0.0.0/8")
            && page.contains("Module net:") && page.contains("<option>limit = 90") && !page.contains("Module disk:"));
    }

    @Test
    public void groupChangesReachBothAgents() throws Exception {
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        // An id opened earlier and freed first makes the send thread's id differ from the form's.
        String first = open(s, 2);
        String id = open(s, 1);
        // Submitting with no ticked fields sends that form back to main.html, ending its id before
        // the group form is used.
        submit(s, first);
        String page = s.get("/remoteConfig.html?id=" + id);
        // The group form passes 'null' as the first argument of its currvalues links; the obj/var
        // request lists each server's value of that variable, quoted.
        assertTrue(page.contains("currvalues('null','poll')") && page.contains("Module cpu:"));
        page = s.get("/remoteConfig.html?id=" + id + "&obj=thresholds&var=cpuhigh.threshold");
        assertTrue(page, page.contains("web01: \"cpu high\"") && page.contains("web02: \"cpu high\""));

        submit(s, id, "changePoll", "on", "poll", "20", "changeCpuConfig", "on", "cpuConfigData", "limit = 95");
        // Ticked group changes must be written to both agents' files.
        for (int i = 0; i < 2; i++)
            assertTrue(conf(i), conf(i).contains("poll = 20") && conf(i).contains("limit = 95"));
    }

    @Test
    public void modulesComeBackAfterAllAreDeletedAndAnAgentDownIsReported() throws Exception {
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        String id = open(s, 1);
        for (String module : new String[] {"cpu", "disk"})
            s.post("/remoteConfig.html", "id", id, "changeModules", "on", "modules", module, "moduleDelete", "Delete");
        String page = s.post("/remoteConfig.html", "id", id, "changeModules", "on", "addModulesElt", "net", "moduleAdd", "Add");
        assertTrue(page, page.contains("Module net:"));

        // With web02 down, a fetch still reaches the server queued after it, and a send says so.
        agents[1].stop();
        // Two result slots; after run, slot 1, the one named for web01, must hold a parsed
        // ConfigList.
        Vector configs = new Vector(Arrays.asList(new Object(), new Object()));
        RemoteConfigThread worker = new RemoteConfigThread();
        // The vector alternates a server with its result slot: web02 on a port from freePort with
        // slot 0, then web01 on its agent port with slot 1.
        worker.setData(true, new Vector(Arrays.asList(new RspServer("web02", "127.0.0.1", RunningRspWeb.freePort(), 5, 5), 0,
            new RspServer("web01", "127.0.0.1", web.agentPort1, 5, 5), 1)), configs);
        worker.run();
        // Exactly one error, for web02, while web01, queued after it, is still fetched.
        assertEquals(worker.getErrors().toString(), 1, worker.getErrors().size());
        assertTrue(configs.get(1) instanceof ConfigList);

        // The group send runs with agents[1] stopped; its wait page is polled until it stops
        // saying One Moment and must then report web02 unreachable.
        String next = id(s.post("/remoteConfig.html", "id", id, "changePoll", "on", "poll", "25", "submit", "Reconfigure..."));
        for (int i = 0; i < 60 && (page = s.get("/remoteConfig.html?id=" + next)).contains("One Moment"); i++)
            Thread.sleep(500);
        assertTrue(s.url + "\n" + page, page.contains("Unable to connect to server web02"));
        // The agent writes its file once the send has ended.
        for (int i = 0; i < 20 && !conf(0).contains("poll = 25"); i++)
            Thread.sleep(250);
        // Up to 20 tries at 250 ms, about 5 seconds; the file must hold the new poll and the
        // module list as edited under this id, net added and cpu gone.
        assertTrue(conf(0), conf(0).contains("poll = 25") && conf(0).contains("module net") && !conf(0).contains("module cpu"));
    }

    @Test
    public void twoUsersAtOnceEachSeeTheirOwnConfiguration() throws Exception {
        // One user edits web01 alone, the other the group: the pages must not take each other's
        // hidden id or "Current values" links.
        final RunningRspWeb.Session one = web.login("admin", "rspweb"), group = web.login("admin", "rspweb");
        // Each session opens its own id before any thread starts.
        final String oneId = open(one, 2), groupId = open(group, 1);
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[6];
        for (int t = 0; t < threads.length; t++) {
            // Even threads use the single-server session and odd ones the group session: three
            // threads each, 20 requests per thread, 120 pages in all.
            final RunningRspWeb.Session s = t % 2 == 0 ? one : group;
            final String id = t % 2 == 0 ? oneId : groupId;
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 20; i++) {
                        String page = s.get("/remoteConfig.html?id=" + id);
                        // A page is wrong if its hidden id is not this session's id, or if it has
                        // currvalues links when it should not or lacks them when it should, which
                        // is only on the group page.
                        if (!page.contains("name=\"id\" value=\"" + id + "\"") || page.contains("currvalues('") != (s == group))
                            wrong.add("page of " + id + (s == group ? " without" : " with") + " current values or with another id");
                    }
                } catch (Exception e) {
                    wrong.add(e.toString());
                }
            });
            threads[t].start();
        }
        for (Thread t : threads)
            t.join();
        // The message gives how many pages were wrong and the first entry.
        assertTrue(wrong.size() + " wrong, first: " + (wrong.isEmpty() ? "" : wrong.get(0)), wrong.isEmpty());
    }

    @Test
    public void unknownNodesAndUsersWithoutReconfigureAreRefused() throws Exception {
        RunningRspWeb.Session s = web.login("admin", "rspweb");
        // Node 99 is not in the tree; opening it still yields an id, whose page reports an invalid
        // index.
        assertTrue(s.get("/remoteConfig.html?id=" + open(s, 99)).contains("Invalid index given."));

        Connection c = RunningRspWeb.db(RunningRspWeb.DATABASE);
        // INSERT IGNORE lets a rerun against the same database pass; the authority row is added
        // only when the member was newly inserted, an update count of 1, so viewer gets ROLE_ADMIN
        // once.
        if (c.createStatement().executeUpdate("INSERT IGNORE INTO member (login, password, email) "
                + "VALUES ('viewer', 'viewer', 'viewer@localhost')") == 1)
            c.createStatement().executeUpdate("INSERT INTO authority (authority, member_id) "
                + "SELECT 'ROLE_ADMIN', id FROM member WHERE login = 'viewer'");
        c.close();
        s = web.login("viewer", "viewer");
        s.get("/main.html");
        assertEquals(200, s.status);
        // viewer can open main.html but must get 403 on both URLs, the second carrying an extra
        // parameter with a slash, and no exception text.
        for (String url : new String[] {"/remoteConfig.html?node=2", "/remoteConfig.html?node=2&x=/y"}) {
            String page = s.get(url);
            assertEquals(url, 403, s.status);
            assertFalse(page, page.contains("Exception"));
        }
    }
}
