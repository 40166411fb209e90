/*
 * Stand-in for the RSP monitoring agent (rspd), which is not part of this project. It listens on
 * 127.0.0.1 and answers rspweb's client classes (com.bravefen.rsplib.RspServer and RspParser,
 * RSPBackend.getHardware, LogController, RemoteConfigThread) from its own configuration file, its
 * modules and this machine.
 *
 * Start it from the repository root: java -cp target/classes:<class path> rspd.RspAgent <port> <config file>
 */
package rspd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RspAgent {
  private static final long TRIAL_SECONDS = 30L * 24 * 3600;
  private static final int MAX_EVENTS = 500;
  private static final List<String> COMMANDS = Arrays.asList("RSPR00000", "RSPRS0000", "RSPRP0000",
    "RSPRSP000", "RSPINV000", "RSPINVS00", "RSPL00000", "RSPLS0000", "RSPCG0000", "RSPCP0000");

  final AgentConfig config;
  private final String configFile;
  private final int requestedPort;
  private final boolean expired;
  private final ModuleRunner modules;
  private final LinkedList<String> events = new LinkedList<String>();
  private long trialStart;
  private ServerSocket server;
  private String host;

  /**
   * @param port Port to listen on, on 127.0.0.1 (0 picks a free one, see getPort)
   * @param configFile The agent's config file; the trial start is kept beside it in configFile.trial
   */
  public RspAgent(int port, String configFile) {
    this(port, configFile, false);
  }

  /**
   * Only tests pass expired = true, to see how rspweb treats a node whose trial has run out: the
   * agent then answers "-1" to every request.
   */
  RspAgent(int port, String configFile, boolean expired) {
    this.requestedPort = port;
    this.configFile = configFile;
    this.expired = expired;
    config = new AgentConfig(configFile, (type, text) -> log(text));
    modules = new ModuleRunner(this);
  }

  public static void main(String[] args) {
    if (args.length != 2 || !args[0].matches("[0-9]{1,5}")) {
      System.err.println("Usage: java rspd.RspAgent <port> <config file>");
      System.exit(2);
    }
    try {
      new RspAgent(Integer.parseInt(args[0]), args[1]).start();
    } catch (IOException e) {
      System.err.println("rspd: " + e.getMessage());
      System.exit(1);
    }
  }

  /** Reads the configuration, starts the modules and accepts connections until stop(). */
  public void start() throws IOException {
    if (!new File(configFile).isFile())
      throw new IOException("No config file " + configFile);
    if (!config.load())
      log("Some lines of " + configFile + " were not understood (see above)");
    trialStart = readTrialStart();
    server = new ServerSocket();
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
    String name;
    try {
      name = InetAddress.getLocalHost().getHostName();
    } catch (IOException e) {
      name = "localhost";
    }
    host = name + ":" + getPort();
    log("Listening on 127.0.0.1:" + getPort() + " with " + configFile + ", "
      + (trialLine().equals("-1") ? "the trial period has expired" : trialLine() + " seconds of trial left"));
    modules.start();
    new Thread(this::accept, "rspd-accept").start();
  }

  /** Closes the listening socket and stops the modules. */
  public void stop() {
    modules.stop();
    try {
      server.close();
    } catch (IOException e) {}
  }

  public int getPort() {
    return server.getLocalPort();
  }

  /** The host name given in history: this machine's name and the agent's port. */
  String getHost() {
    return host;
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "rspd-connection");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!server.isClosed())
          log("Accept failed: " + e.getMessage());
      }
    }
  }

  /**
   * The trial start is read from configFile.trial, which the first run writes. A start that
   * can't be read or lies in the future counts as an expired trial.
   */
  private long readTrialStart() throws IOException {
    File f = new File(configFile + ".trial");
    long now = System.currentTimeMillis() / 1000;
    if (!f.exists()) {
      FileWriter w = new FileWriter(f);
      w.write(now + "\n");
      w.close();
      log("Trial period of 30 days started");
      return now;
    }
    BufferedReader r = new BufferedReader(new FileReader(f));
    try {
      long start = Long.parseLong(String.valueOf(r.readLine()).trim());
      return start > now ? 0 : start;
    } catch (NumberFormatException e) {
      return 0;
    } finally {
      r.close();
    }
  }

  /** Seconds left of the trial, or "-1" once it has run out. */
  String trialLine() {
    long left = trialStart + TRIAL_SECONDS - System.currentTimeMillis() / 1000;
    return expired || left <= 0 ? "-1" : Long.toString(left);
  }

  private void serve(Socket s) {
    try {
      s.setSoTimeout(config.timeout() * 1000);
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      String cmd = readLine(in);
      if (cmd == null)
        return;
      log(clean(cmd, 64) + " from " + s.getInetAddress().getHostAddress());
      if (cmd.equals("RSPHISG00") || cmd.equals("RSPHISGS0")) {
        if (cmd.equals("RSPHISGS0"))
          send(out, "SSLNO");
        modules.history(in, out);
        return;
      }
      if (!COMMANDS.contains(cmd)) {
        log("Unknown request " + clean(cmd, 64));
        send(out, "\r");
        return;
      }
      String trial = trialLine();
      send(out, trial);
      // The S variants ask for SSL: refused, and the exchange goes on in plain text.
      if (cmd.startsWith("RSPRS") || cmd.startsWith("RSPINVS") || cmd.startsWith("RSPLS"))
        send(out, "SSLNO");
      if (trial.equals("-1")) {
        log("Refused " + cmd + ": the trial period has expired");
        send(out, "\r");
        return;
      }
      if (cmd.equals("RSPR00000") || cmd.equals("RSPRS0000"))
        poll(in, out);
      else if (cmd.equals("RSPRP0000") || cmd.equals("RSPRSP000")) {
        // Polls come every checkDelay seconds of rspweb, with no keepalive in between.
        s.setSoTimeout(0);
        persistent(in, out);
      } else if (cmd.startsWith("RSPINV")) {
        if (config.collectHardware()) {
          for (String line : Hardware.describe(host.substring(0, host.lastIndexOf(':'))))
            send(out, clean(line, 1024));
        }
        send(out, "\r");
      } else if (cmd.startsWith("RSPL")) {
        List<String> copy;
        synchronized (events) {
          copy = new ArrayList<String>(events);
        }
        for (String line : copy)
          send(out, clean(line, 1024));
        send(out, "\r");
      } else if (cmd.equals("RSPCG0000")) {
        for (String line : config.lines())
          send(out, line);
      } else if (cmd.equals("RSPCP0000"))
        config.apply(AgentConfig.readChanges(in));
    } catch (IOException | RuntimeException e) {
      log("Connection from " + s.getInetAddress().getHostAddress() + " failed: " + e);
    } finally {
      try {
        s.close();
      } catch (IOException e) {}
    }
  }

  /** Persistent status link: RSPPERACT polls, RSPPERKA0 keeps alive, RSPPERDIS ends it. */
  private void persistent(InputStream in, OutputStream out) throws IOException {
    for (String c = readLine(in); c != null && !c.equals("RSPPERDIS"); c = readLine(in)) {
      if (trialLine().equals("-1")) {
        log("Persistent link closed: the trial period has expired");
        return;
      }
      if (c.equals("RSPPERACT"))
        poll(in, out);
      else if (!c.equals("RSPPERKA0")) {
        log("Unknown persistent request " + clean(c, 64));
        return;
      }
    }
  }

  /** One status poll: product key (keys are off), then the module data once asked for it. */
  private void poll(InputStream in, OutputStream out) throws IOException {
    send(out, "(null)");
    if (readLine(in) == null)
      throw new IOException("Closed before asking for data");
    for (String line : modules.status())
      send(out, line);
  }

  /** Adds a line to the event log (served on RSPL) and prints it. */
  void log(String message) {
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message;
    System.out.println(line);
    synchronized (events) {
      events.add(line);
      if (events.size() > MAX_EVENTS)
        events.removeFirst();
    }
  }

  /** Reads bytes up to '\n' (not returned) as ISO-8859-1; null at end of stream. */
  static String readLine(InputStream in) throws IOException {
    StringBuilder b = new StringBuilder();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (b.length() < 65536)
        b.append((char)c);
    }
    return c == -1 && b.length() == 0 ? null : b.toString();
  }

  static void send(OutputStream out, String line) throws IOException {
    out.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  /**
   * Makes a value safe for a client field read with rspRecv(max): printable ASCII only, and
   * shorter than max so that the newline is read with it.
   */
  static String clean(String s, int max) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length() && b.length() < max - 1; i++) {
      char c = s.charAt(i);
      b.append(c >= 32 && c < 127 ? c : c == '\t' ? ' ' : '?');
    }
    return b.toString();
  }
}
