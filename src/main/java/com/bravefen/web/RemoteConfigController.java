/*
 * Serves a page for viewing and editing configuration of one or more remote servers, using
 * RemoteConfigThread objects registered under ids in the ApplicationContainer. A node parameter
 * starts a thread; requests with its id get the remoteConfig view until it finishes, then
 * getConfig renders one HTML form filled mainly from values shared by the fetched ConfigList
 * objects. Module or threshold add/delete posts edit those lists and re-render; other posts turn
 * ticked fields into change strings sent by a new thread with index -1. Request, thread, filtered
 * list and server-count flag live in fields, so getConfig must precede the form helpers.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.ConfigArrayNode;
import com.bravefen.application.util.ConfigList;
import com.bravefen.application.util.RemoteConfigThread;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * Implements Spring's plain Controller interface, so handleRequest receives every GET and POST for
 * the mapped URL and picks its action from the request parameters alone.
 */
public class RemoteConfigController implements Controller {
	/**
	 * Source of the id-to-thread map and of new thread ids; it must be injected through
	 * setApplicationContainer before the first request, as handleRequest uses it without a check.
	 */
	private ApplicationContainer ac;
	/**
	 * The fetched configurations with every non-ConfigList entry removed; getConfig sets it and
	 * the form helpers and common-value lookups read it, so it reflects the last rendered page.
	 */
	private Vector configs;
	/**
	 * Finished thread whose results are being shown or edited; handleRequest sets it from the map
	 * entry before getConfig, getCurrentValues or doRemoteConfigPost use it.
	 */
	private RemoteConfigThread rct = null;
	/**
	 * True when at most one configuration was fetched; the form helpers then leave out the Current
	 * values links, which only compare servers.
	 */
	private boolean oneServer;
	/**
	 * Read by getConfig for the context path and id, and by the add...Changes helpers for the
	 * posted field values.
	 */
	private HttpServletRequest request = null;
	
	public ApplicationContainer getApplicationContainer(){
		return ac;
	}
	
	public void setApplicationContainer(ApplicationContainer ac){
		this.ac = ac;
	}
	
	// One controller serves all users, and the fields above hold the request being handled, so
	// requests are handled one at a time.
	public synchronized ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Stored before anything else because getConfig and every add...Changes helper read the
		// request from this field rather than from a parameter.
		this.request = request;
		
		// An id refers to a thread already registered in the container; it takes precedence over a
		// node parameter in the same request.
		if(request.getParameter("id") != null && !request.getParameter("id").equals("")){
			// The map is looked up with the raw id string, and a missing entry leaves rc null,
			// which falls through to the waiting view below.
			RemoteConfigThread rc = (RemoteConfigThread)ac.getRemoteConfigThreadMap().get(request.getParameter("id"));
			
			// Only a thread that has stopped running has results to show; while it is alive the
			// request gets the same remoteConfig view and id back.
			if(rc != null && !rc.isAlive()){
				Map map = new HashMap();
				map.put("id", request.getParameter("id"));
				
				//copy over the thread
				rct = rc;
				
				// Any POST comes here, whatever its parameters; GETs fall to the current-values or
				// form branches below.
				if(request.getMethod().equalsIgnoreCase("post")){
					// Runs first so that the in-memory module and threshold lists, the change list
					// and the saved parameters are updated before the form is rebuilt from them.
					doRemoteConfigPost(request, response);
					
					// The four list buttons are submit inputs that keep the user on the form;
					// jumpTo names an anchor in getConfig's output: 0 the module list, 1 the last
					// common module, a the threshold list, b the last common threshold.
					if(request.getParameter("moduleDelete") != null){
						map.put("jumpTo", "0");
						map.put("content", getConfig());
						return new ModelAndView("remoteConfig2", map);
					}
					else if(request.getParameter("moduleAdd") != null){
						map.put("jumpTo", "1");
						map.put("content", getConfig());
						return new ModelAndView("remoteConfig2", map);
					}
					else if(request.getParameter("thresholdsDelete") != null){
						map.put("jumpTo", "a");
						map.put("content", getConfig());
						return new ModelAndView("remoteConfig2", map);
					}
					else if(request.getParameter("thresholdsAdd") != null){
						map.put("jumpTo", "b");
						map.put("content", getConfig());
						return new ModelAndView("remoteConfig2", map);
					}
						
					// Every other post, including one with no button parameter at all, is treated
					// as Reconfigure: a fresh thread with index -1 receives the accumulated change
					// strings and the old thread's matching node and is started before
					// registration.
					RemoteConfigThread t = new RemoteConfigThread();
					t.setApplicationContainer(ac);
					t.setIndex(-1);
					t.setRemoteChanges(rc.getRemoteChanges());
					t.setMatchingNode(rc.getMatchingNode());
					t.start();
					
					// The fetch thread is dropped from the map and the send thread gets a new id,
					// so the returned view carries the send thread's id rather than the old one.
					ac.getRemoteConfigThreadMap().remove(request.getParameter("id"));
					int tid = ac.addRemoteConfigThreadId(t);
					
					return new ModelAndView("remoteConfig", "id", Integer.toString(tid));
				}
				else if(request.getParameter("var") != null && !request.getParameter("var").equals("")){
					map.put("content", getCurrentValues(request.getParameter("obj"), request.getParameter("var")));
					return new ModelAndView("remoteConfigVal", map);
				}
				//a send that failed for some server is kept, and its errors are shown below
				else if(rc.getIndex() == -1 && rc.getErrors().size() == 0){
					// A thread with index -1 is a send thread; when it finished without errors the
					// page is done, so its map entry is removed and the browser is redirected to
					// main.html.
					ac.getRemoteConfigThreadMap().remove(request.getParameter("id"));
					return new ModelAndView(new RedirectView("main.html"));
				}
				
				// Reached for a finished fetch thread, or for a send thread that reported errors,
				// which getConfig lists in red above the form.
				map.put("content", getConfig());
				return new ModelAndView("remoteConfig2", map);
			}
			
			// Thread unknown or still running: the remoteConfig view gets the id back unchanged.
			return new ModelAndView("remoteConfig", "id", request.getParameter("id"));
		}
		
		// A node parameter starts a new fetch for that index; a non-numeric value is ignored and
		// the plain remoteConfig view is returned.
		if(request.getParameter("node") != null && !request.getParameter("node").equals("")){
			try{
				int id = Integer.parseInt(request.getParameter("node"));
				// The thread is started before its id is registered, so it may already be running
				// or even finished when the id reaches the browser.
				RemoteConfigThread rc = new RemoteConfigThread();
				rc.setApplicationContainer(ac);
				rc.setIndex(id);
				rc.start();
				
				// The returned id is what later requests pass back as the id parameter to find
				// this thread in the map.
				int rcid = ac.addRemoteConfigThreadId(rc);
					
				return new ModelAndView("remoteConfig", "id", Integer.toString(rcid));
			}
			catch(NumberFormatException nfe){}
		}
		
