/*
 * Starts RspAgent on a config file written to a temporary folder and talks to it through rspweb's
 * client classes: RspServer polls status, RemoteConfigThread gets and sets the configuration, and
 * RspParser reads history. Other tests replace the agent with peer, a one-connection socket thread
 * whose Future returns what the client sent, to check how the clients handle an early end of
 * stream and whether they close their sockets. start and the @After stop bracket each test through
 * the agent field, and poll retries until the agent's modules have produced output. The last tests
 * feed a module backend through System.in and exchange bytes between two SSL contexts.
 */
package rspd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravefen.application.util.ConfigArrayNode;
import com.bravefen.application.util.ConfigList;
import com.bravefen.application.util.RemoteConfigThread;
import com.bravefen.module.RspModuleBackend;
import com.bravefen.rsplib.RspGraphReturnData;
import com.bravefen.rsplib.RspModule;
import com.bravefen.rsplib.RspParseException;
import com.bravefen.rsplib.RspParser;
import com.bravefen.rsplib.RspServer;
import com.bravefen.rsplib.RspThreshold;
import com.bravefen.sslcommon.SSLCommon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the stand-in agent, and a scripted peer, through rspweb's own client classes. */
public class RspAgentTest {
    // Modules speaking the pipe protocol: cpu crosses its threshold, disk does not, broken fails.
    static final String CONFIG = "poll = 1\n"
        + "thresholds\n{\n  name = cpuhigh\n  cpuhigh.threshold = cpu high\n"
        + "  name = diskfull\n  diskfull.threshold = disk full\n}\n"
        + "module cpu\n{\n  location = printf '0\\r42%% busy\\r1\\r0\\r1\\r5\\rload\\r0.42\\r\\n'\n"
        + "  config\n  {\n    limit = 80\n  }\n}\n"
        + "module disk\n{\n  location = printf '0\\rdisk ok\\r0\\r0\\r2\\r3\\rused\\r1024\\r5\\rfull\\r0.5\\r\\n'\n}\n"
        + "module broken\n{\n  location = exit 3\n}\n";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; it holds the agent's config
     * file and the key files of the SSL test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Set only by start, so it stays null in tests that never start an agent, which stop checks
     * for.
     */
    private RspAgent agent;
    private File conf;

    /**
     * Port 0 lets the agent take any free port; the tests then use whatever getPort reports.
     * expired is passed to the agent so that one test can see a node refused.
     */
    private int start(boolean expired) throws Exception {
        conf = new File(dir.getRoot(), "agent.conf");
        FileWriter w = new FileWriter(conf);
        w.write(CONFIG);
        // Closing flushes CONFIG to disk before RspAgent is built and started on the file.
        w.close();
        agent = new RspAgent(0, conf.getPath(), expired);
        agent.start();
        return agent.getPort();
    }

    @After
    public void stop() {
        if (agent != null)
            agent.stop();
    }

