/*
 * Stand-in for the RSP monitoring agent (rspd), which is not part of this project: the hardware
 * list it sends on RSPINV000, read from this machine (/proc on Linux, else what Java knows).
 */
package rspd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Hardware {

  /** Key and value lines, in turn; "; " in a value is shown by rspweb as a line break. */
  static List<String> describe(String hostName) {
    List<String> ret = new ArrayList<String>();
    add(ret, "Host name", hostName);
    String os = System.getProperty("os.name") + " " + System.getProperty("os.version");
    String pretty = field(read("/etc/os-release"), "PRETTY_NAME=", "=");
    add(ret, "Operating system", pretty == null ? os : pretty.replace("\"", "") + " (" + os + ")");

    List<String> cpuinfo = read("/proc/cpuinfo");
    String model = field(cpuinfo, "model name", ":");
    if (model == null && field(cpuinfo, "CPU implementer", ":") != null)
      model = "implementer " + field(cpuinfo, "CPU implementer", ":") + ", part " + field(cpuinfo, "CPU part", ":");
    add(ret, "Processor", (model == null ? "" : model + ", ") + System.getProperty("os.arch"));
    int count = 0;
    for (String line : cpuinfo) {
      if (line.startsWith("processor"))
        count++;
    }
    add(ret, "Processor count", Integer.toString(count > 0 ? count : Runtime.getRuntime().availableProcessors()));

    String mem = field(read("/proc/meminfo"), "MemTotal:", ":");
    if (mem != null && mem.endsWith(" kB"))
      add(ret, "Memory", Long.parseLong(mem.substring(0, mem.length() - 3).trim()) / 1024 + " MB");

    // Mounted devices with their sizes; without /proc/mounts, the file system roots.
    Map<String, File> disks = new LinkedHashMap<String, File>();
    Set<String> devices = new HashSet<String>();
    for (String line : read("/proc/mounts")) {
      String[] f = line.split(" ");
      if (f.length > 2 && f[0].startsWith("/") && devices.add(f[0]))
        disks.put(f[0] + " on " + f[1] + " (" + f[2] + ")", new File(f[1]));
    }
    if (disks.isEmpty()) {
      for (File root : File.listRoots())
        disks.put(root.getPath(), root);
    }
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String, File> d : disks.entrySet()) {
      b.append(b.length() > 0 ? "; " : "").append(d.getKey()).append(": ")
        .append(d.getValue().getTotalSpace() >> 20).append(" MB, ")
        .append(d.getValue().getUsableSpace() >> 20).append(" MB free");
    }
    add(ret, "Disks", b.toString());
    return ret;
  }

  private static void add(List<String> ret, String key, String value) {
    ret.add(key);
    ret.add(value.length() == 0 ? "unknown" : value);
  }

  /** The trimmed text after sep on the first line starting with key, or null. */
  private static String field(List<String> lines, String key, String sep) {
    for (String line : lines) {
      if (line.startsWith(key) && line.indexOf(sep) != -1)
        return line.substring(line.indexOf(sep) + 1).trim();
    }
    return null;
  }

  private static List<String> read(String file) {
    List<String> ret = new ArrayList<String>();
    try {
      BufferedReader r = new BufferedReader(new FileReader(file));
      try {
        for (String line = r.readLine(); line != null; line = r.readLine())
          ret.add(line);
      } finally {
        r.close();
      }
    } catch (IOException e) {
      // Not on Linux: the caller falls back to what Java knows.
    }
    return ret;
  }
}
