/*
 * Starts a separate Java process that runs BridaNo.RSPWeb against a freshly loaded test database,
 * waits until its login page answers, and later stops it through its stop port. A test gets an
 * instance, either built directly or from shared(), and calls start first, since stop relies on
 * the process that start sets. It then signs in with login and drives pages through the returned
 * Session, which keeps one cookie and follows redirects itself. The folder, ports and process
 * belong to the instance; shared() keeps a single started instance per JVM.
 */
package BridaNo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * Test helper: runs rspweb as the README starts it (BridaNo.RSPWeb in a folder holding
 * rspweb.conf and a copy of the rspweb web application), on free ports and on its own
 * database, and signs in to it over HTTP.
 */
public class RunningRspWeb {
    /**
     * Set by the system property rspweb.test.db when present. loadDatabase drops and recreates
     * this database on every start.
     */
    public static final String DATABASE = System.getProperty("rspweb.test.db", "rspweb_test");

    private static RunningRspWeb shared;

    public final File dir;
    public final int port;
    public final int stopPort;
    /** Ports of the two agents web01 and web02 of the group Local. */
    public final int agentPort1;
    public final int agentPort2;
    /**
     * Stays null until start runs.
     */
    Process process;

    public RunningRspWeb(String name) throws IOException {
        dir = new File("target/" + name);
        // All four ports are chosen once, when the instance is built, and config writes them into
        // rspweb.conf.
        port = freePort();
        stopPort = freePort();
        agentPort1 = freePort();
        agentPort2 = freePort();
    }