    /**
     * A peer for one connection: it sends answer (then ends its side if endAfter), and gives back
     * what the client sent once the client has closed; after 5 seconds without that it fails.
     */
    private static Future<String> peer(ServerSocket server, String answer, boolean endAfter) {
        // The peer runs on its own thread so the test thread can act as the client at the same
        // time; the Future's get waits for the client to close.
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket s = server.accept()) {
                // A read that waits 5 seconds throws SocketTimeoutException, which fails the
                // Future, so got.get() throws rather than hangs.
                s.setSoTimeout(5000);
                // ISO-8859-1 maps each char to one byte, and the (char) cast below reverses it, so
                // both directions are compared byte for byte.
                s.getOutputStream().write(answer.getBytes("ISO-8859-1"));
                // Half-closing sends end of stream to the client while the peer can still read
                // what the client writes.
                if (endAfter)
                    s.shutdownOutput();
                StringBuilder got = new StringBuilder();
                for (int c; (c = s.getInputStream().read()) != -1;)
                    got.append((char)c);
                return got.toString();
            }
        });
    }

    /** Polls until every module has run once, then returns the modules. */
    private static Vector poll(RspServer server) throws Exception {
        // At most 100 rounds 100 ms apart, about 10 seconds plus the time of each poll.
        for (int i = 0; i < 100; i++) {
            server.connect();
            boolean ran = true;
            // A module whose data still starts with "waiting" has not run yet; &= keeps ran false
            // once any module is waiting.
            for (Object o : server.getData())
                ran &= !((RspModule)o).getData().startsWith("waiting");
            if (ran)
                return server.getData();
            Thread.sleep(100);
        }
        throw new AssertionError("modules did not run");
    }

    @Test
    public void statusPollReportsModulesThresholdsAndGraphs() throws Exception {
        // Rounded down to whole seconds, e.g. 1234567 ms gives 1234000, so a crossing stored at
        // second precision is still not earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        int port = start(false);
        Vector mods = poll(new RspServer("web01", "127.0.0.1", port, 5, 5));
        // One entry per module of CONFIG, in file order: cpu, disk, broken.
        assertEquals(3, mods.size());

        RspModule cpu = (RspModule)mods.get(0);
        assertEquals("cpu", cpu.getName());
        // printf turns %% into %, so the second \r-separated field of cpu's output reads 42% busy;
        // the fields after it (1, 0, 1, then 5, load, 0.42) match the crossed threshold and the
        // single type-5 graph checked below.
        assertEquals("42% busy", cpu.getData());
        assertTrue(cpu.threshCrossed());
        // cpu gets the threshold "cpu high" because its text starts with the module name and a
        // space.
        RspThreshold high = (RspThreshold)cpu.getThresholds().get(0);
        assertEquals("cpu high", high.getValue());
        assertTrue(high.isCrossed());
        assertTrue(high.getCrossTime() >= before && high.getCrossTime() <= System.currentTimeMillis());
        RspGraphReturnData load = (RspGraphReturnData)cpu.getGraphData().get(0);
        assertEquals(5, load.getType());
        assertEquals("load", load.getKey());
        assertEquals("0.42", load.getData());

        RspModule disk = (RspModule)mods.get(1);
        assertFalse(disk.threshCrossed());
        assertEquals("disk full", ((RspThreshold)disk.getThresholds().get(0)).getValue());
        assertFalse(((RspThreshold)disk.getThresholds().get(0)).isCrossed());
        // disk's output lists two graphs, used 1024 (type 3) and full 0.5 (type 5).
        assertEquals(2, disk.getGraphData().size());
        // broken's location is exit 3, which prints nothing, so the agent reports the exit code
        // instead of data.
        assertEquals("no data from the module (exit code 3)", ((RspModule)mods.get(2)).getData());

        // Persistent: the second poll goes over the same socket, and the crossing is carried over.
        RspServer pers = new RspServer("web01", "127.0.0.1", port, 5, 5, true);
        pers.connect();
        pers.connect();
        RspThreshold again = (RspThreshold)((RspModule)pers.getData().get(0)).getThresholds().get(0);
        // The threshold is crossed on both polls, so wasCrossedLast is also true.
        assertTrue(again.isCrossed() && again.wasCrossedLast());
        // The crossing time from the first RspServer's polls is kept, not reset by the new
        // connection.
        assertEquals(high.getCrossTime(), again.getCrossTime());
        // 29 days in seconds is 2505600; the L makes the product a long.
        assertTrue(pers.getTimeToTrialExpire() > 29L * 24 * 3600);
        pers.disconnect();
    }

    @Test
    public void expiredTrialIsRefused() throws Exception {
        int port = start(true);
        try {
            // The persistent constructor is used here; the refusal must come through connect as an
            // IOException.
            new RspServer("web02", "127.0.0.1", port, 5, 5, true).connect();
            fail("expired node accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Node has expired trial period."));
        }
    }

    @Test
    public void remoteConfigurationIsServedAndWrittenBack() throws Exception {
        RspServer server = new RspServer("web01", "127.0.0.1", start(false), 5, 5);
        // In order: poll set to 20, module web added, threshold webdown added, its text set to
        // "web down" in thresholds, and cpu's config replaced by the Hashtable appended next, as
        // the asserts below check.
        Vector changes = new Vector(Arrays.asList("scalar poll null 20", "add web", "addThresh webdown",
            "scalar webdown.threshold thresholds web down", "config config cpu"));
        Hashtable cpuConfig = new Hashtable();
        cpuConfig.put("limit", "90");
        cpuConfig.put("mode", new Vector(Arrays.asList("a", "b")));
        changes.add(cpuConfig);
        RemoteConfigThread set = new RemoteConfigThread();
        set.setData(false, new Vector(Arrays.asList(server)), changes);
        // run is called directly, so the change is sent on the test thread.
        set.run();

        ConfigList c = null;
        // Repeats the get, up to 50 times 100 ms apart, until the served config shows poll 20.
        for (int i = 0; i < 50 && (c == null || !"20".equals(c.get("poll"))); i++) {
            Thread.sleep(100);
            // A placeholder at index 0, which the get replaces with the ConfigList read back.
            Vector configs = new Vector(Arrays.asList(new Object()));
            RemoteConfigThread get = new RemoteConfigThread();
            get.setData(true, new Vector(Arrays.asList(server, 0)), configs);
            get.run();
            // Every get must finish without errors, not only the last one.
            assertTrue(get.getErrors().toString(), get.getErrors().isEmpty());
            c = (ConfigList)configs.get(0);
        }
        assertEquals("20", c.get("poll"));
        Vector modules = (Vector)c.get("module");
        // web is fourth because it was appended after cpu, disk and broken.
        assertEquals("web", ((ConfigList)modules.get(3)).getName());
        ConfigList cpu = (ConfigList)((ConfigList)modules.get(0)).get("config");
        assertEquals("90", cpu.get("limit"));
        // mode was given two values, a and b, so it is served as an array.
        assertEquals(2, ((Vector)cpu.get("mode")).size());
        Vector names = (Vector)((ConfigList)c.get("thresholds")).get("name");
        // webdown follows cpuhigh and diskfull in the thresholds' name list.
        assertEquals("webdown", ((ConfigArrayNode)names.get(2)).getData());

        // The file was rewritten, and the agent reads it back the same.
        agent.stop();
        // The agent is stopped first, so the file is read after the agent has finished with it.
        String text = new String(Files.readAllBytes(conf.toPath()), "ISO-8859-1");
        assertTrue(text, text.contains("poll = 20") && text.contains("module web"));
        // A second AgentConfig reads the rewritten file independently of the running agent.
        AgentConfig reread = new AgentConfig(conf.getPath(), null);
        assertTrue(reread.load());
        // web is given "web down" by the same prefix rule, module name and a space.
        assertEquals(Arrays.asList("web down"), reread.modules().get(3).thresholds);
        // Equal lines from the agent's config and the re-read one show that saving and loading
        // give the same configuration.
        assertEquals(agent.config.lines(), reread.lines());
    }

    @Test
    public void moduleReadsItsInputToTheEndWithoutAnEmptyLine() throws Exception {
        // Kept so that finally can restore System.in for the other tests.
        InputStream in = System.in;
        // Poll time 30, the threshold "cpu high" and the config entry limit = 80; the stream ends
        // without an empty line, so the backend must stop at end of stream.
        System.setIn(new ByteArrayInputStream("30\n0cpu high\n1limit\n80\n".getBytes("ISO-8859-1")));
        try {
            RspModuleBackend module = new RspModuleBackend("cpu");
            assertEquals(30, module.getPolltime());
            assertEquals(Arrays.asList("cpu high"), Arrays.asList(module.getThresholds()));
            assertEquals("80", module.getConfigValue("limit"));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    public void endOfStreamIsAnError() throws Exception {
        final String closed = "Connection closed by the remote side";
        // Port 0 takes any free port; the backlog of 5 lets several connections queue, and the
        // socket is bound to loopback only.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        int port = server.getLocalPort();
        // A status poll whose agent closes after the trial line.
        peer(server, "100\n", true);
        try {
            new RspServer("web01", "127.0.0.1", port, 5, 5).connect();
            fail("poll succeeded");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(closed));
        }
        // A configuration get (the application's RspStream), closed after the trial line.
        peer(server, "100\n", true);
        Vector configs = new Vector(Arrays.asList(new Object()));
        RemoteConfigThread get = new RemoteConfigThread();
        get.setData(true, new Vector(Arrays.asList(new RspServer("web01", "127.0.0.1", port, 5, 5), 0)), configs);
        get.run();
        // The closed-connection message must be the last error; the list's toString wraps the
        // errors in brackets.
        assertTrue(get.getErrors().toString(), get.getErrors().toString().endsWith(closed + "]"));
        // A history listener closed in the middle of its host list.
        peer(server, "web01\n", true);
        RspParser parser = new RspParser();
        parser.parseInfoRemote("127.0.0.1", port, 5);
        try {
            // The peer ends its side after one host name, in the middle of the list.
            parser.getHostsAndModules(new Vector(), new Vector());
            fail("host list accepted");
        } catch (RspParseException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith(closed));
        }
        server.close();
    }

    @Test
    public void failedPollAndEndedParseCloseTheirSockets() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The peer answers -1 and an empty line, which the client must refuse as an expired node.
        Future<String> got = peer(server, "-1\n\r\n", false);
        try {
            new RspServer("web02", "127.0.0.1", server.getLocalPort(), 5, 5, true).connect();
            fail("expired node accepted");
        } catch (IOException e) {
            // get returns only once the client has closed its socket, and it shows the client sent
            // just its request line.
            assertEquals("RSPRP0000\n", got.get());
        }
        // A history parse with no rows closes its connection at the end marker.
        got = peer(server, "\r\n", false);
        RspParser parser = new RspParser();
        parser.parseInfoRemote("127.0.0.1", server.getLocalPort(), 5);
        parser.beginParse("web01", "cpu", "load", 100, 200, false);
        // The \r\n answer is the end marker, so the first nextLine is already null.
        assertNull(parser.nextLine());
        // Returns only after the parser closed its connection at the end marker; otherwise the
        // peer's 5-second timeout makes get throw.
        assertEquals("RSPHISG00\n2\nweb01\ncpu\nload\n100\n200\n0\n", got.get());
        server.close();
    }

    @Test
    public void sslContextsOfTwoKeyFilesTalk() throws Exception {
        // An agent's side and rspweb's side, each with its own key file.
        SSLContext agentSide = SSLCommon.initializeCTX(new File(dir.getRoot(), "agent.rsa"));
        // The server socket comes from the agent side's context; the client below uses the rspweb
        // side's.
        ServerSocket server = agentSide.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Future<String> got = peer(server, "SSLOK\n", false);
        Socket s = SSLCommon.initializeCTX(new File(dir.getRoot(), "rspweb.rsa")).getSocketFactory()
            .createSocket("127.0.0.1", server.getLocalPort());
        s.getOutputStream().write("RSPHISGS0\n".getBytes("ISO-8859-1"));
        // Reading the first byte of SSLOK shows the handshake between the two contexts succeeded.
        assertEquals('S', s.getInputStream().read());
        s.close();
        // The peer received exactly the bytes the client wrote.
        assertEquals("RSPHISGS0\n", got.get());
        server.close();
    }
}
