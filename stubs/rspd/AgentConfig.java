/*
 * Stand-in for the RSP monitoring agent (rspd), which is not part of this project: the agent's
 * configuration file, read and written with rspweb's own ConfigList, served on a configuration
 * get (RSPCG0000) and changed by a configuration set (RSPCP0000).
 */
package rspd;

import com.bravefen.application.util.ConfigArrayNode;
import com.bravefen.application.util.ConfigList;
import com.bravefen.application.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("unchecked")
class AgentConfig {
  private static final String[] SCALARS = {"syslog", "logFile", "verbose", "productKey",
    "checkForUpdates", "collectHardware", "poll", "port", "timeout", "maxConnections", "allowSSL",
    "sslCertificateDir", "allowAutoDiscover", "adMCastGroup", "adMCastPort"};
  private static final String[] HISTORY = {"type", "host", "port", "login", "password", "database",
    "retry", "persistent", "secure"};
  private static final String[] MODULE = {"disabled", "location", "history", "historyCount", "poll"};

  /** What the module runner needs of one configured module. */
  static class Module {
    String name;
    String location;
    boolean disabled;
    boolean history;
    int poll;
    int historyCount;
    List<String> thresholds = new ArrayList<String>(); // threshold texts, in bit order
    List<String[]> config = new ArrayList<String[]>(); // name, value pairs
  }

  private final String file;
  private final Logger log;
  private ConfigList conf;

  AgentConfig(String file, Logger log) {
    this.file = file;
    this.log = log;
  }

  /**
   * Reads the config file. Every entry rspweb's remote configuration pages know is declared
   * first, so unset ones are still served; thresholds and each module's config are open objects
   * that take any name. Returns false when a line was rejected (the rest is still read).
   */
  synchronized boolean load() {
    ConfigList c = new ConfigList(log);
    for (String s : SCALARS)
      c.add(ConfigList.CONFIG_SCALAR, s);
    c.add(ConfigList.CONFIG_ARRAY, "allow");
    c.add(ConfigList.CONFIG_ARRAY, "block");
    ConfigList h = (ConfigList)c.add(ConfigList.CONFIG_SINGLEOBJECT, "history");
    for (String s : HISTORY)
      h.add(ConfigList.CONFIG_SCALAR, s);
    ConfigList t = (ConfigList)c.add(ConfigList.CONFIG_INDEFOBJECT, "thresholds");
    t.add(ConfigList.CONFIG_ARRAY, "name");
    t.add(ConfigList.CONFIG_ARRAY, "mailto");
    declareModule((ConfigList)c.add(ConfigList.CONFIG_OBJECT, "module"));
    boolean ok = c.parse(file);
    conf = c;
    return ok;
  }

  private void declareModule(ConfigList m) {
    for (String s : MODULE)
      m.add(ConfigList.CONFIG_SCALAR, s);
    m.add(ConfigList.CONFIG_INDEFOBJECT, "config");
  }

  synchronized int timeout() {
    return number(scalar(conf, "timeout"), 30, 1, 3600);
  }

  synchronized boolean collectHardware() {
    return !isNo(scalar(conf, "collectHardware"));
  }

  /** host, port, login, password, database when the history type is MySQL, else null. */
  synchronized String[] mysql() {
    ConfigList h = (ConfigList)conf.get("history");
    if (!scalar(h, "type").equalsIgnoreCase("MySQL"))
      return null;
    String host = scalar(h, "host");
    String database = scalar(h, "database");
    return new String[] {host.length() == 0 ? "127.0.0.1" : host,
      Integer.toString(number(scalar(h, "port"), 3306, 1, 65535)), scalar(h, "login"),
      scalar(h, "password"), database.length() == 0 ? "rsp" : database};
  }

  /**
   * The configured modules. A module is given the thresholds whose text starts with its name
   * and a space (e.g. "login down" for module login), in the order of thresholds' name list.
   */
  synchronized List<Module> modules() {
    int defaultPoll = number(scalar(conf, "poll"), 60, 1, 86400);
    ConfigList th = (ConfigList)conf.get("thresholds");
    List<Module> ret = new ArrayList<Module>();
    for (Object o : (Vector)conf.get("module")) {
      ConfigList c = (ConfigList)o;
      if (c.getName() == null)
        continue;
      Module m = new Module();
      m.name = c.getName();
      m.location = scalar(c, "location");
      m.disabled = isYes(scalar(c, "disabled"));
      m.history = !isNo(scalar(c, "history"));
      m.poll = number(scalar(c, "poll"), defaultPoll, 1, 86400);
      m.historyCount = number(scalar(c, "historyCount"), 1000, 1, 100000);
      for (String name : values(th, "name")) {
        String text = scalar(th, name + ".threshold");
        if (text.startsWith(m.name + " "))
          m.thresholds.add(text);
      }
      for (Object e : ((ConfigList)c.get("config")).getData()) {
        Vector v = (Vector)e;
        for (String value : values((ConfigList)c.get("config"), (String)v.get(0)))
          m.config.add(new String[] {(String)v.get(0), value});
      }
      ret.add(m);
    }
    return ret;
  }