		// With neither parameter, or with a non-numeric node, the view gets no id.
		return new ModelAndView("remoteConfig");
	}
	
	/**
	 * Builds the HTML shown for a Current values link: one line per fetched configuration, headed
	 * by its name, with the value of var in the object chosen by objName. objName null means
	 * top-level settings, history or thresholds names that sub-list, and anything else a module
	 * looked up by exact name; var module instead lists each configuration's module names.
	 */
	public String getCurrentValues(String objName, String var){
		StringBuffer ret = new StringBuffer("<font size=\"2\">");
		// Reads rct's configuration vector directly, not the filtered configs field, and every
		// element is cast to ConfigList below; a null vector yields an empty string.
		Vector configs = rct.getConfigs();
		
		if(configs == null)	return "";
		
		// The links build their first argument with escapeJs, which turns a null obj into the text
		// null, so that text is mapped back to null here.
		if(objName != null && objName.equals("null"))	objName = null;
		
		if(var.equals("module"))
			ret.append("Current values for module names:<br><br>");
		else if(objName == null)
			ret.append("Current values for variable \"" + escape(var) + "\":<br><br>");
		else if(objName.equals("history") || objName.equals("thresholds"))
			ret.append("Current values for variable \"" + escape(var) + "\" in " + objName + ":<br><br>");
		else
			ret.append("Current values for variable \"" + escape(var) + "\" in module " + escape(objName) + ":<br><br>");
		
		Enumeration configsEnum = configs.elements();
		while(configsEnum.hasMoreElements()){
			ConfigList config = (ConfigList)configsEnum.nextElement();
			
			// Each line starts with the configuration's own name, so the reader can tell servers
			// apart.
			ret.append(escape(config.getName()) + ": ");
			
			ConfigList theObj = null;
			// Top-level lookup applies only when var is not module; the module branch below also
			// runs for var module with any objName, appending every module name instead of
			// searching for one.
			if(objName == null && !var.equals("module"))
				theObj = config;
			else if(var.equals("module") || !(objName.equals("history") || objName.equals("thresholds"))){
				Enumeration e1 = ((Vector)config.get("module")).elements();
				while(e1.hasMoreElements()){
					ConfigList c = (ConfigList)e1.nextElement();
					
					if(var.equals("module"))
						ret.append("<br>&nbsp&nbsp&nbsp\"" + escape(c.getName()) + "\", ");
					else if(c.getName().equals(objName)){
						theObj = c;
						break;
					}
				}
			}
			else
				theObj = (ConfigList)config.get(objName);
			
			// Removes the trailing comma and space after the last module name; with no modules it
			// removes the colon and space after the server name instead.
			if(var.equals("module")){
				ret.setLength(ret.length()-2);
				ret.append("<br>");
				continue;
			}
			else if(theObj == null || theObj.get(var) == null){
				ret.append("undefined.<br>");
				continue;
			}
			
			// Scalars are normalised for display: an empty string reads as undefined, yes or true
			// in any case as Yes, no or false as No, and anything else is quoted, so true and YES
			// from two servers look the same.
			if(theObj.getType(var) == ConfigList.CONFIG_SCALAR){
				String tmp = ((String)theObj.get(var));
				if(tmp.equals(""))	ret.append("undefined.<br>");
				else if(tmp.equalsIgnoreCase("yes") || tmp.equalsIgnoreCase("true"))
					ret.append("\"Yes\".<br>");
				else if(tmp.equalsIgnoreCase("no") || tmp.equalsIgnoreCase("false"))
					ret.append("\"No\".<br>");
				else
					ret.append("\"" + escape(tmp) + "\".<br>");
				
				continue;
			}
			else if(theObj.getType(var) == ConfigList.CONFIG_ARRAY){
				Enumeration e = ((Vector)theObj.get(var)).elements();
				if(!e.hasMoreElements()){
					ret.append("undefined.<br>");
					continue;
				}
				
				while(e.hasMoreElements())
					ret.append("\"" + escape(((ConfigArrayNode)e.nextElement()).getData()) + "\", ");
				
				// Drops the final comma and space, so two elements a and b print as "a", "b"
				// followed by a line break.
				ret.setLength(ret.length()-2);
				ret.append("<br>");
			}
			else{
				Enumeration e = ((ConfigList)theObj.get(var)).getData().elements();
				if(!e.hasMoreElements()){
					ret.append("undefined.<br>");
					continue;
				}
				
				ret.append("<br>");
				while(e.hasMoreElements()){
					// Each entry is a vector of name, type as Integer and value; an array value
					// expands to one name = element line per element.
					Vector v = (Vector)e.nextElement();
					String objName2 = (String)v.get(0);
					int type = ((Integer)v.get(1)).intValue();
					
					if(type == ConfigList.CONFIG_SCALAR)
						ret.append("&nbsp&nbsp&nbsp\"" + escape(objName2) + " = " + escape((String)v.get(2)) + "\", <br>");
					else if(type == ConfigList.CONFIG_ARRAY){
						Enumeration e2 = ((Vector)v.get(2)).elements();
						while(e2.hasMoreElements())
							ret.append("&nbsp&nbsp&nbsp\"" + escape(objName2) + " = " + escape(((ConfigArrayNode)e2.nextElement()).getData()) + 
									", <br>");
					}
				}
				// Scalar lines end with a comma, a space and <br>, six characters, so cutting six
				// and adding a full stop turns a final "host = a", <br> into "host = a".
				ret.setLength(ret.length()-6);
				ret.append(".<br><br>");
			}
		}
		
		ret.append("</font>");
		return ret.toString();
	}
	
	/**
	 * Builds the whole reconfiguration form for rct: red error lines first, then sections for
	 * global, network, history and default threshold options, the threshold list, one section per
	 * threshold name every configuration has, the module list and one section per shared module.
	 * Returns only the error lines when no configuration was fetched or none is a ConfigList.
	 */
	public String getConfig(){
		StringBuffer ret = new StringBuffer();
		
		// Errors are HTML-escaped one per line; they appear above any re-rendered form, including
		// after a failed send.
		if(rct.getErrors().size() > 0){
			ret.append("<font color=\"red\">");
			for(Iterator e = rct.getErrors().iterator();e.hasNext();){
				ret.append(escape(e.next()) + "<br>\n");
			}
			ret.append("<br></font>");
		}
		
		if(rct.getConfigs() == null)	return ret.toString();
		// Non-ConfigList elements are removed in place from the vector rct returns, stepping i
		// only when nothing was removed so no element is skipped; the helpers called below cast
		// every element to ConfigList.
		configs = rct.getConfigs();
		for(int i=0;i<configs.size();){
			if(!(configs.get(i) instanceof ConfigList))
				configs.remove(i);
			else
				i++;
		}
		if(configs.size() == 0)	return ret.toString();
		// Set here, before any helper runs, because each one reads it to decide whether to add a
		// Current values link.
		oneServer = (configs.size() <= 1);
		
		// The form posts back to remoteConfig.html with the thread id in a hidden field, which is
		// how handleRequest finds the same thread again.
		ret.append("<form name=\"reconfig\" action=\"" + request.getContextPath() + 
				"/remoteConfig.html\" method=\"post\">\n");
		ret.append("<input type=\"hidden\" name=\"id\" value=\"" + 
				escape(request.getParameter("id")) + "\">\n");
		ret.append("<table width=\"700\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#EAEAEA\">\n");
		ret.append("<tr><td>\n");
		ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
		ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
		ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Global Options:</font></b></td></tr>\n");
		ret.append("<tr bgcolor=\"#F8F8F8\"><td align=\"100%\">\n");
		
		// Each field is rendered from four values: the form field name, its label, the object it
		// lives in (null for top level) and the variable name in the configuration.
		// doRemoteConfigPost repeats the same pairs, so renaming a field here needs the same
		// change there, as with maxConn and maxConnections.
		ret.append(makeYesNo("useSyslog", "Use Syslog for Logging", null, "syslog"));
		ret.append(makeTextBig("logFile", "Log File", null, "logFile"));
		Vector v1 = new Vector();
		v1.add(new String("Loud"));
		v1.add(new String("Normal"));
		v1.add(new String("Quiet"));
		Vector v2 = new Vector();
		v2.add(new String("loud"));
		v2.add(new String("normal"));
		v2.add(new String("quiet"));
		// v1 holds the labels the browser shows and posts, v2 the stored values at the same
		// positions, so Quiet on the page means quiet in the configuration.
		ret.append(makeCombo("verbosity", "Log File Verbosity", v1, v2, null, "verbose"));
		ret.append(makeTextBig("productKey", "Product Key", null, "productKey"));
		ret.append(makeYesNo("checkForUpdates", "Check For Updates", null, "checkForUpdates"));
		ret.append(makeYesNo("collectHardware", "Collect Hardware Information", null, "collectHardware"));
		// makeText with no size gives the five-character field, which keeps only whole numbers.
		ret.append(makeText("poll", "Default Module Poll time (seconds)", null, "poll"));
		
		ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>\n");
		ret.append("</table>\n");
		ret.append("</td></tr>\n");
		ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
		
		
		ret.append("<tr><td>\n");
		ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
		ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
		ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Network Options:</font></b></td></tr>");
		
		ret.append(makeText("port", "Port", null, "port"));
		ret.append(makeText("timeout", "Connection Timeout", null, "timeout"));
		ret.append(makeText("maxConn", "Max Connections", null, "maxConnections"));
		// List fields keep their entries in a hidden field named after the list plus Data.
		ret.append(makeListEdit("allow", "Allowed IP ranges", null, "allow"));
		ret.append(makeListEdit("block", "Blocked IP ranges", null, "block"));
		ret.append(makeYesNo("allowSSL", "Allow SSL Connections", null, "allowSSL"));
		ret.append(makeTextBig("sslCertDir", "SSL Certificate Dir", null, "sslCertificateDir"));
		ret.append(makeYesNo("allowAD", "Allow AutoDiscover", null, "allowAutoDiscover"));
		ret.append(makeTextBig("adGroup", "AD Multicast Group", null, "adMCastGroup"));
		ret.append(makeText("adPort", "AD Multicast Port", null, "adMCastPort"));
		
		
		ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
		ret.append("</table>\n");
		ret.append("</td></tr>\n");
		ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
		
		
		ret.append("<tr><td>\n");
		ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
		ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
		ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">History Options:</font></b></td></tr>");
		
		v1 = new Vector();
		v1.add(new String("No History Saving"));
		v1.add(new String("RSP HistoryListener"));
		v1.add(new String("MySQL Database"));
		v2 = new Vector();
		v2.add(new String("None"));
		v2.add(new String("RemoteText"));
		v2.add(new String("MySQL"));
		// The history settings live in a sub-list named history in each configuration.
		ret.append(makeCombo("saveHistory", "Save History Data", v1, v2, "history", "type"));
		
		ret.append(makeTextBig("historyHost", "Host", "history", "host"));
		ret.append(makeText("historyPort", "Port", "history", "port"));
		ret.append(makeTextBig("historyLogin", "Login (for MySQL)", "history", "login"));
		ret.append(makeTextBig("historyPass", "Password (for MySQL)", "history", "password"));
		ret.append(makeTextBig("historyDatabase", "Database (for MySQL)", "history", "database"));
		ret.append(makeYesNo("historyRetry", "Retry Lost Connections", "history", "retry"));
		ret.append(makeYesNo("historyPersistent", "Persistent Connections", "history", "persistent"));
		ret.append(makeYesNo("historySecure", "Secure Connections", "history", "secure"));
		
		ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
		ret.append("</table>\n");
		ret.append("</td></tr>\n");
		ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
		
		
		ret.append("<tr><td>\n");
		ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
		ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
		ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Default Threshold Settings:</font></b></td></tr>");
		
		v1 = new Vector();
		v1.add(new String("None"));
		v1.add(new String("Issue Command"));
		v1.add(new String("Send email"));
		v1.add(new String("Both"));
		v2 = new Vector();
		v2.add(new String("none"));
		v2.add(new String("command"));
		v2.add(new String("email"));
		v2.add(new String("both"));
		// Default threshold actions live in the thresholds sub-list; the per-threshold sections
		// below store theirs under the threshold name plus a dot, such as cpu.event.
		ret.append(makeCombo("threshEvent", "Threshold Cross Event", v1, v2, "thresholds", "event"));
		
		ret.append(makeTextBig("command", "Command", "thresholds", "command"));
		ret.append(makeTextBig("mailfrom", "Email From", "thresholds", "mailfrom"));
		ret.append(makeListEdit("mailto", "Send emails to", "thresholds", "mailto"));
		ret.append(makeTextBig("smtp", "SMTP server", "thresholds", "smtp"));
		ret.append(makeTextBig("smtpLogin", "SMTP Login", "thresholds", "smtp_login"));
		ret.append(makeTextBig("smtpPass", "SMTP Password", "thresholds", "smtp_pass"));
		
		ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
		ret.append("</table>\n");
		ret.append("</td></tr>\n");
		ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
		
		
		ret.append("<tr><td>\n");
		ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
		ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
		// Anchor a is the jump target after a threshold is deleted.
		ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\"><a name=\"a\"/>Threshold Settings:</font></b></td></tr>");
		
		ret.append(makeThresholdsList("Threshold list"));
		ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
		ret.append("</table>\n");
		ret.append("</td></tr>\n");
		
		//get common thresholds
		Vector commonThresholds = new Vector();
		// A threshold gets its own section only if every configuration names it, compared ignoring
		// case; any configuration without a thresholds list or name entry leaves none. For
		// example, names cpu and disk on one server and CPU and mem on another leave only cpu.
		Enumeration theEnum = configs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList c = (ConfigList)theEnum.nextElement();
			ConfigList cl = (ConfigList)c.get("thresholds");
			
			if(cl == null || cl.get("name") == null){
				commonThresholds.setSize(0);
				break;
			}
			
			Vector theThresh = new Vector();
			
			if(cl.get("name") instanceof String)
				theThresh.add(cl.get("name"));
			else{
				Enumeration theEnum2 = ((Vector)cl.get("name")).elements();
				while(theEnum2.hasMoreElements())
					theThresh.add(((ConfigArrayNode)theEnum2.nextElement()).getData());
			}
			
			// An empty list doubles as not started yet, so the first configuration's names seed
			// it; if that configuration has an empty name array the next one seeds it instead.
			if(commonThresholds.size() == 0){
				Enumeration theEnum2 = theThresh.elements();
				while(theEnum2.hasMoreElements())
					commonThresholds.add((String)theEnum2.nextElement());
			}
			else{
				// Names absent from this configuration are removed in place, advancing i only when
				// one is kept.
				for(int i=0;i<commonThresholds.size();){
					String t = (String)commonThresholds.get(i);
					
					boolean has = false;
					Enumeration theEnum2 = theThresh.elements();
					while(theEnum2.hasMoreElements()){
						if(t.equalsIgnoreCase((String)theEnum2.nextElement())){
							has = true;
							break;
						}
					}
					
					if(has)
						i++;
					else
						commonThresholds.remove(i);
				}
				
				if(commonThresholds.size() == 0)	break;
			}
		}
		
		Enumeration theEnum3 = commonThresholds.elements();
		while(theEnum3.hasMoreElements()){
			String t = (String)theEnum3.nextElement();
			
			ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
			ret.append("<tr><td>\n");
			
			ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
			ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
			// Anchor b goes on the last threshold section, the jump target after a threshold is
			// added.
			if(!theEnum3.hasMoreElements())
				ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\"><a name=\"b\"/>Threshold " + escape(t) + 
						":</font></b></td></tr>");
			else
				ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Threshold " + escape(t) + 
						":</font></b></td></tr>");
			
			// Each threshold's form fields are prefixed with its name and its variables are stored
			// as name.variable in thresholds, so a threshold cpu gives fields cpuThreshold and
			// cpuEvent for cpu.threshold and cpu.event.
			ret.append(makeTextVeryBig(t + "Threshold", "Threshold", "thresholds", t + ".threshold"));
			v1 = new Vector();
			v1.add(new String("None"));
			v1.add(new String("Use Default"));
			v1.add(new String("Issue Command"));
			v1.add(new String("Send email"));
			v1.add(new String("Both"));
			v2 = new Vector();
			v2.add(new String("none"));
			v2.add(new String("default"));
			v2.add(new String("command"));
			v2.add(new String("email"));
			v2.add(new String("both"));
			// Per-threshold events add Use Default at index 1, so these labels and values are
			// shifted by one against the default event list above.
			ret.append(makeCombo(t + "Event", "Threshold Cross Event", v1, v2, "thresholds", t + ".event"));
			
			ret.append(makeTextBig(t + "Command", "Command", "thresholds", t + ".command"));
			ret.append(makeTextBig(t + "Mailfrom", "Email From", "thresholds", t + ".mailfrom"));
			ret.append(makeListEdit(t + "Mailto", "Send emails to", "thresholds", t + ".mailto"));
			ret.append(makeTextBig(t + "Smtp", "SMTP server", "thresholds", t + ".smtp"));
			ret.append(makeTextBig(t + "SmtpLogin", "SMTP Login", "thresholds", t + ".smtp_login"));
			ret.append(makeTextBig(t + "SmtpPass", "SMTP Password", "thresholds", t + ".smtp_pass"));
			
			ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
			ret.append("</table>\n");
			ret.append("</td></tr>\n");
		}
		
		
		ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
		ret.append("<tr><td>\n");
		ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
		ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
		ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\"><a name=\"0\"/>Module Settings:</font></b></td></tr>");
		
		// Anchor 0 in the header above marks the jump target after a module is deleted.
		ret.append(makeModulesList("modules", "Module list"));
		
		ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
		ret.append("</table>\n");
		ret.append("</td></tr>\n");
		
		//get common modules
		Vector commonModules = null;
		// Modules are intersected like thresholds, ignoring case, but here null marks not started,
		// so the first configuration always seeds the list even when it has no modules.
		theEnum = configs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList c = (ConfigList)theEnum.nextElement();
			Vector mods = (Vector)c.get("module");
			
			if(commonModules == null){
				commonModules = new Vector();
				
				Enumeration theEnum2 = mods.elements();
				while(theEnum2.hasMoreElements())
					commonModules.add(((ConfigList)theEnum2.nextElement()).getName());
			}
			else{
				for(int i=0;i<commonModules.size();){
					String t = (String)commonModules.get(i);
					
					boolean has = false;
					Enumeration theEnum2 = mods.elements();
					while(theEnum2.hasMoreElements()){
						if(t.equalsIgnoreCase(((ConfigList)theEnum2.nextElement()).getName())){
							has = true;
							break;
						}
					}
					
					if(has)
						i++;
					else
						commonModules.remove(i);
				}
				
				if(commonModules.size() == 0)	break;
			}
		}
		
		// commonModules is not null here, since getConfig has already returned when configs was
		// empty.
		theEnum3 = commonModules.elements();
		while(theEnum3.hasMoreElements()){
			String t = (String)theEnum3.nextElement();
			
			ret.append("<tr bgcolor=\"#FFFFFF\"><td height=\"25\"> </td></tr>\n");
			ret.append("<tr><td>\n");
			
			ret.append("<table width=\"100%\" border=\"0\" cellpadding=\"1\" cellspacing=\"0\" bgcolor=\"#FFFFFF\">\n");
			ret.append("<tr bgcolor=\"#EAEAEA\"><td colspan=\"2\">\n");
			// Anchor 1 marks the last module section, the jump target after a module is added.
			if(!theEnum3.hasMoreElements())
				ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\"><a name=\"1\"/>Module " + escape(t) + 
						":</font></b></td></tr>");
			else
				ret.append("<b><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Module " + escape(t) + 
						":</font></b></td></tr>");
			
			// Module settings use the module name as the object, so getCommonValue finds them by
			// name in each configuration's module vector.
			ret.append(makeYesNo(t + "Disabled", "Disabled", t, "disabled"));
			ret.append(makeTextVeryBig(t + "Location", "Location", t, "location"));
			ret.append(makeYesNo(t + "History", "Allow data to be saved", t, "history"));
			ret.append(makeText(t + "HistoryCount", "History Count", t, "historyCount"));
			ret.append(makeText(t + "Poll", "Poll time (seconds)", t, "poll"));
			ret.append(makeNameValueList(t + "Config", "Configuration", t));     //config
			
			ret.append("<tr><td><input type=\"Submit\" name=\"submit\" value=\"Reconfigure...\"></td></tr>");
			ret.append("</table>\n");
			ret.append("</td></tr>\n");
		}
		
		ret.append("</table></form>");
		
		return ret.toString();
	}
	
	/**
	 * Renders a Yes/No select with its change checkbox. A value saved from the previous post wins,
	 * Yes as 1 and No as 0; without one the value shared by all configurations is used, where 1,
	 * true or on preselect Yes and 0, false or off preselect No.
	 */
	private String makeYesNo(String name, String display, String obj, String var){
		String value = "";
		boolean notSet = true;
		
		// Browsers do not submit disabled controls, so the field appears in the saved parameters
		// only if its checkbox was ticked on the last post, which marks it as set.
		if(rct.getRequestParams() != null && rct.getRequestParams().containsKey(name)){
			notSet = false;
			if(((String)rct.getRequestParams().get(name)).equals("Yes"))
				value = "1";
			else if(((String)rct.getRequestParams().get(name)).equals("No"))
				value = "0";
			else
				value = null;
		}
		// A posted blank choice leaves value null, so it is not replaced by the common value and
		// no option is preselected.
		if(value != null && value.equals(""))
			value = getCommonValue(obj, var);
			
		String values = "<option>Yes<option>No";
		if(value != null){
			if(value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on")){
				values = "<option selected>Yes<option>No";
			}
			else if(value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("off"))
				values = "<option>Yes<option selected>No";
		}
		
		
		// The checkbox name is change plus the field name with its first letter upper-cased, for
		// example useSyslog gives changeUseSyslog; the add...Changes methods build the same name
		// to tell whether the field was ticked.
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		StringBuffer ret = new StringBuffer("");
		
		ret.append("<tr><td width=180><input type=\"checkbox\" name=\"" + escape(toggle) + 
				"\" onClick=\"changeDisable(this," + escape(name) + ")\"");
		if(!notSet)	ret.append(" checked");
		ret.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + 
				display + ":</font></td><td colspan=2><select name=\"" + escape(name) + "\" ");
		// An unticked field is disabled, so its select is not submitted until the checkbox's
		// changeDisable handler enables it.
		if(notSet)	ret.append("disabled");
		// The extra leading option is blank, giving the user a way to submit no value, which
		// addYesNoChanges records as null.
		ret.append("><option>" + values + "</select>");
		
		// With several configurations the link opens the per-server values through currvalues; its
		// arguments are JavaScript- then HTML-escaped because they sit inside an href attribute.
		if(!oneServer){
			ret.append("<a href=\"javascript:currvalues('" + escapeJs(obj) + "','" + escapeJs(var) + "')\"><font face=\"verdana,arial,helvetica," + 
					"sans-serif\" size=\"2\">Current values...</font></a>");
		}
		ret.append("</td></tr>\n");
		return ret.toString();
	}
	
	/**
	 * Size 2 gives a forty-character field with no number check.
	 */
	private String makeTextVeryBig(String name, String display, String obj, String var){
		return makeText(name, display, obj, var, 2);
	}
	
	/**
	 * Size 1 gives a twenty-character field with no number check.
	 */
	private String makeTextBig(String name, String display, String obj, String var){
		return makeText(name, display, obj, var, 1);
	}
	
	/**
	 * Size 0 gives a five-character field whose value must parse as an int.
	 */
	private String makeText(String name, String display, String obj, String var){
		return makeText(name, display, obj, var, 0);
	}
	
	/**
	 * Renders a text input with its change checkbox, prefilled from the saved post or else from
	 * the value common to all configurations. Only size 0 validates: a value that does not parse
	 * as an int, such as 8080a, is shown as empty.
	 */
	private String makeText(String name, String display, String obj, String var, int size){
		String value = "";
		boolean notSet = true;
		
		if(rct.getRequestParams() != null && rct.getRequestParams().containsKey(name)){
			notSet = false;
			value = (String)rct.getRequestParams().get(name);
		}
		if(value != null && value.equals(""))
			value = getCommonValue(obj, var);
		
		// Runs after the fallback, so a posted non-numeric entry is cleared as well as a common
		// one.
		if(value != null && size == 0){
			try{
				Integer.parseInt(value);
			}
			catch(NumberFormatException nfe){
				value = null;
			}
		}
		
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		StringBuffer ret = new StringBuffer("");
		
		ret.append("<tr><td width=180><input type=\"checkbox\" name=\"" + escape(toggle) + 
				"\" onClick=\"changeDisable(this," + escape(name) + ")\"");
		if(!notSet)	ret.append(" checked");
		if(size == 0){
			ret.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + 
					display + ":</font></td><td colspan=2><input type=\"text\" name=\"" + escape(name) + "\" value=\"" + 
					(value == null ? "" : escape(value)) + "\" size=\"5\" ");
		}
		else if(size == 1){
			ret.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + 
					display + ":</font></td><td colspan=2><input type=\"text\" name=\"" + escape(name) + "\" value=\"" + 
					(value == null ? "" : escape(value)) + "\" size=\"20\" ");
		}
		else if(size == 2){
			ret.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + 
					display + ":</font></td><td colspan=2><input type=\"text\" name=\"" + escape(name) + "\" value=\"" + 
					(value == null ? "" : escape(value)) + "\" size=\"40\" ");
		}
		
		// Without a saved value the input is disabled and so left out of the next post.
		if(notSet)	ret.append("disabled>");
		else 	ret.append(">");
		
		if(!oneServer){
			ret.append("<a href=\"javascript:currvalues('" + escapeJs(obj) + "','" + escapeJs(var) + "')\"><font face=\"verdana," +
					"arial,helvetica,sans-serif\" size=\"2\">Current values...</font></a>");
		}
		ret.append("</a></td></tr>\n");
		
		return ret.toString();
	}
	
	/**
	 * Renders a select whose choices are the labels in v1, selecting the one that matches the
	 * saved post or else the common configuration value. Posted values are matched against the
	 * labels and configuration values against v2, both ignoring case, so a common history type of
	 * mysql selects MySQL Database.
	 */
	private String makeCombo(String name, String display, Vector v1, Vector v2, String obj, String var){
		String value = "";
		boolean notSet = true;
		int index = -1;
		
		if(rct.getRequestParams() != null && rct.getRequestParams().containsKey(name)){
			notSet = false;
			String t = (String)rct.getRequestParams().get(name);
			if(t != null){
				// index -2 records a posted blank choice; it matches no option and stops the
				// common-value fallback, so the blank stays selected.
				if(t.equals(""))	index = -2;
				else{
					for(int i=0;i<v1.size();i++){
						if(t.equalsIgnoreCase((String)v1.get(i))){
							index = i;
							break;
						}
					}
				}
			}
		}
		// -1 remains when nothing was posted or the posted text matched no label; then the common
		// value decides, and a missing or unmatched one leaves the blank selected.
		if(index == -1){
			String t = getCommonValue(obj, var);
			
			if(t != null){
				for(int i=0;i<v2.size();i++){
					if(t.equalsIgnoreCase((String)v2.get(i))){
						index = i;
						break;
					}
				}
			}
		}
		
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		// Starts with a blank option, so a select where nothing matched shows empty.
		StringBuffer ret = new StringBuffer("<option>");
		for(int i=0;i<v1.size();i++){
			if(index == i)
				ret.append("<option selected>" + (String)v1.get(i));
			else
				ret.append("<option>" + (String)v1.get(i));
		}
		
		StringBuffer theRet = new StringBuffer("");
		
		theRet.append("<tr><td width=180><input type=\"checkbox\" name=\"" + escape(toggle) + 
				"\" onClick=\"changeDisable(this," + escape(name) + ")\"");
		if(!notSet)	theRet.append(" checked");
		theRet.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + 
				display + ":</font></td><td colspan=2><select name=\"" + escape(name) + "\" ");
		
		if(notSet)	theRet.append("disabled");
		theRet.append(">" + ret.toString() + "</select>");
		
		if(!oneServer){
			theRet.append("<a href=\"javascript:currvalues('" + escapeJs(obj) + "','" + escapeJs(var) + "')\"><font face=\"verdana," + 
					"arial,helvetica,sans-serif\" size=\"2\">Current values...</font></a>");
		}
		theRet.append("</td></tr>\n");
		
		return theRet.toString();
	}
	
	/**
	 * Renders an editable list: a select with the entries, a hidden field carrying them joined by
	 * ||, and Add and Delete buttons that change the select in the browser and call updateHidden.
	 * The entries come from the saved post when both the hidden field and the ticked checkbox were
	 * submitted, otherwise from getCommonArray.
	 */
	private String makeListEdit(String name, String display, String obj, String var){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		String addfield = "add" + name.substring(0, 1).toUpperCase() + name.substring(1) + "Elt";
		Vector v = null;
		boolean notSet = true;
		
		if(rct.getRequestParams() != null && rct.getRequestParams().containsKey(name + "Data") && 
				rct.getRequestParams().containsKey(toggle)){
			notSet = false;
			
			v = new Vector();
			String[] tmp = ((String)rct.getRequestParams().get(name + "Data")).split("\\|\\|");
			for(int i=0;i<tmp.length;i++){
				if(!tmp[i].trim().equals(""))
					v.add(tmp[i]);
			}
		}
		// getCommonArray never returns null, so v can be enumerated below.
		if(v == null)
			v = getCommonArray(obj, var);
		// Escaped only after the parameter lookups, which must use the raw names.
		name = escape(name);
		toggle = escape(toggle);
		addfield = escape(addfield);
		
		StringBuffer ret = new StringBuffer("");
		StringBuffer theHidden = new StringBuffer("<input type=\"hidden\" name=\"" + name + "Data\" value=\"");
		Enumeration theEnum = v.elements();
		while(theEnum.hasMoreElements()){
			String t = (String)theEnum.nextElement();
			ret.append("<option>" + escape(t));
			theHidden.append(escape(t) + "||");
		}
		theHidden.append("\">");
		
		StringBuffer theRet = new StringBuffer("");
		
		theRet.append("<tr><td><input type=\"checkbox\" name=\"" + toggle + "\" onClick=\"changeDisable(this," + name + "Add," + 
				name + "Delete," + addfield + "," + name + ");\"");
		if(!notSet)	theRet.append(" checked");
		theRet.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + display + "</font>:</td><td " + 
				"width=250><select name=\"" + name + "\" size=\"4\" style=\"width:250\" ");
		if(notSet)	theRet.append("disabled");
		theRet.append(">" + ret.toString() + "</select>" + theHidden.toString() + "<br><input type=\"button\" " + 
				"name=\"" + name + "Delete\" value=\"Delete Selected Element\" ");
		if(notSet)	theRet.append("disabled ");
		// These are plain button inputs that act only in the browser; the edited list reaches the
		// server through the hidden field when the form is submitted.
		theRet.append("onClick=\"" + name + ".remove(" + name + ".selectedIndex); updateHidden('" + name + "');\">" + 
				"<br><input type=\"button\" name=\"" + name + "Add\" value=\"Add\" onClick=\"str = trim(" + addfield + 
				".value); if(str != '') " + name + ".options[" + name + ".length] = new Option(str); " + addfield + 
				".value = ''; updateHidden('" + name + "');\"");
		if(notSet)	theRet.append(" disabled");
		theRet.append("><input type=\"text\" name=\"" + addfield + "\" value=\"\" ");
		if(notSet)	theRet.append("disabled></td>");
		else theRet.append("></td>");
		
		// Unlike the scalar helpers, this one puts the link in its own table cell.
		if(!oneServer){
			theRet.append("<td width=150>" + "<a href=\"javascript:currvalues('" + escapeJs(obj) + "','" + escapeJs(var) + "')\"><font " +
					"face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Current values...</font></a></td>");
		}
		theRet.append("<tr>\n");
		
		return theRet.toString();
	}
	
	/**
	 * Renders the threshold-name list with submit buttons that send thresholdsDelete or
	 * thresholdsAdd to the server, which edits every configuration and re-renders. Its entries are
	 * the names present in every configuration, compared as exact strings, so cpu and CPU do not
	 * match here.
	 */
	private String makeThresholdsList(String display){
			boolean notSet = true;
			
			// The list counts as changed, and is enabled, once any deleteThresh or addThresh
			// string has been recorded on the thread.
			if(rct.getRemoteChanges() != null){
				Enumeration theEnum = rct.getRemoteChanges().elements();
				while(theEnum.hasMoreElements()){
					String t = (String)theEnum.nextElement();
					if(t.startsWith("deleteThresh ")){
						notSet = false;
						break;
					}
					else if(t.startsWith("addThresh ")){
						notSet = false;
						break;
					}
				}
			}
			String toggle = "changeThresholds";
			String addfield = "addThresholdsElt";
			
			Vector v = new Vector();
			Enumeration theEnum = configs.elements();
			while(theEnum.hasMoreElements()){
				ConfigList thresholds = (ConfigList)((ConfigList)theEnum.nextElement()).get("thresholds");
				
				// A configuration without thresholds or a name entry empties the list and ends the
				// scan.
				if(thresholds == null || thresholds.get("name") == null){
					v.setSize(0);
					break;
				}
				
				Vector thresholdList = new Vector();
				Enumeration theEnum2;
				if(thresholds.get("name") instanceof String)
					thresholdList.add(thresholds.get("name"));
				else{
					theEnum2 = ((Vector)thresholds.get("name")).elements();
					while(theEnum2.hasMoreElements()){
						thresholdList.add(((ConfigArrayNode)theEnum2.nextElement()).getData());
					}
				}
				
				// An empty v means not started, so the first configuration's names seed it and the
				// loop moves on to the next configuration.
				if(v.size() == 0){
					v = new Vector();
					theEnum2 = thresholdList.elements();
					while(theEnum2.hasMoreElements())
						v.add((String)theEnum2.nextElement());
					continue;
				}
				else{
					for(int i=0;i<v.size();){
						String t = (String)v.get(i);
						theEnum2 = thresholdList.elements();
						boolean has = false;
						while(theEnum2.hasMoreElements()){
							if(t.equals((String)theEnum2.nextElement())){
								has = true;
								break;
							}
						}
						if(has)	i++;
						else	v.remove(i);
					}
				}
				if(v.size() == 0)	break;
			}
			
			StringBuffer ret = new StringBuffer("");
			// Entries are escaped both as options and in the hidden ||-joined value.
			StringBuffer theHidden = new StringBuffer("<input type=\"hidden\" name=\"thresholdsData\" value=\"");
			theEnum = v.elements();
			while(theEnum.hasMoreElements()){
				String t = (String)theEnum.nextElement();
				ret.append("<option>" + escape(t));
				theHidden.append(escape(t) + "||");
			}
			theHidden.append("\">");
			
			StringBuffer theRet = new StringBuffer("");
			
			theRet.append("<tr><td width=180><input type=\"checkbox\" name=\"" + toggle + "\" onClick=\"changeDisable(this," + 
					" thresholdsAdd, thresholdsDelete," + addfield + ",thresholds);\"");
			if(!notSet)	theRet.append(" checked");
			theRet.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + display + ":</font>" + 
					"</td><td align=\"left\"><select name=\"thresholds\" size=\"6\" style=\"width:250\" ");
			if(notSet)	theRet.append("disabled");
			// The delete button submits the form, and the selected option's text arrives as the
			// thresholds parameter.
			theRet.append(">" + ret.toString() + "</select>" + theHidden.toString() + "<br><input type=\"Submit\" " +
					"name=\"thresholdsDelete\" value=\"Delete Selected Thresholds\" ");
			if(notSet)	theRet.append("disabled");
			theRet.append("><br><input type=\"Submit\" name=\"thresholdsAdd\" " +
					"value=\"Add\" ");
			if(notSet)	theRet.append("disabled");
			// The name typed into addThresholdsElt is what a thresholdsAdd post adds to each
			// configuration.
			theRet.append("><input type=\"text\" name=\"" + addfield + "\" value=\"\" ");
			if(notSet)	theRet.append("disabled></td>");
			else 	theRet.append("></td>");
			
			// Passes the text null as object and thresholds as variable to the current-values
			// lookup.
			if(!oneServer)
				theRet.append("<td width=150><a href=\"javascript:currvalues('null','thresholds')\"><font " +
						"face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Current values...</font></a></td>");
			
			theRet.append("<tr>\n");
			
			return theRet.toString();
	}
	
	/**
	 * Renders the module-name list with submit buttons for deleting and adding modules. Its
	 * entries are the module names every configuration has, compared ignoring case, and it is
	 * enabled once a delete or add string has been recorded on the thread.
	 */
	private String makeModulesList(String name, String display){
		boolean notSet = true;
		if(rct.getRemoteChanges() != null){
			Enumeration theEnum = rct.getRemoteChanges().elements();
			while(theEnum.hasMoreElements()){
				String t = (String)theEnum.nextElement();
				// The trailing space keeps threshold strings out: deleteThresh x does not start
				// with delete followed by a space.
				if(t.startsWith("delete ")){
					notSet = false;
					break;
				}
				else if(t.startsWith("add ")){
					notSet = false;
					break;
				}
			}
		}
		// With name modules these give changeModules and addModulesElt, the latter read back by
		// doRemoteConfigPost for a moduleAdd post.
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		String addfield = "add" + name.substring(0, 1).toUpperCase() + name.substring(1) + "Elt";
		
		// null means not started, so the first configuration seeds the list, and an empty list
		// ends the scan early.
		Vector v = null;
		Enumeration theEnum = configs.elements();
		while(theEnum.hasMoreElements()){
			Vector mods = (Vector)((ConfigList)theEnum.nextElement()).get("module");
			
			if(v == null){
				v = new Vector();
				Enumeration theEnum2 = mods.elements();
				while(theEnum2.hasMoreElements()){
					v.add(((ConfigList)theEnum2.nextElement()).getName());
				}
			}
			else{
				for(int i=0;i<v.size();){
					String t = (String)v.get(i);
					Enumeration theEnum2 = mods.elements();
					boolean has = false;
					while(theEnum2.hasMoreElements()){
						if(t.equalsIgnoreCase(((ConfigList)theEnum2.nextElement()).getName())){
							has = true;
							break;
						}
					}
					if(has)	i++;
					else	v.remove(i);
				}
			}
			if(v.size() == 0)	break;
		}
		
		StringBuffer ret = new StringBuffer("");
		theEnum = v.elements();
		while(theEnum.hasMoreElements()){
			String t = (String)theEnum.nextElement();
			ret.append("<option>" + escape(t));
		}
		
		StringBuffer theRet = new StringBuffer("");
		
		theRet.append("<tr><td width=180><input type=\"checkbox\" name=\"" + toggle + "\" onClick=\"changeDisable(this," + 
				" moduleAdd, moduleDelete," + addfield + "," + name + ");\"");
		if(!notSet)	theRet.append(" checked");
		theRet.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + display + ":</font>" + 
				"</td><td align=\"left\"><select name=\"" + name + "\" size=\"6\" style=\"width:250\" ");
		if(notSet)	theRet.append("disabled");
		// Both buttons are submits named moduleDelete and moduleAdd, which handleRequest checks to
		// decide on re-rendering with a jump anchor.
		theRet.append(">" + ret.toString() + "</select><br><input type=\"Submit\" " +
				"name=\"moduleDelete\" value=\"Delete Selected Module\" ");
		if(notSet)	theRet.append("disabled");
		theRet.append("><br><input type=\"Submit\" name=\"moduleAdd\" " +
				"value=\"Add\" ");
		if(notSet)	theRet.append("disabled");
		theRet.append("><input type=\"text\" name=\"" + addfield + "\" value=\"\" ");
		if(notSet)	theRet.append("disabled></td>");
		else 	theRet.append("></td>");
		
		if(!oneServer)
			theRet.append("<td width=150><a href=\"javascript:currvalues('null','module')\"><font " +
					"face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Current values...</font></a></td>");
		
		theRet.append("<tr>\n");
		
		return theRet.toString();
	}
	
	/**
	 * Renders a module's config block as an editable list of name = value lines, with two add
	 * fields, an Add button and a Delete button that act in the browser, and the lines carried in
	 * a hidden ||-joined field. Entries come from the saved post when its data and checkbox were
	 * submitted, otherwise from the configurations.
	 */
	private String makeNameValueList(String name, String display, String obj){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		String addfieldName = "add" + name.substring(0, 1).toUpperCase() + name.substring(1) + "Name";
		String addfieldValue = "add" + name.substring(0, 1).toUpperCase() + name.substring(1) + "Value";
		
		Vector v = null;
		boolean notSet = true;
		
		if(rct.getRequestParams() != null && rct.getRequestParams().containsKey(name + "Data") && 
				rct.getRequestParams().containsKey(toggle)){
			notSet = false;
			
			v = new Vector();
			String[] tmp = ((String)rct.getRequestParams().get(name + "Data")).split("\\|\\|");
			for(int i=0;i<tmp.length;i++){
				if(!tmp[i].trim().equals(""))
					v.add(tmp[i]);
			}
		}
		
		// Lines come from the first configuration that has a config block for the module; every
		// later configuration's lines must already be among them, or the list is shown empty. For
		// example, A with host = a and port = 1 and B with host = a keeps both lines, while B with
		// host = b empties it.
		if(v == null){
			Enumeration theEnum = configs.elements();
			while(theEnum.hasMoreElements()){
				ConfigList config = (ConfigList)theEnum.nextElement();
				
				ConfigList theObj = null;
				Enumeration theEnum2 = ((Vector)config.get("module")).elements();
				while(theEnum2.hasMoreElements()){
					ConfigList c = (ConfigList)theEnum2.nextElement();
					if(c.getName().equals(obj)){
						theObj = c;
						break;
					}
				}
				
				// If any configuration lacks the module, nothing is shown.
				if(theObj == null){
					v = null;
					break;
				}
				
				ConfigList config2 = (ConfigList)theObj.get("config");
				
				// A configuration whose module has no config block is skipped and does not affect
				// the list.
				if(config2 == null)	continue;
				
				if(v != null){
					Enumeration theEnum3 = config2.getData().elements();
					while(theEnum3.hasMoreElements()){
						Vector vv = (Vector)theEnum3.nextElement();
						
						String objName2 = (String)vv.get(0);
						int type = ((Integer)vv.get(1)).intValue();
					
						if(vv.size() < 3)	continue;
						
						if(type == ConfigList.CONFIG_SCALAR){
							// Scalars compare as one name = value line, arrays as one line per
							// element, all as exact strings.
							if(!v.contains(objName2 + " = " + (String)vv.get(2))){
								v = null;
								break;
							}
						}
						else if(type == ConfigList.CONFIG_ARRAY){
							Enumeration e2 = ((Vector)vv.get(2)).elements();
							while(e2.hasMoreElements()){
								if(!v.contains(objName2 + " = " + ((ConfigArrayNode)e2.nextElement()).getData())){
									v = null;
									break;
								}
							}
							
							if(v == null)	break;
						}
					}
				}
				else{
					v = new Vector();
					Enumeration theEnum3 = config2.getData().elements();
					while(theEnum3.hasMoreElements()){
						Vector vv = (Vector)theEnum3.nextElement();
						
						String objName2 = (String)vv.get(0);
						int type = ((Integer)vv.get(1)).intValue();
					
						//if is a malformed config
						if(vv.size() < 3)	continue;
						
						if(type == ConfigList.CONFIG_SCALAR){
							v.add(new String(objName2 + " = " + (String)vv.get(2)));
						}
						else if(type == ConfigList.CONFIG_ARRAY){
							Enumeration e2 = ((Vector)vv.get(2)).elements();
							while(e2.hasMoreElements()){
								v.add(new String(objName2 + " = " + ((ConfigArrayNode)e2.nextElement()).getData()));
							}
						}
					}
				}
				if(v == null)	break;
			}
		}
			
		// Names are escaped after the lookups; the add fields are add plus the capitalised name
		// plus Name or Value.
		name = escape(name);
		toggle = escape(toggle);
		addfieldName = escape(addfieldName);
		addfieldValue = escape(addfieldValue);
		StringBuffer ret = new StringBuffer("");
		StringBuffer theHidden = new StringBuffer("<input type=\"hidden\" name=\"" + name + "Data\" value=\"");
		if(v != null){
			Enumeration theEnum = v.elements();
			while(theEnum.hasMoreElements()){
				String t = (String)theEnum.nextElement();
				ret.append("<option>" + escape(t));
				theHidden.append(escape(t) + "||");
			}
		}
		theHidden.append("\">");
		
		StringBuffer theRet = new StringBuffer("");
		
		theRet.append("<tr><td><input type=\"checkbox\" name=\"" + toggle + "\" onClick=\"changeDisable(this," + 
				name + "Add," + name + "Delete," + addfieldName + "," + addfieldValue + "," + name + ");\"");
		if(!notSet)	theRet.append(" checked");
		theRet.append("><font face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">" + display + "</font>" +
				":</td><td width=300><select name=\"" + name + "\" size=\"5\" style=\"width:300\" ");
		if(notSet)	theRet.append("disabled");
		theRet.append(">" + ret.toString() + "</select>" + theHidden.toString() + 
				"<br><input type=\"button\" name=\"" + name + "Add\" value=\"Add\" ");
		if(notSet)	theRet.append("disabled ");
		// Add joins the two trimmed fields as name = value, the same form as lines built from the
		// configurations, and adds nothing if either is blank.
		theRet.append("onClick=\"var name = trim(" + addfieldName + ".value); newvalue = trim(" + 
				addfieldValue + ".value); if((name != '') && (newvalue != '')) " + name + ".options[" + name + ".length] = " +
				"new Option(name + ' = ' + newvalue); " + addfieldName + ".value=''; " + addfieldValue + 
				".value=''; updateHidden('" + name + "');\"><input type=\"text\" name=\"" + 
				addfieldName + "\" value=\"\" size=\"10\" ");
		if(notSet)	theRet.append("disabled");
		theRet.append("> = <input type=\"text\" name=\"" + addfieldValue + 
				"\" value=\"\" size=\"10\" ");
		
		if(notSet)	theRet.append("disabled");
		theRet.append("><br><input type=\"button\" name=\"" + 
				name + "Delete\" value=\"Delete Selected\" ");
		
		if(notSet)	theRet.append("disabled");
		theRet.append(" onClick=\"" + name + ".remove(" + name + 
				".selectedIndex); updateHidden('" + name + "');\"></td>");
		
		// The link asks for var config in this module, which getCurrentValues prints as nested
		// name = value lines.
		if(!oneServer)
			theRet.append("<td width=150><a href=\"javascript:currvalues('" + escapeJs(obj) + "','config')\"><font " + 
					"face=\"verdana,arial,helvetica,sans-serif\" size=\"2\">Current values" + 
					"...</font></a></td>");
		theRet.append("<tr>\n");
		
		return theRet.toString();
	}
	
	/**
	 * HTML-escapes any value's string form; null becomes the text null rather than an error.
	 */
	private static String escape(Object o){
		return HtmlUtils.htmlEscape(String.valueOf(o));
	}
	
	/**
	 * For values placed in JavaScript string literals inside HTML attributes: JavaScript escaping
	 * first, then HTML escaping, so the browser's attribute decoding restores the
	 * JavaScript-escaped text.
	 */
	private static String escapeJs(Object o){
		return HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(String.valueOf(o)));
	}
	
	/**
	 * Returns var's value when every configuration has it in the chosen object with exactly the
	 * same text, otherwise null. obj null means top level, history and thresholds their sub-lists,
	 * anything else a module by exact name; a configuration missing the object or variable also
	 * gives null.
	 */
	private String getCommonValue(String obj, String var){
		String ret = null;
		
		Enumeration theEnum = configs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList config = (ConfigList)theEnum.nextElement();
			ConfigList theObj = null;
			
			if(obj == null)
				theObj = config;
			else if(obj.equals("history"))
				theObj = (ConfigList)config.get("history");
			else if(obj.equals("thresholds")){
				theObj = (ConfigList)config.get("thresholds");
				
			}
			else{
				Enumeration theEnum2 = ((Vector)config.get("module")).elements();
				while(theEnum2.hasMoreElements()){
					ConfigList c = (ConfigList)theEnum2.nextElement();
					if(c.getName().equals(obj)){
						theObj = c;
						break;
					}
				}
			}
			
			if(theObj == null)	return null;
			
			String tmp = (String)theObj.get(var);
			
			if(tmp == null)
				return null;
			
			// The first value becomes the candidate and later ones must equal it, so port values
			// 80, 80 and 8080 give null.
			if(ret == null)	ret = tmp;
			else{
				if(!ret.equals(tmp))
					return null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the entries of an array variable present in every configuration, compared ignoring
	 * case and kept in the first configuration's order and case. A scalar counts as a one-element
	 * array, and a missing object or variable anywhere gives an empty vector, never null.
	 */
	private Vector getCommonArray(String obj, String var){
		Vector ret = null;
		
		Enumeration theEnum = configs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList config = (ConfigList)theEnum.nextElement();
			ConfigList theObj = null;
			
			if(obj == null)
				theObj = config;
			else if(obj.equals("history"))
				theObj = (ConfigList)config.get("history");
			else if(obj.equals("thresholds"))
				theObj = (ConfigList)config.get("thresholds");
			else{
				Enumeration theEnum2 = ((Vector)config.get("module")).elements();
				while(theEnum2.hasMoreElements()){
					ConfigList c = (ConfigList)theEnum2.nextElement();
					if(c.getName().equals(obj)){
						theObj = c;
						break;
					}
				}
			}
			
			if(theObj == null)	return new Vector();
			
			if(theObj.get(var) == null)
				return new Vector();
			
			Vector tmp;
			// Wrapping the scalar in a ConfigArrayNode lets both shapes go through the same
			// comparison below.
			if(theObj.get(var) instanceof String){
				tmp = new Vector();
				tmp.add(new ConfigArrayNode(var, (String)theObj.get(var)));
			}
			else
				tmp = (Vector)theObj.get(var);
			
			if(ret == null){
				ret = new Vector();
				Enumeration theEnum2 = tmp.elements();
				while(theEnum2.hasMoreElements())
					ret.add(((ConfigArrayNode)theEnum2.nextElement()).getData());
			}
			else{
				// Example: allow lists a, b on one server and B, c on another leave a.
				for(int i=0;i<ret.size();){
					String t = (String)ret.get(i);
					Enumeration theEnum2 = tmp.elements();
					boolean has = false;
					while(theEnum2.hasMoreElements()){
						if(t.equalsIgnoreCase(((ConfigArrayNode)theEnum2.nextElement()).getData())){
							has = true;
							break;
						}
					}
					if(has)	i++;
					else	ret.remove(i);
				}
				// Once nothing is common, later configurations cannot add anything back, so the
				// result returns early.
				if(ret.size() == 0)	return ret;
			}
		}
		
		// Only reached with ret null if configs had no elements.
		if(ret == null)	ret = new Vector();
		
		return ret;
	}
	
	/**
	 * Applies one posted form to rct. A Reconfigure submit appends a change string for each ticked
	 * field to the thread's remote-change vector; a module or threshold add or delete edits every
	 * fetched configuration, records a matching string and then saves all request parameters on
	 * the thread so the re-rendered form keeps the user's edits.
	 */
	public void doRemoteConfigPost(HttpServletRequest request, HttpServletResponse response){
		Vector cs = rct.getConfigs();
		
		// The submit button's parameter marks a Reconfigure post; its branch returns before the
		// parameter snapshot at the end, since handleRequest then starts a send thread instead of
		// re-rendering.
		if(request.getParameter("submit") != null){
			Vector rChanges = rct.getRemoteChanges();
			
			// Scalar changes are written as scalar, variable, object and value separated by
			// spaces, with null for a top-level object or a cleared value; ticking useSyslog and
			// choosing Yes appends scalar syslog null 1.
			addYesNoChanges(rChanges, "useSyslog", "syslog", null);
			addTextChanges(rChanges, "logFile", "logFile", null);
			Vector v1 = new Vector();
			v1.add(new String("Loud"));
			v1.add(new String("Normal"));
			v1.add(new String("Quiet"));
			Vector v2 = new Vector();
			v2.add(new String("loud"));
			v2.add(new String("normal"));
			v2.add(new String("quiet"));
			addComboChanges(rChanges, "verbosity", "verbose", null, v1, v2);
			addTextChanges(rChanges, "productKey", "productKey", null);
			addYesNoChanges(rChanges, "checkForUpdates", "checkForUpdates", null);
			addYesNoChanges(rChanges, "collectHardware", "collectHardware", null);
			addTextChanges(rChanges, "poll", "poll", null);
			
			addTextChanges(rChanges, "port", "port", null);
			addTextChanges(rChanges, "timeout", "timeout", null);
			addTextChanges(rChanges, "maxConn", "maxConnections", null);
			addListChanges(rChanges, "allow", "allow", null);
			addListChanges(rChanges, "block", "block", null);
			addYesNoChanges(rChanges, "allowSSL", "allowSSL", null);
			addTextChanges(rChanges, "sslCertDir", "sslCertificateDir", null);
			addYesNoChanges(rChanges, "allowAD", "allowAutoDiscover", null);
			addTextChanges(rChanges, "adGroup", "adMCastGroup", null);
			addTextChanges(rChanges, "adPort", "adMCastPort", null);

			v1 = new Vector();
			v1.add(new String("No History Saving"));
			v1.add(new String("RSP HistoryListener"));
			v1.add(new String("MySQL Database"));
			v2 = new Vector();
			v2.add(new String("None"));
			v2.add(new String("RemoteText"));
			v2.add(new String("MySQL"));
			addComboChanges(rChanges, "saveHistory", "type", "history", v1, v2);
			
			addTextChanges(rChanges, "historyHost", "host", "history");
			addTextChanges(rChanges, "historyPort", "port", "history");
			addTextChanges(rChanges, "historyLogin", "login", "history");
			addTextChanges(rChanges, "historyPass", "password", "history");
			addTextChanges(rChanges, "historyDatabase", "database", "history");
			addYesNoChanges(rChanges, "historyRetry", "retry", "history");
			addYesNoChanges(rChanges, "historyPersistent", "persistent", "history");
			addYesNoChanges(rChanges, "historySecure", "secure", "history");
			
			v1 = new Vector();
			v1.add(new String("None"));
			v1.add(new String("Issue Command"));
			v1.add(new String("Send email"));
			v1.add(new String("Both"));
			v2 = new Vector();
			v2.add(new String("none"));
			v2.add(new String("command"));
			v2.add(new String("email"));
			v2.add(new String("both"));
			addComboChanges(rChanges, "threshEvent", "event", "thresholds", v1, v2);
			
			addTextChanges(rChanges, "command", "command", "thresholds");
			addTextChanges(rChanges, "mailfrom", "mailfrom", "thresholds");
			addListChanges(rChanges, "mailto", "mailto", "thresholds");
			addTextChanges(rChanges, "smtp", "smtp", "thresholds");
			addTextChanges(rChanges, "smtpLogin", "smtp_login", "thresholds");
			addTextChanges(rChanges, "smtpPass", "smtp_pass", "thresholds");
			
			//get common thresholds
			Vector commonThresholds = new Vector();
			// The per-threshold and per-module sections are found with the same intersections
			// getConfig used, so the field names looked up here match those rendered.
			Enumeration theEnum = cs.elements();
			while(theEnum.hasMoreElements()){
				ConfigList c = (ConfigList)theEnum.nextElement();
				ConfigList cl = (ConfigList)c.get("thresholds");
				
				if(cl == null || cl.get("name") == null){
					commonThresholds.setSize(0);
					break;
				}
				
				Vector theThresh = new Vector();
				
				if(cl.get("name") instanceof String)
					theThresh.add(cl.get("name"));
				else{
					Enumeration theEnum2 = ((Vector)cl.get("name")).elements();
					while(theEnum2.hasMoreElements())
						theThresh.add(((ConfigArrayNode)theEnum2.nextElement()).getData());
				}
				
				if(commonThresholds.size() == 0){
					Enumeration theEnum2 = theThresh.elements();
					while(theEnum2.hasMoreElements())
						commonThresholds.add((String)theEnum2.nextElement());
				}
				else{
					for(int i=0;i<commonThresholds.size();){
						String t = (String)commonThresholds.get(i);
						
						boolean has = false;
						Enumeration theEnum2 = theThresh.elements();
						while(theEnum2.hasMoreElements()){
							if(t.equalsIgnoreCase((String)theEnum2.nextElement())){
								has = true;
								break;
							}
						}
						
						if(has)
							i++;
						else
							commonThresholds.remove(i);
					}
					
					if(commonThresholds.size() == 0)	break;
				}
			}
			
			Enumeration theEnum3 = commonThresholds.elements();
			while(theEnum3.hasMoreElements()){
				String t = (String)theEnum3.nextElement();
				
				// Field names and variables mirror getConfig's per-threshold section.
				addTextChanges(rChanges, t + "Threshold", t + ".threshold", "thresholds");
				v1 = new Vector();
				v1.add(new String("None"));
				v1.add(new String("Use Default"));
				v1.add(new String("Issue Command"));
				v1.add(new String("Send email"));
				v1.add(new String("Both"));
				v2 = new Vector();
				v2.add(new String("none"));
				v2.add(new String("default"));
				v2.add(new String("command"));
				v2.add(new String("email"));
				v2.add(new String("both"));
				addComboChanges(rChanges, t + "Event", t + ".event", "thresholds", v1, v2);
				
				addTextChanges(rChanges, t + "Command", t + ".command", "thresholds");
				addTextChanges(rChanges, t + "Mailfrom", t + ".mailfrom", "thresholds");
				addListChanges(rChanges, t + "Mailto", t + ".mailto", "thresholds");
				addTextChanges(rChanges, t + "Smtp", t + ".smtp", "thresholds");
				addTextChanges(rChanges, t + "SmtpLogin", t + ".smtp_login", "thresholds");
				addTextChanges(rChanges, t + "SmtpPass", t + ".smtp_pass", "thresholds");
			}
			
			//get common modules
			Vector commonModules = null;
			theEnum = cs.elements();
			while(theEnum.hasMoreElements()){
				ConfigList c = (ConfigList)theEnum.nextElement();
				Vector mods = (Vector)c.get("module");
				
				if(commonModules == null){
					commonModules = new Vector();
					
					Enumeration theEnum2 = mods.elements();
					while(theEnum2.hasMoreElements())
						commonModules.add(((ConfigList)theEnum2.nextElement()).getName());
				}
				else{
					for(int i=0;i<commonModules.size();){
						String t = (String)commonModules.get(i);
						
						boolean has = false;
						Enumeration theEnum2 = mods.elements();
						while(theEnum2.hasMoreElements()){
							if(t.equalsIgnoreCase(((ConfigList)theEnum2.nextElement()).getName())){
								has = true;
								break;
							}
						}
						
						if(has)
							i++;
						else
							commonModules.remove(i);
					}
					
					if(commonModules.size() == 0)	break;
				}
			}
			
			theEnum3 = commonModules.elements();
			while(theEnum3.hasMoreElements()){
				String t = (String)theEnum3.nextElement();
				
				// Module changes use the module name as the object, so a Disabled field ticked for
				// module m gives scalar disabled m followed by 1 or 0.
				addYesNoChanges(rChanges, t + "Disabled", "disabled", t);
				addTextChanges(rChanges, t + "Location", "location", t);
				addYesNoChanges(rChanges, t + "History", "history", t);
				addTextChanges(rChanges, t + "HistoryCount", "historyCount", t);
				addTextChanges(rChanges, t + "Poll", "poll", t);
				addNameValueChanges(rChanges, t + "Config", "config", t);     //config
			}
			return;
		}
		else if(request.getParameter("moduleDelete") != null){
			// The modules select submits the text of its selected option; without a selection the
			// parameter is absent and nothing changes.
			if(request.getParameter("modules") != null){
				deleteModule(cs, request.getParameter("modules"));
				
				// Recorded with a delete prefix followed by a space, which makeModulesList looks
				// for to keep the module list enabled.
				rct.getRemoteChanges().add(new String("delete " + request.getParameter("modules")));
			}
		}
		else if(request.getParameter("moduleAdd") != null){
			if(request.getParameter("addModulesElt") != null){
				addModule(cs, request.getParameter("addModulesElt"));
				
				rct.getRemoteChanges().add(new String("add " + request.getParameter("addModulesElt")));
			}
		}
		else if(request.getParameter("thresholdsDelete") != null){
			// The selected threshold name is removed from every configuration and recorded as
			// deleteThresh plus the name.
			if(request.getParameter("thresholds") != null){
				deleteThreshold(cs, request.getParameter("thresholds"));
				
				rct.getRemoteChanges().add(new String("deleteThresh " + request.getParameter("thresholds")));
			}
		}
		else if(request.getParameter("thresholdsAdd") != null){
			if(request.getParameter("addThresholdsElt") != null){
				// The typed name is added to every configuration's thresholds and recorded as
				// addThresh plus the name.
				addThreshold(cs, request.getParameter("addThresholdsElt"));
				
				rct.getRemoteChanges().add(new String("addThresh " + request.getParameter("addThresholdsElt")));
			}
		}
		
		// Snapshots each parameter's first value; the form helpers look up field names here to
		// restore what the user entered and to mark the field as ticked.
		Hashtable h = new Hashtable();
		for(Enumeration e = request.getParameterNames();e.hasMoreElements();){
			String str = (String)e.nextElement();
			h.put(str, request.getParameter(str));
		}
		
		rct.setRequestParams(h);
	}
	
	/**
	 * Removes the first module with exactly this name from each configuration's module vector,
	 * editing the vector in place.
	 */
	private void deleteModule(Vector cs, String module){
		Enumeration theEnum = cs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList c = (ConfigList)theEnum.nextElement();
			Vector mods = (Vector)c.get("module");
			
			for(int j=0;j<mods.size();j++){
				if(((ConfigList)mods.get(j)).getName().equals(module)){
					mods.remove(j);
					break;
				}
			}
			c.set("modules", mods);
		}
	}
	
	/**
	 * Adds a module with this name to each configuration that does not already have one with
	 * exactly the same name.
	 */
	private void addModule(Vector cs, String module){
		Enumeration theEnum = cs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList c = (ConfigList)theEnum.nextElement();
			Vector mods = (Vector)c.get("module");
			
			boolean hasModule = false;
			for(int j=0;j<mods.size();j++){
				if(((ConfigList)mods.get(j)).getName().equals(module)){
					hasModule = true;
					break;
				}
			}
			
			if(!hasModule){
				// The new module is built with emptyCopy of the configuration's first module, or
				// as a fresh ConfigList when it has none, then renamed.
				ConfigList newMod = mods.isEmpty() ? new ConfigList() : ((ConfigList)mods.firstElement()).emptyCopy();
				newMod.setName(module);
				mods.add(newMod);
				c.set("modules", mods);
			}
		}
	}
	
	/**
	 * Removes a threshold name from each configuration's thresholds list: a single scalar name
	 * that matches exactly is set to null, and in an array only the first exact match is removed.
	 * Configurations without a thresholds list are skipped.
	 */
	private void deleteThreshold(Vector cs, String thresh){
		Enumeration theEnum = cs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList c = ((ConfigList)((ConfigList)theEnum.nextElement()).get("thresholds"));
			
			if(c == null)	continue;
			
			if(c.get("name") instanceof String){
				if(((String)c.get("name")).equals(thresh)){
					c.set("name", null);
				}
			}
			else{
				Vector names = (Vector)c.get("name");
				for(int j=0;j<names.size();j++){
					if(((ConfigArrayNode)names.get(j)).getData().equals(thresh)){
						names.remove(j);
						break;
					}
				}
				c.set("name", names);
			}
		}
	}
	
	/**
	 * Adds a threshold name to each configuration that has a thresholds list, skipping any that
	 * already hold the same name by exact match.
	 */
	private void addThreshold(Vector cs, String thresh){
		Enumeration theEnum = cs.elements();
		while(theEnum.hasMoreElements()){
			ConfigList c = (ConfigList)theEnum.nextElement();
			ConfigList cl = (ConfigList)c.get("thresholds");
			
			if(cl == null)	continue;
			
			// No name yet: a scalar name entry is created and set.
			if(cl.get("name") == null){
				cl.add(ConfigList.CONFIG_SCALAR, "name");
				cl.set("name", thresh);
			}
			else if(cl.get("name") instanceof String){
				if(((String)cl.get("name")).equals(thresh)){
					continue;
				}
				
				// A different single name turns the entry into an array holding the old name then
				// the new one, so cpu plus disk gives cpu, disk.
				Vector v = new Vector();
				v.add(new ConfigArrayNode("name", (String)cl.get("name")));
				v.add(new ConfigArrayNode("name", thresh));
				cl.set("name", v);
			}
			else{
				boolean hasThreshold = false;
				Vector v = (Vector)cl.get("name");
				for(int j=0;j<v.size();j++){
					if(((ConfigArrayNode)v.get(j)).getData().equals(thresh)){
						hasThreshold = true;
						break;
					}
				}
				
				//if the threshold doesn't exist, add it 
				if(!hasThreshold){
					v.add(new ConfigArrayNode("name", thresh));
					c.set("name", v);
				}
			}
		}
	}
	
	/**
	 * Appends a scalar change only when the field's change checkbox was submitted: Yes gives 1, No
	 * gives 0 and the blank option gives null.
	 */
	private void addYesNoChanges(Vector v, String name, String var, String obj){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		if(request.getParameter(toggle) != null){
			if(obj == null)	obj = "null";
			
			if(request.getParameter(name).equals("Yes"))
				v.add(new String("scalar " + var + " " + obj + " 1"));
			else if(request.getParameter(name).equals("No"))
				v.add(new String("scalar " + var + " " + obj + " 0"));
			else
				v.add(new String("scalar " + var + " " + obj + " null"));
		}
	}
	
	/**
	 * Appends the posted text as the new value, or null when the field was emptied, only when the
	 * change checkbox was submitted.
	 */
	private void addTextChanges(Vector v, String name, String var, String obj){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		if(request.getParameter(toggle) != null){
			if(obj == null)	obj = "null";
			
			if(request.getParameter(name).equals(""))
				v.add(new String("scalar " + var + " " + obj + " null"));
			else
				v.add(new String("scalar " + var + " " + obj + " " + request.getParameter(name)));
		}
	}
	
	/**
	 * Maps the posted label to the configuration value at the same index, so Send email becomes
	 * email; a blank choice records null and a label not in v1 records nothing. Matching here is
	 * exact, while makeCombo ignores case.
	 */
	private void addComboChanges(Vector v, String name, String var, String obj, Vector v1, Vector v2){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		if(request.getParameter(toggle) != null){
			if(obj == null)	obj = "null";
			
			if(!request.getParameter(name).equals("")){
				for(int i=0;i<v1.size();i++){
					if(request.getParameter(name).equals((String)v1.get(i))){
						v.add(new String("scalar " + var + " " + obj + " " + (String)v2.get(i)));
						break;
					}
				}
			}
			else
				v.add(new String("scalar " + var + " " + obj + " null"));
		}
	}
	
	/**
	 * Appends an array header of variable and object, then the raw ||-joined entries from the
	 * hidden Data field as the next element.
	 */
	private void addListChanges(Vector v, String name, String var, String obj){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		if(request.getParameter(toggle) != null){
			if(obj == null)	obj = "null";
			
			v.add(new String("array " + var + " " + obj));
			v.add(request.getParameter(name + "Data"));
		}
	}
	
	/**
	 * Like addListChanges but with a config header; its only caller passes a module name as obj,
	 * so there is no null substitution.
	 */
	private void addNameValueChanges(Vector v, String name, String var, String obj){
		String toggle = "change" + name.substring(0, 1).toUpperCase() + name.substring(1);
		if(request.getParameter(toggle) != null){
			v.add(new String("config " + var + " " + obj));
			v.add(request.getParameter(name + "Data"));
		}
	}
}
