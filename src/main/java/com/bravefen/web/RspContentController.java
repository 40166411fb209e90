/*
 * Builds an HTML fragment describing a tree of monitored servers for a Spring MVC view.
 * handleRequest reads the request parameters, and rspData picks one of three renderers: a list, a
 * colored grid, or a folding At-A-Glance view, with the list as the default. Each renderer walks
 * the tree from ac.getRSPServers() in preorder and locks each node while reading it. It treats
 * String user objects as groups and RspServer user objects as hosts, whose getData() vector of
 * RspModule entries gives per-module status. breakLine escapes and wraps module text for the list
 * and At-A-Glance views, and setApplicationContainer must run before any request because every
 * renderer reads ac.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.rsplib.RspModule;
import com.bravefen.rsplib.RspServer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;

/**
 * Stores no per-request state in fields; each render builds its output in a local StringBuffer and
 * returns it as a string.
 */
public class RspContentController implements Controller {
  private static Log log = LogFactory.getLog(RspContentController.class);
  /**
   * Source of the server tree; it stays null until setApplicationContainer is called, and every
   * renderer dereferences it.
   */
  private ApplicationContainer ac;
  /**
   * Grid cell backgrounds. A crossed threshold and a disconnected server share the same red, so
   * the grid cannot tell them apart by color. The gray one marks a host that has never reported
   * data.
   */
  private static final String DEFAULT_OK_GRID_COLOR = "#bafaac";
  private static final String DEFAULT_SERVER_DOWN_GRID_COLOR = "#ff8282";
  private static final String DEFAULT_THRESH_CROSSED_GRID_COLOR = "#ff8282";
  private static final String DEFAULT_UNREACHABLE_GRID_COLOR = "#ededed";

  public ApplicationContainer getApplicationContainer() {
    return ac;
  }

  public void setApplicationContainer(ApplicationContainer ac) {
    this.ac = ac;
  }

  /**
   * Returns orig HTML-escaped, with "<br>" added after some separators that are followed by a
   * space and are not inside quotes. A period always gets a break. A ';' or ',' gets one only once
   * the text since the last break exceeds maxCharPerLine.
   */
  private String breakLine(String orig) {
    int maxCharPerLine = 50;
    int iffyChars = orig.length();
    int breaks = 0;
    int lastBreak = 0;

    // Short strings skip the scan and are escaped in one call; a 49-character string is never
    // wrapped.
    if (iffyChars < maxCharPerLine) {
      return HtmlUtils.htmlEscape(orig);
    }

    StringBuffer replacement = new StringBuffer();
    for (int i=0; i < orig.length(); i++) {
      // Each character is escaped on its own, so "<br>" can be inserted between escaped characters
      // without being escaped itself.
      replacement.append(HtmlUtils.htmlEscape(String.valueOf(orig.charAt(i))));
      // The i < length - 1 test guards the charAt(i+1) lookahead, so a separator at the very end
      // never causes a break.
      if (i < orig.length() - 1 && (orig.charAt(i) == '.' || orig.charAt(i) == ';' ||
          orig.charAt(i) == ',') && orig.charAt(i+1) == ' ') {
        /* make sure it's not part of an IP address */
        if (orig.charAt(i) != '.' || orig.charAt(i+1) < '0' || orig.charAt(i+1) > '9') {
          /* count quotes before this position to skip quoted text */
          int sqToggle = 0;
          int dqToggle = 0;
          // Quotes are recounted from the start for every candidate separator, which makes the
          // scan quadratic in the length of strings with many separators. An odd count of either
          // quote kind means the separator sits inside quoted text.
          for (int j=0; j < i; j++) {
            if (orig.charAt(j) == '\'') {
              sqToggle++;
            } else if (orig.charAt(j) == '"') {
              dqToggle++;
            }
          }
          if (sqToggle % 2 == 0 && dqToggle % 2 == 0) {
            /* if it's a period, just break it, if not make sure it's
             * not too long
             */
            int pos = i + breaks * 4;
            if (orig.charAt(i) == '.' || pos - lastBreak > maxCharPerLine) {
              replacement.append("<br>");
              lastBreak = pos;
              breaks++;
            }
          }
        }
      }
    }
    /* if no breaks inserted, just return original, we're done */
    if (breaks == 0) {
      // When no break was inserted, the result equals the escaped original, so it is escaped in
      // one call instead.
      return HtmlUtils.htmlEscape(orig);
    } else {
      return replacement.toString();
    }
  }