    /** The instance the tests share, started once and stopped when the tests end. */
    public static synchronized RunningRspWeb shared() throws Exception {
        if (shared == null) {
            shared = new RunningRspWeb("rspweb-test");
            shared.start();
            // The hook runs when the test JVM exits normally, so the shared rspweb is stopped
            // along with it.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    shared.stop();
                }
            });
        }
        return shared;
    }

    public static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port; closing the socket releases it so rspweb can bind
        // it later.
        ServerSocket s = new ServerSocket(0);
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    public static Connection db(String database) throws Exception {
        Class.forName("com.mysql.jdbc.Driver");
        // Connects as root to MySQL on local port 3306; passing an empty database name gives a
        // connection with no database selected, which is what loadDatabase needs.
        return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + database, "root", "");
    }

    /** Creates the test database anew from rspweb.sql. */
    public static void loadDatabase() throws Exception {
        // Removes the script's own CREATE DATABASE and USE lines so its tables go into DATABASE
        // rather than rspweb.
        String sql = new String(Files.readAllBytes(Paths.get("rspweb/WEB-INF/rspweb.sql")), "UTF-8")
            .replace("CREATE DATABASE IF NOT EXISTS rspweb;", "")
            .replace("USE rspweb;", "");
        Connection c = db("");
        Statement st = c.createStatement();
        st.execute("DROP DATABASE IF EXISTS " + DATABASE);
        st.execute("CREATE DATABASE " + DATABASE);
        st.execute("USE " + DATABASE);
        // Splits at a semicolon that is followed by whitespace up to a newline, so a semicolon in
        // the middle of a line stays in its statement; for example, "A;\n\nB" gives "A" and "B".
        for (String s : sql.split(";\\s*\n")) {
            // Skips pieces that are blank or hold only -- comment lines, such as what is left
            // after the last statement.
            if (!s.replaceAll("(?m)^--.*$", "").trim().isEmpty())
                st.execute(s);
        }
        c.close();
    }

    public String config() {
        return "checkDelay = 2\nconnectionTimeout = 3\ntransmissionTimeout = 5\n"
            + "port = " + port + "\nstopPort = " + stopPort + "\n"
            + "recentHistory = yes\nrecentHistoryTime = 360\n"
            + "emailFrom = rspweb@localhost\nsmtpServer = localhost\n"
            + "logEvents = no\nuseSSL = yes\npersistent = yes\n"
            + "servergroup All\n{\n   group Local\n   {\n"
            + "      server web01 = 127.0.0.1:" + agentPort1 + "\n"
            + "      server web02 = 127.0.0.1:" + agentPort2 + "\n"
            + "   }\n}\n";
    }

    public void start() throws Exception {
        loadDatabase();
        final Path from = Paths.get("rspweb");
        final Path to = new File(dir, "rspweb").toPath();
        // Deletes the previous run's folder. Sorting in reverse puts each path before its parent
        // directory, so every directory is already empty when its turn comes.
        if (dir.exists()) {
            try (Stream<Path> old = Files.walk(dir.toPath())) {
                old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>)files::iterator) {
                // Rebuilds each path relative to rspweb under dir/rspweb; for example,
                // rspweb/WEB-INF/x is copied to dir/rspweb/WEB-INF/x.
                Path target = to.resolve(from.relativize(p).toString());
                // Files.walk lists a directory before its contents, so each target directory
                // exists before files are copied into it.
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        FileWriter w = new FileWriter(new File(dir, "rspweb.conf"));
        w.write(config());
        w.close();

        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise the
        // JVM's own class path is used, so the child process sees the same classes.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        ProcessBuilder pb = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.awt.headless=true",
            "-Djdbc.url=jdbc:mysql://127.0.0.1:3306/" + DATABASE,
            "-cp", cp, "BridaNo.RSPWeb");
        // Runs the child in dir, beside rspweb.conf and the copied rspweb folder, and passes the
        // test database's URL as the system property jdbc.url.
        pb.directory(dir);
        pb.redirectErrorStream(true);
        // Standard output and errors both go to out.log in dir, the file the failure message
        // names.
        pb.redirectOutput(new File(dir, "out.log"));
        process = pb.start();

        // Polls every half second for up to 90 seconds and stops waiting early if the process
        // dies. A page containing j_username means the login form is being served.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            try {
                if (new Session().get("/login.html").contains("j_username"))
                    return;
            }
            catch (IOException e) {
                // not up yet
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("rspweb did not start; see " + new File(dir, "out.log"));
    }

    /** Stops rspweb through its stop port; true when the process ended. */
    public boolean stop() {
        try {
            // Opening a connection is enough: RSPWebStopThread stops the server and exits the
            // process as soon as any client connects to the stop port.
            new Socket("127.0.0.1", stopPort).close();
            // Waits up to 30 seconds; if the process is still running, it is killed and false is
            // returned.
            if (process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
                return true;
            process.destroyForcibly();
            return false;
        }
        catch (Exception e) {
            // Reached when the connection or the wait fails, for example when nothing listens on
            // the stop port; the process is then asked to end and false is returned.
            process.destroy();
            return false;
        }
    }

    public Session login(String user, String password) throws IOException {
        Session s = new Session();
        // Loads the login page first so the session cookie is in place before the form is posted.
        s.get("/login.html");
        // The outcome of the sign-in is not checked here, so a caller reads the Session's status
        // or url to see where the post ended up.
        s.post("/j_acegi_security_check", "j_username", user, "j_password", password);
        return s;
    }

    /** A browser's session: keeps the session cookie and follows redirects. */
    public class Session {
        public String cookie;
        public int status;
        /** The path of the last page after redirects. */
        public String url;

        public String get(String path) throws IOException {
            return request(path, null);
        }

        public String post(String path, String... params) throws IOException {
            StringBuilder b = new StringBuilder();
            // params alternate name and value; ("a","1","b","2") gives a=1&b=2. An odd count
            // throws ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < params.length; i += 2) {
                if (b.length() > 0)
                    b.append('&');
                b.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            return request(path, b.toString());
        }

        private String request(String path, String body) throws IOException {
            // Sends at most six requests, the first plus five redirects, and throws if the last
            // one still redirects.
            for (int hops = 0; hops < 6; hops++) {
                URL u = new URL(path.startsWith("http") ? path : "http://127.0.0.1:" + port + path);
                HttpURLConnection c = (HttpURLConnection)u.openConnection();
                // Redirects are followed by hand so that each hop's Set-Cookie is kept and sent on
                // the next request.
                c.setInstanceFollowRedirects(false);
                c.setReadTimeout(60000);
                if (cookie != null)
                    c.setRequestProperty("Cookie", cookie);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream o = c.getOutputStream();
                    o.write(body.getBytes("UTF-8"));
                    o.close();
                }
                status = c.getResponseCode();
                String set = c.getHeaderField("Set-Cookie");
                // Keeps only the name=value part before the first semicolon, dropping attributes
                // such as Path; a later Set-Cookie replaces it.
                if (set != null)
                    cookie = set.split(";")[0];
                url = u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
                // For 4xx and 5xx responses the body comes from getErrorStream, because
                // getInputStream throws for those codes; getErrorStream may return null, which the
                // next check handles.
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                    in.close();
                }
                String location = c.getHeaderField("Location");
                // Any response other than a 3xx with a Location header ends the loop, and its body
                // is returned decoded as UTF-8.
                if (status / 100 != 3 || location == null)
                    return out.toString("UTF-8");
                // Removes a ;jsessionid=... path parameter up to the query, so the cookie alone
                // carries the session; "/main.html;jsessionid=AB12?x=1" becomes "/main.html?x=1".
                path = location.replaceAll(";jsessionid=[^?]*", "");
                // The redirected request is a plain GET, as a browser sends after a form post.
                body = null;
            }
            throw new IOException("too many redirects");
        }
    }
}