  /** The lines of a configuration get, up to and with the final "\r". */
  synchronized List<String> lines() {
    List<String> out = new ArrayList<String>();
    lines(conf, out);
    return out;
  }

  private void lines(ConfigList l, List<String> out) {
    for (Object o : l.getData()) {
      Vector e = (Vector)o;
      int type = ((Integer)e.get(1)).intValue();
      String key = RspAgent.clean((String)e.get(0), 256);
      if (type == ConfigList.CONFIG_SCALAR) {
        String value = RspAgent.clean(scalar(l, (String)e.get(0)), 256);
        out.addAll(Arrays.asList("0", key, value.length() == 0 ? " " : value));
      } else if (type == ConfigList.CONFIG_ARRAY) {
        out.addAll(Arrays.asList("1", key));
        for (String v : values(l, (String)e.get(0)))
          out.add(RspAgent.clean(v, 256));
        out.add("\r");
      } else if (type == ConfigList.CONFIG_SINGLEOBJECT || type == ConfigList.CONFIG_INDEFOBJECT) {
        out.addAll(Arrays.asList(Integer.toString(type), key));
        lines((ConfigList)e.get(2), out);
      } else if (type == ConfigList.CONFIG_OBJECT) {
        out.addAll(Arrays.asList("5", key));
        for (Object i : (Vector)e.get(2)) {
          ConfigList instance = (ConfigList)i;
          if (instance.getName() != null) {
            out.add(RspAgent.clean(instance.getName(), 256));
            lines(instance, out);
          }
        }
        out.add("\r");
      }
    }
    out.add("\r");
  }

  /**
   * Reads the records of a configuration set up to the client's final "\r", as one String[] each:
   * {"a"|"d"|"b"|"e", name} to add or delete a module or threshold; {"0", var, obj, value} or
   * {"1", var, obj, values...} for a scalar or an array (obj " " is the top level); {"config",
   * module, name, value, name, value...} for the whole config object of a module.
   */
  static List<String[]> readChanges(InputStream in) throws IOException {
    List<String[]> ret = new ArrayList<String[]>();
    for (String first = need(in); !first.equals("\r"); first = need(in)) {
      List<String> r = new ArrayList<String>();
      if (first.equals(" ")) {
        String name = need(in);
        r.add(need(in));
        r.add(name);
      } else if (first.equals("config")) {
        r.add(first);
        r.add(need(in));
        for (String kind = need(in); !kind.equals("\r"); kind = need(in)) {
          String key = need(in);
          if (kind.equals("0")) {
            r.add(key);
            r.add(need(in));
          } else if (kind.equals("1")) {
            for (String v = need(in); !v.startsWith("\r"); v = need(in)) {
              r.add(key);
              r.add(v);
            }
          } else
            throw new IOException("Unknown config entry type " + kind);
        }
      } else {
        String obj = need(in);
        String kind = need(in);
        r.addAll(Arrays.asList(kind, first, obj));
        if (kind.equals("0"))
          r.add(need(in));
        else if (kind.equals("1")) {
          for (String v = need(in); !v.startsWith("\r"); v = need(in))
            r.add(v);
        } else
          throw new IOException("Unknown change type " + kind);
      }
      ret.add(r.toArray(new String[0]));
    }
    return ret;
  }

  private static String need(InputStream in) throws IOException {
    String s = RspAgent.readLine(in);
    if (s == null)
      throw new IOException("Configuration set ended early");
    return s;
  }

