/*
 * Stand-in for the RSP monitoring agent (rspd), which is not part of this project: runs the
 * configured modules through the pipe protocol of com.bravefen.module.RspModuleBackend, keeps
 * their last results for the status poll and their history for the history listener requests
 * (RSPHISG00) and, when the history type is MySQL, for the tables RspParser reads.
 */
package rspd;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class ModuleRunner {
  private static final String[] LEVELS = {"note", "warning", "error"};

  /** One module run: time (epoch seconds), data line and graph values {type, key, value}. */
  private static class Run {
    final long time;
    final String data;
    final List<String[]> graphs;

    Run(long time, String data, List<String[]> graphs) {
      this.time = time;
      this.data = data;
      this.graphs = graphs;
    }
  }

  /** What is known of a module between runs. */
  private static class State {
    Run last = new Run(0, "waiting for the first run", new ArrayList<String[]>());
    Map<String, Long> crossedSince = new HashMap<String, Long>(); // threshold text, epoch seconds
    LinkedList<Run> history = new LinkedList<Run>();
    Process process;
    long started;
    long nextRun;
    boolean running;
  }

  private final RspAgent agent;
  private final Map<String, State> states = new HashMap<String, State>();
  private volatile Thread scheduler;

  ModuleRunner(RspAgent agent) {
    this.agent = agent;
  }

  /** Starts a module when its poll time has come, checking once a second. */
  void start() {
    scheduler = new Thread(() -> {
      while (scheduler == Thread.currentThread()) {
        tick();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "rspd-modules");
    scheduler.setDaemon(true);
    scheduler.start();
  }

  synchronized void stop() {
    Thread t = scheduler;
    scheduler = null;
    if (t != null)
      t.interrupt();
    for (State s : states.values()) {
      if (s.process != null)
        s.process.destroyForcibly();
    }
  }

  private void tick() {
    long now = System.currentTimeMillis();
    for (AgentConfig.Module m : agent.config.modules()) {
      if (m.disabled || m.location.length() == 0)
        continue;
      final State s;
      synchronized (this) {
        s = state(m.name);
        if (s.running) {
          // A module that hangs is stopped a minute after its next poll was due.
          if (s.process != null && now - s.started > (m.poll + 60) * 1000L) {
            agent.log("Module " + m.name + " stopped: no end after " + (now - s.started) / 1000 + " seconds");
            s.process.destroyForcibly();
          }
          continue;
        }
        if (now < s.nextRun || scheduler == null)
          continue;
        s.running = true;
        s.started = now;
        s.nextRun = now + m.poll * 1000L;
      }
      Thread t = new Thread(() -> runModule(m, s), "rspd-module-" + m.name);
      t.setDaemon(true);
      t.start();
    }
  }

  private State state(String name) {
    State s = states.get(name);
    if (s == null) {
      s = new State();
      states.put(name, s);
    }
    return s;
  }

  /**
   * Runs the location command with sh -c in the agent's working folder, with CLASSPATH set to
   * the agent's own class path (so "java some.Module" finds the project's classes). It is given
   * the poll time, its thresholds ("0" + text) and its config ("1" + name, value) on stdin; its
   * log lines go to the event log and its last data record is kept.
   */
  private void runModule(AgentConfig.Module m, State s) {
    String record = null;
    String failure = null;
    try {
      ProcessBuilder pb = new ProcessBuilder("sh", "-c", m.location);
      pb.environment().put("CLASSPATH", System.getProperty("java.class.path"));
      pb.redirectError(ProcessBuilder.Redirect.INHERIT);
      Process p = pb.start();
      synchronized (this) {
        s.process = p;
      }
      StringBuilder b = new StringBuilder();
      b.append(m.poll).append('\n');
      for (String t : m.thresholds)
        b.append('0').append(t).append('\n');
      for (String[] c : m.config)
        b.append('1').append(c[0]).append('\n').append(c[1]).append('\n');
      b.append('\n');
      try {
        OutputStream stdin = p.getOutputStream();
        stdin.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
        stdin.close();
      } catch (IOException e) {
        // The module did not read all of it; what it wrote still counts.
      }
      InputStream stdout = new BufferedInputStream(p.getInputStream());
      for (String line = RspAgent.readLine(stdout); line != null; line = RspAgent.readLine(stdout)) {
        if (line.startsWith("0\r"))
          record = line;
        else if (line.matches("1[0-2]:.*"))
          agent.log("Module " + m.name + " " + LEVELS[line.charAt(1) - '0'] + ": " + line.substring(3));
      }
      int exit = p.waitFor();
      if (record == null)
        failure = "no data from the module (exit code " + exit + ")";
    } catch (IOException e) {
      failure = "module could not be started: " + e.getMessage();
    } catch (InterruptedException e) {
      failure = "module run interrupted";
    }
    record(m, s, record, failure);
  }

  /**
   * Keeps a data record: "0" \r data \r crossedMask \r forceAlertMask \r graphCount \r then
   * type \r key \r value \r per graph. Bit i of the crossed mask is threshold i as given.
   */
  private void record(AgentConfig.Module m, State s, String record, String failure) {
    long now = System.currentTimeMillis() / 1000;
    String data = failure;
    long mask = 0;
    List<String[]> graphs = new ArrayList<String[]>();
    if (record != null) {
      try {
        String[] f = record.split("\r", -1);
        data = f[1];
        mask = Long.parseLong(f[2].trim());
        int count = Integer.parseInt(f[4].trim());
        for (int i = 0; i < count; i++) {
          int type = Integer.parseInt(f[5 + 3 * i].trim());
          if (type < 0 || type > 9999)
            throw new NumberFormatException("graph type " + type);
          graphs.add(new String[] {Integer.toString(type), RspAgent.clean(f[6 + 3 * i], 1024), RspAgent.clean(f[7 + 3 * i], 1024)});
        }
      } catch (RuntimeException e) {
        data = "unreadable data from the module";
        mask = 0;
        graphs.clear();
      }
    }
    Run run = new Run(now, RspAgent.clean(data, 4096), graphs);
    agent.log("Module " + m.name + " ran: " + run.data);
    synchronized (this) {
      s.last = run;
      s.process = null;
      s.running = false;
      s.crossedSince.keySet().retainAll(m.thresholds);
      for (int i = 0; i < m.thresholds.size(); i++) {
        String t = m.thresholds.get(i);
        if (i < 63 && (mask >> i & 1) == 1) {
          if (!s.crossedSince.containsKey(t)) {
            s.crossedSince.put(t, now);
            agent.log("Module " + m.name + " crossed threshold \"" + t + "\"");
          }
        } else if (s.crossedSince.remove(t) != null)
          agent.log("Module " + m.name + " no longer crosses threshold \"" + t + "\"");
      }
      if (m.history) {
        s.history.add(run);
        while (s.history.size() > m.historyCount)
          s.history.removeFirst();
      }
    }
    if (m.history)
      saveMySQL(m.name, run);
  }

  /** The status poll answer, from the module count to the last graph value. */
  List<String> status() {
    List<AgentConfig.Module> mods = new ArrayList<AgentConfig.Module>();
    for (AgentConfig.Module m : agent.config.modules()) {
      if (!m.disabled)
        mods.add(m);
    }
    List<String> out = new ArrayList<String>();
    out.add(Integer.toString(mods.size()));
    synchronized (this) {
      for (AgentConfig.Module m : mods) {
        State s = state(m.name);
        List<String> thresholds = new ArrayList<String>();
        boolean any = false;
        for (String t : m.thresholds) {
          Long since = s.crossedSince.get(t);
          any |= since != null;
          thresholds.add(RspAgent.clean(t, 1024));
          thresholds.add(since != null ? "1" : "0");
          if (since != null)
            thresholds.add(since.toString());
        }
        out.add(RspAgent.clean(m.name, 256));
        out.add(m.location.length() == 0 ? "no location configured" : s.last.data);
        out.add(any ? "1" : "0");
        out.add(Integer.toString(m.thresholds.size()));
        out.addAll(thresholds);
        out.add(Integer.toString(s.last.graphs.size()));
        for (String[] g : s.last.graphs)
          out.addAll(Arrays.asList(g));
      }
    }
    return out;
  }

  /**
   * Answers a history listener request (after RSPHISG00): "0" host and module names; "1", host,
   * module: graph keys; "2", host, module, key, first, last, mode: records with first < time <
   * last ("\0" leaves a bound open), data lines (mode "1") or graph value and type (mode "0").
   */
  void history(InputStream in, OutputStream out) throws IOException {
    String mode = RspAgent.readLine(in);
    List<String> lines = new ArrayList<String>();
    if ("0".equals(mode)) {
      lines.add(RspAgent.clean(agent.getHost(), 256));
      lines.add("\r");
      synchronized (this) {
        for (Map.Entry<String, State> e : states.entrySet()) {
          if (!e.getValue().history.isEmpty())
            lines.add(RspAgent.clean(e.getKey(), 256));
        }
      }
    } else if ("1".equals(mode) || "2".equals(mode)) {
      String host = RspAgent.readLine(in);
      String module = RspAgent.readLine(in);
      List<Run> runs = new ArrayList<Run>();
      synchronized (this) {
        if (agent.getHost().equals(host) && states.containsKey(module))
          runs.addAll(states.get(module).history);
      }
      if (mode.equals("1")) {
        Set<String> keys = new LinkedHashSet<String>();
        for (Run r : runs) {
          for (String[] g : r.graphs)
            keys.add(g[1]);
        }
        lines.addAll(keys);
      } else {
        String key = RspAgent.readLine(in);
        long first = bound(RspAgent.readLine(in), Long.MIN_VALUE);
        long last = bound(RspAgent.readLine(in), Long.MAX_VALUE);
        boolean data = "1".equals(RspAgent.readLine(in));
        for (Run r : runs) {
          if (r.time <= first || r.time >= last)
            continue;
          if (data)
            lines.addAll(Arrays.asList(Long.toString(r.time), r.data));
          else {
            for (String[] g : r.graphs) {
              if (g[1].equals(key))
                lines.addAll(Arrays.asList(Long.toString(r.time), g[2], g[0]));
            }
          }
        }
      }
    }
    lines.add("\r");
    for (String line : lines)
      RspAgent.send(out, line);
  }

  private static long bound(String s, long open) {
    if (s == null || s.length() == 0 || s.charAt(0) == '\0')
      return open;
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return open;
    }
  }

  /** Writes a run into rsp_history and rsp_graph_history when the history type is MySQL. */
  private void saveMySQL(String module, Run run) {
    String[] db = agent.config.mysql();
    if (db == null)
      return;
    if (!db[4].matches("[A-Za-z0-9_]+")) {
      agent.log("MySQL history: invalid database name " + db[4]);
      return;
    }
    Properties p = new Properties();
    if (db[2].length() > 0)
      p.setProperty("user", db[2]);
    if (db[3].length() > 0)
      p.setProperty("password", db[3]);
    p.setProperty("createDatabaseIfNotExist", "true");
    p.setProperty("connectTimeout", "5000");
    p.setProperty("useSSL", "false");
    Connection c = null;
    try {
      Class.forName("org.gjt.mm.mysql.Driver");
      c = DriverManager.getConnection("jdbc:mysql://" + db[0] + ":" + db[1] + "/" + db[4] + "?autoReconnect=true", p);
      Statement st = c.createStatement();
      st.executeUpdate("create table if not exists rsp_history (host varchar(255) not null, "
        + "module varchar(255) not null, time bigint not null, data text, index (host(64), module(64), time))");
      st.executeUpdate("create table if not exists rsp_graph_history (host varchar(255) not null, "
        + "module varchar(255) not null, graphkey varchar(255) not null, time bigint not null, "
        + "graphdata varchar(255), type int, index (host(64), module(64), graphkey(64), time))");
      st.close();
      PreparedStatement ps = c.prepareStatement("insert into rsp_history (host, module, time, data) values (?, ?, ?, ?)");
      ps.setString(1, agent.getHost());
      ps.setString(2, module);
      ps.setLong(3, run.time);
      ps.setString(4, run.data);
      ps.executeUpdate();
      ps.close();
      ps = c.prepareStatement("insert into rsp_graph_history (host, module, graphkey, time, graphdata, type) values (?, ?, ?, ?, ?, ?)");
      for (String[] g : run.graphs) {
        ps.setString(1, agent.getHost());
        ps.setString(2, module);
        ps.setString(3, g[1]);
        ps.setLong(4, run.time);
        ps.setString(5, g[2]);
        ps.setInt(6, Integer.parseInt(g[0]));
        ps.executeUpdate();
      }
      ps.close();
    } catch (ClassNotFoundException e) {
      agent.log("MySQL history: no driver " + e.getMessage());
    } catch (SQLException e) {
      agent.log("MySQL history: " + e.getMessage());
    } finally {
      try {
        if (c != null)
          c.close();
      } catch (SQLException e) {}
    }
  }
}