  /**
   * Builds table rows for the list view. nodeType "All" shows every node. "node" together with a
   * server shows only the node whose text equals server, with no header or host cell. Any other
   * value shows only nodes that have an ancestor with that name. nodeIndex is each node's preorder
   * position in the whole tree, counted before filtering, and it goes into the log, config and
   * module links.
   */
  private String renderAsList(HttpServletRequest request, String nodeType, String server) {
    Enumeration enumeration;
    RspModule module;
    RspServer svr;
    Vector data;
    StringBuffer sb = new StringBuffer();
    int nodeIndex;
    int headerPrinted = 0;
    int matched = 0;

    /* See if specified server exists. */
    if (server != null) {
      // The first pass only checks that server names some node, either a host by toString or a
      // group by its String user object.
      for (enumeration = ac.getRSPServers().preorderEnumeration();
          enumeration.hasMoreElements(); ) {
        DefaultMutableTreeNode tn =
          (DefaultMutableTreeNode)enumeration.nextElement();

        // The node is read under its own monitor; the break leaves both the synchronized block and
        // the loop.
        synchronized (tn) {
          if (tn.getUserObject() instanceof RspServer) {
            RspServer rs = (RspServer)tn.getUserObject();

            if (rs.toString().equals(server)) {
              matched = 1;
              break;
            }
          } else if (tn.getUserObject() instanceof String) {
            if (tn.getUserObject().equals(server)) {
              matched = 1;
              break;
            }
          }
        }
      }

      // An unknown name produces a single error row, and the second pass below is skipped
      // entirely.
      if (matched == 0) {
        sb.append("<tr><td width=\"100%\" colspan=\"3\">");
        sb.append("System '");
        sb.append(HtmlUtils.htmlEscape(server));
        sb.append("' not configured.  Check rspweb.conf");
        sb.append("</td></tr>\n");
      }
    }

    if (server == null || (server != null && matched != 0)) {
      // The second pass renders the nodes; every path through it increments nodeIndex once per
      // tree node, including skipped ones.
      nodeIndex = 0;
      for (enumeration = ac.getRSPServers().preorderEnumeration();
          enumeration.hasMoreElements(); ) {
        DefaultMutableTreeNode dmt =
          (DefaultMutableTreeNode)enumeration.nextElement();
        svr = null;

        synchronized (dmt) {
          if (!nodeType.equals("All")) {
            // When nodeType is "node" but server is null, no node is filtered out, and the whole
            // tree is rendered without the header.
            if (nodeType.equals("node") && server != null) {
              if (!server.equals(dmt.toString())) {
                nodeIndex++;
                continue;
              }
            } else if (!nodeType.equals("node")) {
              /* need to verify host is a member of this group before
               * showing it....
               */
              matched = 0;
              TreeNode t;
              // The walk starts at the parent, so the group node named by nodeType is not itself
              // shown. The walk does not stop at the first match, but the result is the same.
              for (t = dmt.getParent(); t != null; t = t.getParent()) {
                if (t.toString().equals(nodeType)) {
                  matched = 1;
                }
              }

              if (matched == 0) {
                nodeIndex++;
                continue;
              }
            }
          }

          /* if it's just a single node, then don't show the header info */
          if (headerPrinted == 0 && !nodeType.equals("node")) {
            sb.append("<tr><td colspan=\"2\" width=\"100\"><b>Name</b></td>");
            sb.append("<td width=\"440\"><b>System Report</b></td></tr>");
            headerPrinted = 1;
          }

          if (dmt.getUserObject() instanceof RspServer) {
            svr = (RspServer)dmt.getUserObject();

            // The host cell is emitted only outside single-node view. A host with no data yet gets
            // a pink row. A connected host gets a plain row. A disconnected host that has reported
            // data gets red text.
            if (!nodeType.equals("node")) {
              /* red warning if no data reported yet and RSP is unreachable */
              if (svr.getData() == null) {
                sb.append("<tr bgcolor=\"#FFD5D5\"><td valign=\"top\">");
              } else if (svr.isConnected()) {
                sb.append("<tr><td valign=\"top\">");
              } else {
                sb.append("<tr><td valign=\"top\"><font size=\"2\" ");
                sb.append("face=\"verdana, arial, helvetica, sans-serif\" ");
                sb.append("color=\"red\">");
              }

              sb.append("<font size=\"2\" ");
              sb.append("face=\"verdana, arial, helvetica, sans-serif\"");

              if (svr.getData() != null) {
                if (!svr.isConnected()) {
                  sb.append(" color=\"red\"");
                }
              }

              sb.append(">");
              // Indentation is two non-breaking spaces per tree level.
              for (int i=0; i < dmt.getLevel(); i++) {
                sb.append("&nbsp;&nbsp;");
              }
              sb.append("<a href=\"");
              sb.append(request.getContextPath());
              sb.append("/host.html?value=");
              sb.append(svr.toString());
              sb.append("\">");

              String svrItem = svr.toString();
              // Names of 15 or more characters keep their first 13 and gain "...". A 20-character
              // name shows as 16 characters, and a 14-character name is shown whole.
              if (svrItem.length() >= 15) {
                svrItem = svrItem.substring(0,13) + "...";
              }

              sb.append(svrItem);
              sb.append("</a>");

              sb.append("</td><td valign=\"top\">");
              sb.append("<a href=\"");
              sb.append(request.getContextPath());
              sb.append("/log.html?server=");
              sb.append(nodeIndex);
              sb.append("\">");
              sb.append("<img src=\"images/i.gif\" ");
              sb.append("alt=\"View server log\" ");
              sb.append("title=\"View server log\" ");
              sb.append("border=\"0\">");
              sb.append("</a>");
              sb.append("<a href=\"");
              sb.append(request.getContextPath());
              sb.append("/remoteConfig.html?node=");
              sb.append(nodeIndex);
              sb.append("\">");
              sb.append("<img src=\"images/w.gif\" ");
              sb.append("alt=\"Configure server\" ");
              sb.append("title=\"Configure server\" ");
              sb.append("border=\"0\">");
              sb.append("</a>");
              sb.append("</font>");
              sb.append("</td><td>");
            }
          } else if (dmt.getUserObject() instanceof String) {
            sb.append("<tr>");
            sb.append("<td valign=\"top\" colspan=\"3\">");

            for (int i=0; i < dmt.getLevel(); i++) {
              sb.append("&nbsp;&nbsp;");
            }

            if (!dmt.getUserObject().toString().equals("All")) {
              sb.append("<a href=\"");
              sb.append(request.getContextPath());
              sb.append("/main.html?mode=");
              sb.append(dmt.getUserObject().toString());
              sb.append("\">");
            }

            sb.append(dmt.getUserObject().toString());

            if (!dmt.getUserObject().toString().equals("All")) {
              sb.append("</a>");
            }

            sb.append(" ");
            sb.append("<a href=\"");
            sb.append(request.getContextPath());
            sb.append("/remoteConfig.html?node=");
            sb.append(nodeIndex);
            sb.append("\">");
            sb.append("<img src=\"images/w.gif\" ");
            sb.append("alt=\"Configure group\" ");
            sb.append("title=\"Configure a group\" ");
            sb.append("border=\"0\">");
            sb.append("</a>");
            sb.append("</td>");
            sb.append("<td>&nbsp;</td>");
            // The continue skips the shared row close and increment at the end of the loop, so the
            // index is advanced here.
            nodeIndex++;
            continue;
          }

          // svr stays null only for user objects that are neither hosts nor groups, and those
          // nodes get just the closing cells.
          if (svr != null) {
            data = svr.getData();
            // A host with no data gets a message. In single-node view it also gets the same nested
            // table wrapper used for modules.
            if (data == null) {
              if (nodeType.equals("node")) {
                sb.append("<tr>\n");
                sb.append("<td width=\"20\" bgcolor=\"#FFFFFF\">&nbsp;</td>\n");
                sb.append("<td>\n");
                sb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"0\" border=\"0\" bgcolor=\"#FFFFFF\">\n");
                sb.append("<tr>\n");
                sb.append("<td bgcolor=\"#FFFFFF\">\n");
                sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"0\" border=\"0\">\n");
                sb.append("<tr bgcolor=\"#FFD5D5\"><td>Server unreachable.</td></tr>");
              } else {
            	  sb.append("Server unreachable.</td><td>");
              }
            } else {
              Enumeration modules = data.elements();
              int bgColors = 0;

              // Single-node view puts all modules in one nested table. The other views open an
              // outer gray frame and give each module its own framed table.
              if (nodeType.equals("node")) {
                sb.append("<tr>\n");
                sb.append("<td width=\"20\" bgcolor=\"#FFFFFF\">&nbsp;</td>\n");
                sb.append("<td>\n");
                sb.append("<table width=\"100%\" cellpadding=\"1\" cellspacing=\"0\" border=\"0\" bgcolor=\"#FFFFFF\">\n");
                sb.append("<tr>\n");
                sb.append("<td bgcolor=\"#FFFFFF\">\n");
                sb.append("<table width=\"100%\" cellpadding=\"2\" cellspacing=\"0\" border=\"0\">\n");
              } else {
                sb.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" align=\"center\" bgcolor=\"#EAEAEA\">\n");
                sb.append("<tr><td>\n");
                sb.append("<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"left\" bgcolor=\"#EAEAEA\">\n");
                sb.append("<tr><td>\n");
              }

              while (modules.hasMoreElements()) {
                module = (RspModule)modules.nextElement();

                if (nodeType.equals("node")) {
                  // A crossed threshold always gets the pink row. Otherwise bgColors alternates
                  // rows between white and light blue, starting with white for the first module.
                  if (module.threshCrossed()) {
                    sb.append("<tr bgcolor=\"#FFD5D5\">\n");
                  } else {
                    if (bgColors % 2 == 0) {
                      sb.append("<tr bgcolor=\"");
                      sb.append("FFFFFF\">\n");
                    } else {
                      sb.append("<tr bgcolor=\"");
                      sb.append("#EEF6FF\">\n");
                    }
                  }
                } else {
                  sb.append("<table width=\"100%\" border=\"0\" ");
                  sb.append("cellpadding=\"1\" cellspacing=\"0\" ");
                  sb.append("align=\"center\" bgcolor=\"#EAEAEA\">\n");
                  sb.append("<tr><td>\n");
                  if (bgColors % 2 == 0) {
                    sb.append("<table width=\"100%\" border=\"0\" ");
                    sb.append("cellpadding=\"0\" cellspacing=\"0\" align=\"left\" ");
                    sb.append("bgcolor=\"#FFFFFF\">\n");
                  } else {
                    sb.append("<table width=\"100%\" border=\"0\" ");
                    sb.append("cellpadding=\"0\" cellspacing=\"0\" align=\"left\" ");
                    sb.append("bgcolor=\"#EEF6FF\">\n");
                  }

                  if (module.threshCrossed()) {
                    sb.append("<tr bgcolor=\"#FFD5D5\">\n");
                  } else {
                    sb.append("<tr>\n");
                  }
                }

                // An empty module data string gets a gray "No data available" cell. Otherwise the
                // data is wrapped by breakLine and shown normally or, when the host is
                // disconnected, in gray.
                if (module.getData().equals("")) {
                  if (nodeType.equals("node")) {
                    sb.append("<td valign=\"top\" width=\"140\">");
                  } else {
                    sb.append("<td valign=\"top\" align=\"left\" width=\"13%\">");
                  }
                  sb.append("<font size=\"2\" color=\"gray\">");
                  sb.append("<a href=\"");
                  sb.append(request.getContextPath());
                  sb.append("/module.html?server=");
                  sb.append(nodeIndex);
                  sb.append("&module=");
                  // Module names are escaped both in the query string and in the link text.
                  sb.append(HtmlUtils.htmlEscape(module.getName()));
                  sb.append("\">");
                  sb.append(HtmlUtils.htmlEscape(module.getName()));
                  sb.append("</font></td>\n");
                  sb.append("<td align=\"left\"><font size=\"2\" color=\"gray\">");
                  sb.append("No data available for this module.");
                  sb.append("</font></td></tr>\n");
                } else {
                  if (svr.isConnected()) {
                    if (nodeType.equals("node")) {
                      sb.append("<td valign=\"top\" width=\"140\">");
                    } else {
                      sb.append("<td valign=\"top\" align=\"left\" width=\"13%\">");
                    }
                    sb.append("<font size=\"2\">");
                    sb.append("<a href=\"");
                    sb.append(request.getContextPath());
                    sb.append("/module.html?server=");
                    sb.append(nodeIndex);
                    sb.append("&module=");
                    sb.append(HtmlUtils.htmlEscape(module.getName()));
                    sb.append("\">");
                    sb.append(HtmlUtils.htmlEscape(module.getName()));
                    sb.append("</font></td>\n");
                    sb.append("<td align=\"left\"><font size=\"2\">");
                    sb.append(breakLine(module.getData()));
                    sb.append("</font></td></tr>\n");
                  } else {
                    if (nodeType.equals("node")) {
                      sb.append("<td valign=\"top\" width=\"140\">");
                    } else {
                      sb.append("<td valign=\"top\" align=\"left\" width=\"13%\">");
                    }
                    sb.append("<font size=\"2\" color=\"gray\">");
                    sb.append("<a href=\"");
                    sb.append(request.getContextPath());
                    sb.append("/module.html?server=");
                    sb.append(nodeIndex);
                    sb.append("&module=");
                    sb.append(HtmlUtils.htmlEscape(module.getName()));
                    sb.append("\">");
                    sb.append(HtmlUtils.htmlEscape(module.getName()));
                    sb.append("</font></td>\n");
                    sb.append("<td align=\"left\"><font size=\"2\" ");
                    sb.append("color=\"gray\">");
                    sb.append(breakLine(module.getData()));
                    sb.append("</font></td></tr>\n");
                  }
                }

                // Outside single-node view, the per-module table opened above is closed after each
                // module.
                if (!nodeType.equals("node")) {
                  sb.append("</table></td></tr></table>\n");
                }
                bgColors++;
              }

              if (nodeType.equals("node")) {
                sb.append("</table></td></tr>");
              } else {
                sb.append("</td></tr></table></td></tr></table>\n");
              }

              // The spacer row depends only on whether any tree node follows, so it also appears
              // before nodes that the filter will then skip.
              if (enumeration.hasMoreElements()) {
                if (svr.getData() != null) {
                  sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
                }
              }
            }
          }
          sb.append("</td></tr>");
          // Hosts and unrecognised nodes reach this increment, groups use their own, and filtered
          // nodes use the continue paths.
          nodeIndex++;
        }
      }
    }

    return sb.toString();
  }

  /**
   * Builds a table of colored cells, one per host, and shows no group nodes. A null or "All"
   * nodeType shows every host. Otherwise a host is shown only if an ancestor's name equals
   * nodeType. Neither the request nor the server parameter is used.
   */
  public String renderAsGrid(String nodeType) {
    Enumeration enumeration;
    StringBuffer sb = new StringBuffer();
    Vector getEm = new Vector();
    RspServer svr;

    /* stick this flag in so filtering by group still works in Grid mode */
    int matched = 0;

    sb.append("<table width=\"100%\" height=\"100%\" cellpadding=\"0\" ");
    sb.append("cellspacing=\"1\" border=\"0\">");

    for (enumeration = ac.getRSPServers().preorderEnumeration();
        enumeration.hasMoreElements(); ) {
      DefaultMutableTreeNode tn =
        (DefaultMutableTreeNode)enumeration.nextElement();

      synchronized (tn) {
        if (tn.getUserObject() instanceof RspServer) {
          /* if only showing one group ..... */
          if (nodeType == null || nodeType.equals("All")) {
            getEm.add((RspServer)tn.getUserObject());
          } else {
            matched = 0;
            // The walk starts at the parent and runs to the root; any matching ancestor admits the
            // host.
            for (TreeNode t = tn.getParent(); t != null; t = t.getParent()) {
              if (t.toString().equals(nodeType)) {
                matched = 1;
              }
            }

            if (matched != 0) {
              getEm.add((RspServer)tn.getUserObject());
            }
          }
        }
      }
    }

    int rows = 0;
    int columns;
    // The column count depends on how many hosts are shown: 4 gives 2 columns, 5–6 give 3, and 7–8
    // give 4. Every other count, including 1–3 and 9 or more, gives 5.
    if (getEm.size() == 4) {
      columns = 2;
    } else if (getEm.size() == 5 || getEm.size() == 6) {
      columns = 3;
    } else if (getEm.size() == 7 || getEm.size() == 8) {
      columns = 4;
    } else {
      columns = 5;
    }

    rows = 0;
    for (enumeration = getEm.elements(); enumeration.hasMoreElements(); ) {
      svr = (RspServer)enumeration.nextElement();
      // rows actually counts the cells placed in the current table row; reaching columns starts a
      // new row. With 7 hosts and 4 columns, the rows hold 4 and 3 cells.
      if (rows >= columns) {
        sb.append("</tr>\n<tr>");
        rows = 0;
      }

      String bgColor = "";
      String svrStatus;
      Vector data = svr.getData();
      // A host with no data is gray. A connected host is green unless any module crossed its
      // threshold, which turns it red. A disconnected host that has data is red.
      if (data == null) {
        svrStatus = DEFAULT_UNREACHABLE_GRID_COLOR;
      } else if (svr.isConnected()) {
        svrStatus = DEFAULT_OK_GRID_COLOR;

        for (Enumeration e = data.elements(); e.hasMoreElements(); ) {
          RspModule rm = (RspModule)e.nextElement();
          if (rm.threshCrossed()) {
            svrStatus = DEFAULT_THRESH_CROSSED_GRID_COLOR;
          }
        }
      } else {
        svrStatus = DEFAULT_SERVER_DOWN_GRID_COLOR;
      }

      sb.append("<td style=\"background-color:");
      sb.append(svrStatus);
      sb.append("; width:");
      // Both sizes use integer division. With 10 hosts and 5 columns, each cell is 20% wide and 2%
      // high.
      sb.append(100/columns);
      sb.append("%; height:");
      sb.append(getEm.size() / columns);
      sb.append("%;\">");
      sb.append("<div style=\"position:inline; margin-left:5px; ");
      sb.append("margin-right:5px; height:100%;\">\n");
      sb.append("<span style=\"font-size:3em; font-style:italic; ");
      sb.append("color:#2a2a2a; margin-left:2px;\">\n");
      // Long names are cut to 13 characters plus "..." as in the list view, but here the name is
      // not HTML-escaped.
      if (svr.toString().length() >= 15) {
        sb.append(svr.toString().substring(0, 13));
        sb.append("...");
      } else {
        sb.append(svr.toString());
      }
      sb.append("</span>\n");
      sb.append("<br><br>\n");
      sb.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" ");
      sb.append("border=\"0\">\n");
      sb.append("<tr><td>\n");

      boolean found = false;
      StringBuffer sb2 = new StringBuffer();
      Vector activeData = svr.getData();
      // Crossed module names are gathered into a comma-separated list, with found marking whether
      // a separator is needed.
      if (svr.getData() != null) {
        for (Enumeration e = activeData.elements(); e.hasMoreElements();) {
          RspModule module = (RspModule)e.nextElement();
          if (module.threshCrossed()) {
            if (found) {
              sb2.append(", ");
            }
            sb2.append(HtmlUtils.htmlEscape(module.getName()));
            found = true;
          }
        }
      }

      // Crossed thresholds are listed whenever data exists, even for a disconnected host. A
      // disconnected host with data but no crossings reads "No reported problems." even though its
      // cell is red.
      if (found) {
        sb.append("Thresholds reported crossed: ");
        sb.append(sb2.toString());
      } else if (!svr.isConnected() && svr.getData() == null) {
        sb.append("Server unreachable.");
      } else {
        sb.append("No reported problems.");
      }

      sb.append("</td></tr>\n");
      sb.append("</table>\n");
      sb.append("</div>\n");

      sb.append("</td>");

      rows++;
    }

    sb.append("</tr>\n");
    sb.append("</table>");

    return sb.toString();
  }

  /**
   * Builds nested folding lists. Each group header, each group's child list and each host's module
   * list counts as one fold, numbered by foldIndex in preorder. Here a node passes the filter if
   * it or any ancestor is named nodeType. Filtered nodes still advance nodeIndex but not
   * foldIndex, so fold numbers depend on the filter.
   */
  public String renderAtAGlance(HttpServletRequest request, String nodeType,
      String state) {

    Enumeration enumeration;
    DefaultMutableTreeNode dmt;
    RspServer server;
    StringBuffer sb = new StringBuffer();
    int nodeIndex = 0;
    int foldIndex = 0;
    int matched = 0;
    String []expandedIndices = null;
    int currentPtr = 0;

    if (state != null) {
      // The last character of state is dropped before splitting on "_". For example, "0_3_" gives
      // ["0","3"], and an empty state opens no fold. The entries must be in rising order, because
      // they are matched one after another through currentPtr.
      state = state.substring(0, Math.max(state.length() - 1, 0));
      expandedIndices = state.split("_");
    } else {
      /* check for cookie */
      if (request.getCookies() != null) {
        // When state is absent, the "aag-pos" cookie holds the fold list, separated by spaces and
        // used without dropping a last character. An empty or absent cookie leaves expandedIndices
        // null, which opens every fold.
        for (int i=0; i < request.getCookies().length; i++) {
          if (request.getCookies()[i].getName().equals("aag-pos")) {
            if (!request.getCookies()[i].getValue().trim().equals("")) {
              expandedIndices =
                request.getCookies()[i].getValue().trim().split(" ");
            }
          }
        }
      }
    }

    for (enumeration = ac.getRSPServers().preorderEnumeration();
        enumeration.hasMoreElements(); ) {
      dmt = (DefaultMutableTreeNode)enumeration.nextElement();
      synchronized (dmt) {
        // A null nodeType shows everything here, unlike the list view, which needs a non-null
        // value.
        if (nodeType != null && !nodeType.equals("All")) {
          matched = 0;
          TreeNode t = dmt.getParent();
          if (dmt.toString().equals(nodeType)) {
            matched = 1;
          } else {
            while (t != null) {
              if (t.toString().equals(nodeType)) {
                matched = 1;
                break;
              }

              t = t.getParent();
            }
          }

          if (matched == 0) {
            nodeIndex++;
            continue;
          }
        }

        if (dmt.getUserObject() instanceof String) {
          // A fold opens only if the next unmatched entry equals its number; on a match,
          // currentPtr moves to the next entry. For example, a tree All, then group G1, then host
          // H1 with data numbers its folds 0 and 1 for All, 2 and 3 for G1, and 4 for H1, so
          // "2_4_" opens only folds 2 and 4.
          if (expandedIndices != null && ((currentPtr >= expandedIndices.length) || !(expandedIndices[currentPtr].equals(Integer.toString(foldIndex))))) {
            sb.append("<ul id=\"foldinglist\" style=\"display:none\">\n");
          } else {
            sb.append("<ul id=\"foldinglist\" style=\"display:''\">\n");
            currentPtr++;
          }

          foldIndex++;

          sb.append("<li id=\"foldheader\">\n");
          sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"0\" ");
          sb.append("width=\"700\">\n");
          sb.append("<tr bgcolor=\"#ffffff\">\n");
          sb.append("<td valign=\"top\" width=\"100\">\n");
          sb.append("<font face=\"verdana, arial, helvetica, sans-serif\" ");
          sb.append("size=\"2\">\n");
          for (int i=0; i < dmt.getLevel(); i++) {
            sb.append("&nbsp;&nbsp;");
          }
          sb.append(dmt.getUserObject().toString());
          sb.append("</font>\n");
          sb.append("</td>\n");
          sb.append("<td>&nbsp;</td>\n");
          sb.append("<td>&nbsp;</td>\n");
          sb.append("</tr>\n");
          sb.append("</table>\n");
          sb.append("</li>\n");
          // A group with no children closes its list at once. Otherwise a second fold is opened
          // for its children, and it is closed when a host with no next sibling is rendered.
          if (dmt.getChildCount() == 0) {
            sb.append("</ul>\n");
          } else {
            if (expandedIndices != null && ((currentPtr >= expandedIndices.length) ||
                !(expandedIndices[currentPtr].equals(Integer.toString(foldIndex))))) {
              sb.append("<ul id=\"foldinglist\" style=\"display:none\">\n");
            } else {
              sb.append("<ul id=\"foldinglist\" style=\"display:''\">\n");
              currentPtr++;
            }

            foldIndex++;
          }
        } else if (dmt.getUserObject() instanceof RspServer) {
          server = (RspServer)dmt.getUserObject();
          sb.append("<li id=\"foldheader\">\n");
          sb.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"0\" ");
          sb.append("width=\"700\"><tr>\n");
          sb.append("<td valign=\"top\" width=\"150\">");
          // A host that has never reported data shows its name in gray; one with data shows it in
          // bold. Both use the same 13-plus-"..." truncation.
          if (server.getData() == null) {
            sb.append("<font size=\"2\" ");
            sb.append("face=\"verdana, arial, helvetica, sans-serif\" ");
            sb.append("color=\"gray\">");
            for (int i=0; i < dmt.getLevel(); i++) {
              sb.append("&nbsp;&nbsp;");
            }

            String tmp = server.toString();
            if (tmp.length() >= 15) {
              tmp = tmp.substring(0,13) + "...";
            }

            sb.append(tmp);
            sb.append("</font>");
          } else {
            sb.append("<font size=\"2\" ");
            sb.append("face=\"verdana, arial, helvetica, sans-serif\">");
            sb.append("<b>");
            for (int i=0; i < dmt.getLevel(); i++) {
              sb.append("&nbsp;&nbsp;");
            }

            String tmp = server.toString();
            if (tmp.length() >= 15) {
              tmp = tmp.substring(0,13) + "...";
            }

            sb.append(tmp);
            sb.append("</b></font>");
          }
          sb.append("</td>\n");
          sb.append("<td align=\"center\" valign=\"top\" width=\"50\">\n");
          // No data gives a red X and "Unknown". Otherwise the crossed modules are collected, and
          // the icon shows a red X when disconnected, an orange mark when connected with
          // crossings, and a green check when connected without crossings.
          if (server.getData() == null) {
            sb.append("<img src=\"images/redx.jpg\" width=\"16\" height=\"16\">");
            sb.append("</td><td valign=\"top\" width=\"300\">");
            sb.append("<font color=\"gray\" size=\"2\" ");
            sb.append("face=\"verdana, arial, helvetica, sans-serif\">");
            sb.append("Unknown");
            sb.append("</font>");
          } else {
            /* find out which modules failed */
            boolean found = false;
            StringBuffer sb2 = new StringBuffer();
            for (Enumeration e = server.getData().elements(); e.hasMoreElements();) {
              RspModule module = (RspModule)e.nextElement();
              if (module.threshCrossed()) {
                if (found) {
                  sb2.append(", ");
                }
                sb2.append(HtmlUtils.htmlEscape(module.getName()));
                found = true;
              }
            }

            if (server.isConnected()) {
              if (found) {
                sb.append("<img src=\"images/orange-exclamation.jpg\" ");
              } else {
                sb.append("<img src=\"images/green-check.jpg\" ");
              }
              sb.append("width=\"16\" height=\"16\">");
            } else {
              sb.append("<img src=\"images/redx.jpg\" ");
              sb.append("width=\"16\" height=\"16\">");
            }

            sb.append("</td><td valign=\"top\" width=\"300\">");
            if (!found) {
            	sb.append("<font color=\"gray\" size=\"2\" ");
            	sb.append("face=\"verdana, arial, helvetica, sans-serif\">");
            	sb.append("No reported problems.");
            	sb.append("</font>");
            } else {
            	if (server.isConnected()) {
                sb.append("<font size=\"2\" ");
                sb.append("face=\"verdana, arial, helvetica, sans-serif\">");
              } else {
                sb.append("<font size=\"2\" ");
                sb.append("face=\"verdana, arial, helvetica, sans-serif\" ");
                sb.append("color=\"gray\">");
              }
            	sb.append("Failed modules: ");
              sb.append(sb2.toString());
              sb.append("</font>");
            }
          }
          sb.append("</td>\n");
          sb.append("<td valign=\"top\" width=\"190\">\n");
          // The last-contact column is gray for a disconnected host and reads "Never contacted"
          // when no contact time is recorded.
          if (server.isConnected()) {
            sb.append("<font size=\"1\" ");
            sb.append("face=\"verdana, arial, helvetica, sans-serif\">");
          } else {
            sb.append("<font size=\"1\" ");
            sb.append("face=\"verdana, arial, helvetica, sans-serif\" ");
            sb.append("color=\"gray\">");
          }

          if (server.getLastContacted() == null) {
            sb.append("Never contacted");
          } else {
            sb.append(server.getLastContacted().toString());
          }

          sb.append("</font>\n");
          sb.append("</td>\n");
          sb.append("</tr>\n");
          sb.append("</table>\n");
          sb.append("</li>\n");

          Vector data = server.getData();
          if (data != null) {
            // The same test as for group folds, written positively: with no fold list every module
            // list opens, and otherwise only a matching next entry opens it.
            if (expandedIndices == null || ((currentPtr < expandedIndices.length) &&
                (expandedIndices[currentPtr].equals(Integer.toString(foldIndex))))) {
              sb.append("<ul id=\"foldinglist\" style=\"display:''\">\n");
              currentPtr++;
            } else {
              sb.append("<ul id=\"foldinglist\" style=\"display:none\">\n");
            }
            foldIndex++;
            sb.append("<li>\n");

            int bgColors = 0;
            RspModule module;
            sb.append("<table border=\"0\" cellpadding=\"2\" ");
            sb.append("cellspacing=\"0\" width=\"");
            // The width shrinks by 9 for each level below the first; a host at level 3 gets 700 -
            // 2 * 9 = 682.
            sb.append(700 - (dmt.getLevel() - 1) * 9);
            sb.append("\">");
            sb.append("<tbody>\n");
            sb.append("<tr>\n");
            sb.append("<td width=\"1\">");
            // The spacer is one level deeper than the host's own indentation, so the modules sit
            // under the host name.
            for (int i=0; i < dmt.getLevel() + 1; i++) {
              sb.append("&nbsp;&nbsp;");
            }
            sb.append("</td><td>\n");
            sb.append("<table width=\"100%\" border=\"0\" ");
            sb.append("cellpadding=\"1\" cellspacing=\"0\" ");
            sb.append("align=\"center\" bgcolor=\"#EAEAEA\">\n");
            sb.append("<tr><td>\n");
            sb.append("<table width=\"100%\" border=\"0\" ");
            sb.append("cellpadding=\"0\" cellspacing=\"0\" ");
            sb.append("align=\"left\" bgcolor=\"#EAEAEA\">\n");
            sb.append("<tr><td>\n");

            // Modules are rendered as in the framed list view: alternating white and light blue
            // tables, pink rows for crossed thresholds, and gray for empty data or a disconnected
            // host.
            for (Enumeration modules = data.elements(); modules.hasMoreElements();) {
              module = (RspModule)modules.nextElement();

              sb.append("<table width=\"100%\" border=\"0\" ");
              sb.append("cellpadding=\"1\" cellspacing=\"0\" ");
              sb.append("align=\"center\" bgcolor=\"#EAEAEA\">\n");
              sb.append("<tr><td>\n");
              if (bgColors % 2 == 0) {
                sb.append("<table width=\"100%\" border=\"0\" ");
                sb.append("cellpadding=\"0\" cellspacing=\"0\" align=\"left\" ");
                sb.append("bgcolor=\"#FFFFFF\">\n");
              } else {
                sb.append("<table width=\"100%\" border=\"0\" ");
                sb.append("cellpadding=\"0\" cellspacing=\"0\" align=\"left\" ");
                sb.append("bgcolor=\"#EEF6FF\">\n");
              }

              if (module.threshCrossed()) {
                sb.append("<tr bgcolor=\"#FFD5D5\">\n");
              } else {
                sb.append("<tr>\n");
              }

              if (module.getData().equals("")) {
                sb.append("<td valign=\"top\" align=\"left\" width=\"13%\">");
                sb.append("<font size=\"2\" color=\"gray\">");
                sb.append("<a href=\"");
                sb.append(request.getContextPath());
                sb.append("/module.html?server=");
                sb.append(nodeIndex);
                sb.append("&module=");
                sb.append(HtmlUtils.htmlEscape(module.getName()));
                sb.append("\">");
                sb.append(HtmlUtils.htmlEscape(module.getName()));
                sb.append("</font></td>\n");
                sb.append("<td align=\"left\"><font size=\"2\" color=\"gray\">");
                sb.append("No data available for this module.");
                sb.append("</font></td></tr>\n");
              } else {
                if (server.isConnected()) {
                  sb.append("<td valign=\"top\" align=\"left\" width=\"13%\"><font size=\"2\">");
                  sb.append("<a href=\"");
                  sb.append(request.getContextPath());
                  sb.append("/module.html?server=");
                  sb.append(nodeIndex);
                  sb.append("&module=");
                  sb.append(HtmlUtils.htmlEscape(module.getName()));
                  sb.append("\">");
                  sb.append(HtmlUtils.htmlEscape(module.getName()));
                  sb.append("</font></td>\n");
                  sb.append("<td align=\"left\"><font size=\"2\">");
                  sb.append(breakLine(module.getData()));
                  sb.append("</font></td></tr>\n");
                } else {
                  sb.append("<td valign=\"top\" align=\"left\" width=\"13%\"><font size=\"2\" color=\"gray\">");
                  sb.append("<a href=\"");
                  sb.append(request.getContextPath());
                  sb.append("/module.html?server=");
                  sb.append(nodeIndex);
                  sb.append("&module=");
                  sb.append(HtmlUtils.htmlEscape(module.getName()));
                  sb.append("\">");
                  sb.append(HtmlUtils.htmlEscape(module.getName()));
                  sb.append("</font></td>\n");
                  sb.append("<td align=\"left\"><font size=\"2\" color=\"gray\">");
                  sb.append(breakLine(module.getData()));
                  sb.append("</font></td></tr>\n");
                }
              }

              sb.append("</table></td></tr></table>\n");
              bgColors++;
            }

            sb.append("</td></tr></table></td></tr></table>\n");
            sb.append("</td></tr></tbody></table>\n");

            sb.append("</li></ul>\n");
          }

          // The last child of a parent closes the child list that its parent group opened.
          if (dmt.getNextSibling() == null) {
            sb.append("</ul>\n");
          }
        }
        // Incremented for every node rendered, matching the preorder numbering of the list view,
        // so module links point to the same index in both views.
        nodeIndex++;
      }
    }

    return sb.toString();
  }

  /**
   * Dispatches on mode with case-sensitive matches: "Grid" ignores the request, server and state;
   * "At-A-Glance" ignores server; anything else, including null, renders the list and ignores
   * state.
   */
  public String rspData(HttpServletRequest request, String nodeType,
      String server, String state, String mode) {
    if (mode != null && mode.equals("Grid")) {
      return renderAsGrid(nodeType);
    } else if (mode != null && mode.equals("At-A-Glance")) {
      return renderAtAGlance(request, nodeType, state);
    }

    /* default to 'List' mode */
    return renderAsList(request, nodeType, server);
  }

  /**
   * The "mode" parameter is the group filter, defaulting to "All". "value" names a single node,
   * "state" holds the fold list, and "visualMode" picks the renderer. The fragment is handed to
   * the "getRspContent" view as the "content" model entry.
   */
  public ModelAndView handleRequest (HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    log.debug("in handleRequest");

    String mode = request.getParameter("mode");
    if (mode == null) {
      mode = "All";
    }

    String server = request.getParameter("value");
    String state = request.getParameter("state");
    String visualizationMode = request.getParameter("visualMode");

    String result = rspData(request, mode, server, state, visualizationMode);
    return new ModelAndView("getRspContent", "content", result);
  }
}