  /** Applies the records of readChanges and writes the config file back. */
  synchronized void apply(List<String[]> changes) throws IOException {
    ConfigList th = (ConfigList)conf.get("thresholds");
    Vector mods = (Vector)conf.get("module");
    for (String[] r : changes) {
      String op = r[0];
      if (op.equals("a") && module(r[1]) == null) {
        ConfigList m = new ConfigList(log);
        declareModule(m);
        m.setName(r[1]);
        // The unnamed first element is the parser's template: a new module takes its place.
        if (!mods.isEmpty() && ((ConfigList)mods.get(0)).getName() == null)
          mods.set(0, m);
        else
          mods.add(m);
        note("module " + r[1] + " added");
      } else if (op.equals("d") && module(r[1]) != null) {
        mods.remove(module(r[1]));
        note("module " + r[1] + " deleted");
      } else if (op.equals("b")) {
        List<String> names = values(th, "name");
        if (!names.contains(r[1]))
          names.add(r[1]);
        put(th, "name", names, true, false);
        note("threshold " + r[1] + " added");
      } else if (op.equals("e")) {
        List<String> names = values(th, "name");
        names.remove(r[1]);
        put(th, "name", names, true, false);
        for (Iterator i = th.getData().iterator(); i.hasNext(); ) {
          if (((String)((Vector)i.next()).get(0)).startsWith(r[1] + "."))
            i.remove();
        }
        note("threshold " + r[1] + " deleted");
      } else if (op.equals("config") && module(r[1]) != null) {
        ConfigList c = new ConfigList(log);
        c.setName("config");
        for (int i = 2; i + 1 < r.length; i += 2) {
          List<String> v = values(c, r[i].trim());
          v.add(r[i + 1]);
          put(c, r[i].trim(), v, v.size() > 1, true);
        }
        Vector e = entry(module(r[1]), "config");
        e.setSize(2);
        e.add(c);
        note("config of module " + r[1] + " changed");
      } else if (op.equals("0") || op.equals("1")) {
        String obj = r[2].trim();
        ConfigList target = obj.length() == 0 ? conf
          : obj.equals("history") || obj.equals("thresholds") ? (ConfigList)conf.get(obj) : module(obj);
        List<String> v = new ArrayList<String>(Arrays.asList(r).subList(3, r.length));
        String where = (obj.length() == 0 ? "" : obj + ".") + r[1];
        if (target != null && put(target, r[1].trim(), v, op.equals("1"), obj.equals("thresholds")))
          note(where + " changed");
        else
          note("change of unknown entry " + where + " ignored");
      } else
        note("configuration change " + op + " " + r[1] + " ignored");
    }
    if (!conf.save(file))
      throw new IOException("Unable to write " + file);
    note("configuration written to " + file);
  }

  private void note(String s) {
    log.log(Logger.LOGTYPE_NOTE, s);
  }

  private ConfigList module(String name) {
    for (Object o : (Vector)conf.get("module")) {
      if (name.equals(((ConfigList)o).getName()))
        return (ConfigList)o;
    }
    return null;
  }

  /**
   * Sets a scalar or array entry of a list to the given values (none unsets it; blank values are
   * dropped). Only an open list takes new names, and drops a name that loses its values.
   */
  private static boolean put(ConfigList l, String name, List<String> values, boolean array, boolean open) {
    List<String> clean = new ArrayList<String>();
    for (String s : values) {
      if (s.trim().length() > 0)
        clean.add(s.trim());
    }
    Vector e = entry(l, name);
    if (e == null && (!open || name.length() == 0))
      return false;
    if (e == null) {
      l.add(ConfigList.CONFIG_SCALAR, name);
      e = entry(l, name);
    }
    int type = ((Integer)e.get(1)).intValue();
    if (type != ConfigList.CONFIG_SCALAR && type != ConfigList.CONFIG_ARRAY)
      return false;
    e.setSize(2);
    if (clean.isEmpty() && open)
      l.getData().remove(e);
    else if (array || clean.size() > 1 || type == ConfigList.CONFIG_ARRAY) {
      Vector nodes = new Vector();
      for (String s : clean)
        nodes.add(new ConfigArrayNode(name, s));
      e.set(1, new Integer(ConfigList.CONFIG_ARRAY));
      e.add(nodes);
    } else if (!clean.isEmpty())
      e.add(clean.get(0));
    return true;
  }

  private static Vector entry(ConfigList l, String name) {
    for (Object o : l.getData()) {
      if (name.equals(((Vector)o).get(0)))
        return (Vector)o;
    }
    return null;
  }

  /** The value of a scalar (the first one of an array), or "" when unset. */
  private static String scalar(ConfigList l, String name) {
    List<String> v = values(l, name);
    return v.isEmpty() ? "" : v.get(0);
  }

  /** The values of a scalar or an array entry, in order; empty when unset or unknown. */
  private static List<String> values(ConfigList l, String name) {
    List<String> ret = new ArrayList<String>();
    Vector e = entry(l, name);
    if (e == null || e.size() < 3)
      return ret;
    if (e.get(2) instanceof String)
      ret.add(((String)e.get(2)).trim());
    else if (e.get(2) instanceof Vector) {
      for (Object o : (Vector)e.get(2))
        ret.add(((ConfigArrayNode)o).getData().trim());
    }
    ret.removeAll(Collections.singleton(""));
    return ret;
  }

  private static int number(String s, int dflt, int min, int max) {
    try {
      return Math.max(min, Math.min(max, Integer.parseInt(s.trim())));
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  private static boolean isYes(String s) {
    return s.equals("1") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on");
  }

  private static boolean isNo(String s) {
    return s.equals("0") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off");
  }
}
