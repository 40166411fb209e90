/*
 * Loads a configuration file at servlet start, applies its scalar settings to the shared
 * ApplicationContainer held in ac, and builds a tree of server groups and RspServer nodes while
 * saving a matching Server record for each server. It then starts two background threads:
 * RSPThread polls every server each checkDelay seconds to store numeric samples, refresh hardware
 * inventory on new connections, create tickets for newly crossed thresholds, expire temporary
 * images and prune old report files; TicketEmailThread drains the shared ticket email list every
 * three seconds and sends the messages over SMTP. Both threads loop until destroy sets threadQuit.
 * destroy then disconnects persistent servers, clears recent history and deletes every listed
 * image. The image list is shared under its own lock and holds pairs of a File followed by a Long
 * expiry time in milliseconds.
 */
package com.bravefen.servlet;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.ConfigList;
import com.bravefen.application.util.ConfigTreeNode;
import com.bravefen.application.util.Logger;
import com.bravefen.application.util.RspStream;
import com.bravefen.model.Hardware;
import com.bravefen.model.RecentHistory;
import com.bravefen.model.Server;
import com.bravefen.model.Ticket;
import com.bravefen.rsplib.RspGraphReturnData;
import com.bravefen.rsplib.RspModule;
import com.bravefen.rsplib.RspServer;
import com.bravefen.rsplib.RspThreshold;
import com.bravefen.sslcommon.SSLCommon;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * Overrides only init and destroy; all of its ongoing work runs in the two threads that init
 * starts.
 */
public class RSPBackend extends HttpServlet {

    /**
     * Upper bound in minutes for recentHistoryTime; a configured 500 is clamped to 360, which is
     * six hours.
     */
    private final int MAX_HISTORY_TIME = 360;
    private ServletContext   ctx;
    private ApplicationContainer ac;
    /**
     * Read by both threads at the top of each loop pass and set by destroy, so a thread finishes
     * its current pass and sleep before it stops.
     */
    private boolean threadQuit = false;

    static { System.setProperty("java.library.path", "."); }
    private static Log log = LogFactory.getLog(RSPBackend.class);

    public void init(ServletConfig config) throws ServletException {
        super.init(config); // Required call.
        ctx = getServletContext();

        ConfigList conf;
        // The container must already be stored in the servlet context under this name before init
        // runs; every setting below is written into it.
        ac = (ApplicationContainer)ctx.getAttribute("ApplicationContainer");

        System.setProperty("java.awt.headless","true");

        File checkFile;

        // Looks under /etc/rsp first and falls back to the init parameter used as a plain path,
        // which may be absolute or relative to the working directory.
        checkFile = new File("/etc/rsp/" + config.getInitParameter("configfile"));
        if (!checkFile.canRead())
            checkFile = new File(config.getInitParameter("configfile"));

        // Each add registers a directive. Scalars are read back as Strings, and the code below
        // treats an empty string as "not set". The tree directive is read back as a
        // DefaultMutableTreeNode. RSPLog forwards the parser's messages to the commons log.
        conf = new ConfigList(new RSPLog());
        conf.add(ConfigList.CONFIG_SCALAR, "checkDelay");
        conf.add(ConfigList.CONFIG_SCALAR, "connectionTimeout");
        conf.add(ConfigList.CONFIG_SCALAR, "transmissionTimeout");
        conf.add(ConfigList.CONFIG_SCALAR, "port");
        conf.add(ConfigList.CONFIG_SCALAR, "stopPort");
        conf.add(ConfigList.CONFIG_SCALAR, "minThreads");
        conf.add(ConfigList.CONFIG_SCALAR, "maxThreads");
        conf.add(ConfigList.CONFIG_SCALAR, "maxIdleTime");
        conf.add(ConfigList.CONFIG_SCALAR, "recentHistory");
        conf.add(ConfigList.CONFIG_SCALAR, "recentHistoryTime");
        conf.add(ConfigList.CONFIG_SCALAR, "emailFrom");
        conf.add(ConfigList.CONFIG_SCALAR, "smtpServer");
        conf.add(ConfigList.CONFIG_SCALAR, "logsDir");
        conf.add(ConfigList.CONFIG_SCALAR, "logRequests");
        conf.add(ConfigList.CONFIG_SCALAR, "logEvents");
        conf.add(ConfigList.CONFIG_SCALAR, "requestLogNameFormat");
        conf.add(ConfigList.CONFIG_SCALAR, "requestLogRetainDays");
        conf.add(ConfigList.CONFIG_SCALAR, "requestLogExtended");
        conf.add(ConfigList.CONFIG_SCALAR, "eventLogName");
        conf.add(ConfigList.CONFIG_SCALAR, "eventLogRetain");
        conf.add(ConfigList.CONFIG_SCALAR, "eventLogMaxFileSize");
        conf.add(ConfigList.CONFIG_SCALAR, "eventLogVerbose");
        conf.add(ConfigList.CONFIG_SCALAR, "useSSL");
        conf.add(ConfigList.CONFIG_SCALAR, "persistent");
        conf.add(ConfigList.CONFIG_TREE, "servergroup");
        conf.parse(checkFile.getPath());

        // The integer directives share one rule: an empty value keeps the container's current
        // value, and a non-integer is logged and ignored.
        String checkDelay = (String)conf.get("checkDelay");
        if (!checkDelay.equals("")) {
            try {
                ac.setCheckDelay(Integer.parseInt(checkDelay));
            } catch(NumberFormatException e) {
            	log.error("Improperly formatted integer in directive checkDelay: " + checkDelay);
            }
        }

        String connectionTimeout = (String)conf.get("connectionTimeout");
        if (!connectionTimeout.equals("")) {
            try {
                ac.setConnectionTimeout(Integer.parseInt(connectionTimeout));
            } catch(NumberFormatException e) {
            	log.error("Improperly formatted integer in directive connectionTimeout: " + connectionTimeout);
            }
        }

        String transmissionTimeout = (String)conf.get("transmissionTimeout");
        if (!transmissionTimeout.equals("")) {
            try {
                ac.setTransmissionTimeout(Integer.parseInt(transmissionTimeout));
            } catch(NumberFormatException e) {
            	log.error("Improperly formatted integer in directive transmissionTimeout: " + transmissionTimeout);
            }
        }

        String recentHistory = (String)conf.get("recentHistory");
        // Only "yes" in any case, or "1", turns recent history on, and any other non-empty value
        // turns it off. useSSL and persistent below invert this: only "no" or "0" turns them off.
        // So "true" enables SSL but disables recent history.
        if (!recentHistory.equals("")) {
            if (recentHistory.compareToIgnoreCase("yes") == 0 || recentHistory.compareTo("1") == 0)
                ac.setRecentHistory(true);
            else
                ac.setRecentHistory(false);
        }

        String recentHistoryTime = (String)conf.get("recentHistoryTime");
        // An empty value gives 60 minutes. The clamp sits in the else branch, so after a parse
        // error the previous value stays and is still clamped.
        if (recentHistoryTime.equals("")) {
            ac.setRecentHistoryTime(60);
        }
        else {
            try {
                ac.setRecentHistoryTime(Integer.parseInt(recentHistoryTime));
            } catch(NumberFormatException e) {
            	log.error("Improperly formatted integer in directive recentHistoryTime: " + recentHistoryTime);
            }

	    if (ac.getRecentHistoryTime() > MAX_HISTORY_TIME) {
		ac.setRecentHistoryTime(MAX_HISTORY_TIME);
		log.warn("Cannot save more than " + MAX_HISTORY_TIME + " minutes of data.");
	    }
        }

        String emailFrom = (String)conf.get("emailFrom");
        if (emailFrom.equals(""))
            ac.setEmailFrom("rspweb@localhost");
        else
            ac.setEmailFrom(emailFrom);

        String smtpServer = (String)conf.get("smtpServer");
        if (smtpServer.equals(""))
            ac.setSmtpServer("localhost");
        else ac.setSmtpServer(smtpServer);

        // These flags must be set before the server loop, because each RspServer reads persistence
        // and SSL from the container when it is created.
        String useSSL = (String)conf.get("useSSL");
        if (!useSSL.equals("")) {
            if (useSSL.compareToIgnoreCase("no") == 0 || useSSL.compareTo("0") == 0)
                ac.setUseSSL(false);
            else
                ac.setUseSSL(true);
        }

        String persistent = (String)conf.get("persistent");
        if (!persistent.equals("")) {
            if (persistent.compareToIgnoreCase("no") == 0 || persistent.compareTo("0") == 0)
                ac.setPersistent(false);
            else
                ac.setPersistent(true);
        }

        // A root without a user object means no servergroup entries were parsed. The enumeration
        // is then empty and an empty root node is published.
        DefaultMutableTreeNode nodeRoot = (DefaultMutableTreeNode)conf.get("servergroup");
        if (nodeRoot.getUserObject() == null) {
            log.error("No servers have been defined in the configuration file.");
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultMutableTreeNode parent = null;

        ConfigTreeNode nod;
        // Preorder visits a parent before its children, which the level-based parent tracking
        // further down depends on.
        Enumeration enumer = nodeRoot.getUserObject() == null ? new Vector().elements() : nodeRoot.preorderEnumeration();
        // Holds the config level of the last node attached to the new tree, starting at the root's
        // level.
        int depth = nodeRoot.getLevel();
        String serverName;
        String hostName;

        int serverPort;
        // Counts attached group and server nodes. It is stored as the index on both RspServer and
        // Server. Skipped entries do not advance it.
        int j = 0;

        while (enumer.hasMoreElements()) {
            DefaultMutableTreeNode dmtnTemp = (DefaultMutableTreeNode)enumer.nextElement();
            nod = (ConfigTreeNode)dmtnTemp.getUserObject();
            serverName = nod.getKey();
            serverPort = 0;
            // type 8 entries are groups rather than servers
            if (nod.getType() != ConfigList.CONFIG_GROUP) {
                // Server values are "host" or "host:port". "db1" gives host db1 and port 3497,
                // "db1:4000" gives port 4000, and "db1:x" is logged and the entry is skipped.
                int colonPos = nod.getValue().indexOf(':');
                if (colonPos == -1) {
                    hostName = nod.getValue();
                    serverPort = 3497;
                } else {
                    hostName = nod.getValue().substring(0, colonPos);
                    try {
                        serverPort = Integer.parseInt(
                            nod.getValue().substring(colonPos + 1));
                    } catch(NumberFormatException e) {
                    	log.error("Invalid port " + nod.getValue().substring(colonPos+1) + " for server " + serverName);
                        // continue skips j++ and the depth update, so the next node is placed
                        // relative to the last node that was actually attached.
                        continue;
                    }
                }
            }
            else {
                hostName = null;
            }

            DefaultMutableTreeNode dmtnReal;

            // Groups become nodes holding their name String. Entries named "server" in any case
            // become RspServer nodes. Any other entry name is logged and skipped.
            if (nod.getType() == ConfigList.CONFIG_GROUP) {
                dmtnReal = new DefaultMutableTreeNode(serverName);
            }
            else {
                if (nod.getName().compareToIgnoreCase("server") == 0) {
            // Timeouts come from the container values parsed above, so the scalar directives must
            // be applied before this loop runs.
            RspServer rspServer = new RspServer(serverName, hostName,
                        serverPort, ac.getConnectionTimeout(),
                        ac.getTransmissionTimeout());
            rspServer.setPersistent(ac.getPersistent());
            rspServer.setIndex(j);
            if (ac.getUseSSL()) {
                try {
                    // The key file is resolved against the working directory. On an IOException
                    // the error is logged and the server node is still added.
                    rspServer.useSSL(new File("./rspweb.rsa"));
                } catch(IOException ex) {
                    log.error("SSL error: " + ex.getMessage());
                }
            }
            dmtnReal = new DefaultMutableTreeNode(rspServer);
                    // A stored Server matching name, host and port is reused, or a new one is
                    // created. Its index is refreshed and saved on every init, so RSPThread can
                    // later find it by the same three fields.
                    Server server = ac.getRspManager().getServerByNameAndIp(serverName, hostName, serverPort);
                    if (server == null) {
                        server = new Server();
                        server.setName(serverName);
                        server.setIp(hostName);
                        server.setPort(serverPort);
                    }
                    server.setIndex(j);
                    ac.getRspManager().save(server);
        }
        else {
                    log.error("Invalid identifier " + nod.getName() + " for server " + serverName);
                    continue;
        }
            }
            j++;

            // A node at the root's level becomes the root. A deeper node is added as a child of
            // parent. A node at the same level is added to parent's parent as a sibling. A
            // shallower node first climbs depth minus its level steps and then adds as a sibling.
            // For levels 1,2,3,2, the fourth node climbs one step from the level-3 node and joins
            // the level-1 node.
            if (dmtnTemp.getLevel() == nodeRoot.getLevel()) {
                root = dmtnReal;
                parent = root;
            }
            else if (dmtnTemp.getLevel() > depth) {
                parent.add(dmtnReal);
                parent = (DefaultMutableTreeNode)parent.
                    getLastChild();
            } else if (dmtnTemp.getLevel() == depth) {
                ((DefaultMutableTreeNode)parent.getParent()).
                    add(dmtnReal);
                // The new node was just appended after parent, so its next sibling is that new
                // node. parent therefore always ends up at the node just added.
                parent = parent.getNextSibling();
            } else {
                for (int n = 0; n < depth - dmtnTemp.getLevel(); n++)
                    parent = (DefaultMutableTreeNode)parent.getParent();
                ((DefaultMutableTreeNode)parent.getParent()).add(
                    dmtnReal);
                parent = parent.getNextSibling();
            }

        depth = dmtnTemp.getLevel();
        }
	// The tree is published only after it is fully built, and the threads start after that, so
	// their first pass sees every server.
	ac.setRSPServers(root);
        RSPThread rt = new RSPThread();
        rt.start();

        TicketEmailThread tet = new TicketEmailThread();
        tet.start();
    }

    public void destroy() {
        // destroy does not wait for the threads. They see the flag only at the top of their next
        // pass.
        threadQuit = true;

        //disconnect our connections
        if (ac.getPersistent()) {
	        // Each disconnect holds the node's lock, the same lock RSPThread holds while
	        // connecting. This keeps a disconnect from interleaving with a connect on the same
	        // server.
	        Enumeration enumer = ac.getRSPServers().preorderEnumeration();
    	    while (enumer.hasMoreElements()) {
        	    DefaultMutableTreeNode node = (DefaultMutableTreeNode)enumer.nextElement();
            	if (node.getUserObject() instanceof RspServer) {
                	RspServer server = (RspServer)node.getUserObject();
	                synchronized (node) {
    	                server.disconnect();
        	        }
            	}
	        }
        }

        // remove all recent history instances
        ac.getRecentHistoryManager().removeOldData(java.util.Calendar.getInstance());

        // remove all files in image list
        synchronized (ac.getImageList()) {
		    // j never advances. Each iteration deletes the file at j and removes both it and its
		    // expiry entry, which shifts the next pair down into j.
		    for (int j = 0; j < ac.getImageList().size();) {
        		((File)ac.getImageList().get(j)).delete();
	            ac.getImageList().remove(j);
    	        ac.getImageList().remove(j);
        	}
        }

        super.destroy();
    }

    /**
     * Opens its own plain socket to the server rather than using the RspServer connection,
     * requests the hardware inventory, and optionally upgrades to SSL. It then reads key/value
     * pairs into Hardware objects. Every failure is logged and returns null, which tells the
     * caller to leave stored hardware unchanged.
     */
    private List getHardware(RspServer server) {
    	String hardwareServerName = server.getName();
        String hardwareHostName = server.getIP();
        int hardwarePort = server.getPort();
        int socketTimeout = server.getTransmissionTimeout();
        // The global useSSL setting decides the request code and the upgrade. No per-server flag
        // is consulted.
        boolean hardwareUseSSL = ac.getUseSSL();
        SSLContext hardwareCtx = null;
        if (hardwareUseSSL) {
            try {
                hardwareCtx = SSLCommon.initializeCTX(new File("./rspweb.rsa"));
            }
            catch (IOException e) {
                log.error("Failed to initialize SSL keyfile: " + e.getMessage());
                return null;
            }
        }
        RspStream stream;
        Socket Sock = null;
        SSLSocket sslsock = null;
        try {
            Sock = new Socket(hardwareHostName, hardwarePort);
            stream = new RspStream(Sock, socketTimeout);
        }
        catch(UnknownHostException uhe) {
            log.error("Unknown host " + hardwareHostName
                      + " for server " + hardwareServerName);
            return null;
        }
        catch(IOException ie) {
            log.error("Failed to connect to server " + hardwareServerName
                      + ": " + ie.getMessage());
            return null;
        }
        try {
            if (hardwareUseSSL)
                stream.rspSend("RSPINVS00");
            else
                stream.rspSend("RSPINV000");

	    // A reply of "-1" only logs a trial warning, and the inventory is still read afterwards.
	    String trialVector = stream.rspRecv(10);
	    if (trialVector.equals("-1"))
	        log.warn("Unable to get hardware information for server " + hardwareServerName
	        	+ ": Node has expired trial period.");

            // On SSLNO the flag is cleared and reading continues in plaintext, which also skips
            // the SSL close later. On SSLOK the already-connected socket is wrapped with autoClose
            // true and the handshake runs before the stream is switched. Any other reply aborts.
            if (hardwareUseSSL) {
                String ch = stream.rspRecv(6);
                if (ch.equals("SSLNO")) {
                    hardwareUseSSL = false;
                }
                else if (ch.equals("SSLOK")) {
                    SSLSocketFactory sslfact = hardwareCtx.
                        getSocketFactory();
                    try {
                        sslsock = (SSLSocket)sslfact.createSocket(Sock,
                            hardwareHostName, hardwarePort, true);
                    } catch(UnknownHostException uhe) {
                        log.error("Failed to connect to remote host " +
                                          hardwareServerName + ": " + uhe.getMessage());
                        return null;
                    } catch(IOException ie) {
                        log.error("Failed to establish SSL connection to "
                                          + hardwareServerName + ": " + ie.getMessage());
                        return null;
                    }
                    try {
                        sslsock.startHandshake();
                    } catch(IOException ie) {
                        log.error("Failed to start SSL handshake to " +
                                          hardwareServerName + ": " + ie.getMessage());
                        return null;
                    }
                    SSLSession session = sslsock.getSession();
                    X509Certificate[] certs;
                    try {
                        // If the peer's identity was not verified, getPeerCertificates throws
                        // SSLPeerUnverifiedException and the fetch aborts.
                        certs = (X509Certificate[])session.
                            getPeerCertificates();
                    } catch(SSLPeerUnverifiedException pue) {
                        log.error("Failed to get peer certificate for " +
                                          hardwareServerName + ": " + pue.getMessage());
                        return null;
                    }
                    stream.setSSL(sslsock);
                } else {
                    log.error(
                        "Invalid handshake from " +
                        hardwareServerName);
                    return null;
                }
            }

            String hw;
            String value;
            List<Hardware> hardware = new ArrayList<Hardware>();

            // Key and value reads alternate, up to 1024 characters each, until a lone "\r" arrives
            // in the key position. "; " separators become HTML line breaks, so "CPU0; CPU1" is
            // stored as "CPU0<br/>CPU1".
            while (!(hw = stream.rspRecv(1024)).equals("\r")) {
                value = stream.rspRecv(1024);
                value = value.replaceAll("; ", "<br/>");
                Hardware hd = new Hardware();
                hd.setKey(hw);
                hd.setValue(value);
                hardware.add(hd);
            }
            stream.close();
            if (hardwareUseSSL && sslsock!=null) {
                sslsock.close(); sslsock = null;
            }
            // Clearing Sock after the normal close stops the finally block from closing it a
            // second time.
            Sock.close(); Sock = null;
            stream = null;
            return hardware;
        } catch(IOException ie) {
            log.error("Error communicating with RSP server " +
                              hardwareServerName + ":" + ie.getMessage());
            return null;
        } finally {
            // Sock is still set only when the fetch failed after connecting; it is closed here.
            if (Sock != null) {
                try {
                    Sock.close();
                } catch(IOException ie) {
                }
            }
        }
    }

    private class RSPThread extends Thread {
        private static final String SSL_USE = "SSLOK";
        private static final String SSL_NO_USE = "SSLNO";

        public void run() {
            // Zero marks the first pass. Connect errors are then logged even for a server that was
            // never connected. The report cleanup also runs right after the first sleep, because
            // now minus zero exceeds 3600.
            long folderCheckTime = 0l;
            ac.getRecentHistoryManager().removeOldData(java.util.Calendar.getInstance());
            while (!threadQuit) {
                if (ac.getRecentHistory() && ac.getRecentHistoryTime()>0) {
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    // Cutoff is now minus recentHistoryTime minutes. For 60 minutes this is
                    // 3,600,000 ms back, and older samples are removed.
                    cal.setTime(new Date(Calendar.getInstance().getTimeInMillis() - (ac.getRecentHistoryTime()*60*1000)));

                    ac.getRecentHistoryManager().removeOldData(cal);
                }

                synchronized (ac.getImageList()) {
		    // Entries are File and Long pairs. j moves on by two only when a pair is kept, because
		    // removing a pair shifts the next one into j.
		    for (int j = 0; j < ac.getImageList().size();) {
                    		File file = (File)ac.getImageList().get(j);
	                    	Long created = (Long)ac.getImageList().get(j+1);

        	            // remove the image once its expiry time has passed
                	    if (java.util.Calendar.getInstance().getTimeInMillis() >= created) {
                        	file.delete();
	                        ac.getImageList().remove(j);
        	                ac.getImageList().remove(j);
                    	    }
                    	    else
            		        j+=2;
		    }
                }

                DefaultMutableTreeNode node;
                Calendar historyTime = null;

                Enumeration enumer = ac.getRSPServers().preorderEnumeration();
                while (enumer.hasMoreElements()) {
                    node = (DefaultMutableTreeNode)enumer.nextElement();
                    if (node.getUserObject() instanceof RspServer) {
                        RspServer server = (RspServer)node.getUserObject();
                        // The state is captured before connect so that a change from disconnected
                        // to connected can be detected. Errors are logged only when the server had
                        // been connected or on the first pass, so a server that stays down is not
                        // logged on every pass.
                        boolean connected = server.isConnected();
                        synchronized (node) {
                            try {
                                server.connect();
                            } catch(IOException ie) {
                                if (connected || folderCheckTime==0)
                                    log.error(ie.getMessage());
                                continue;
                            }
                        }
                        // Looks up the record saved during init by the same name, host and port.
                        // Its last-history time and hardware rows are updated below.
                        Server ob = ac.getRspManager().getServerByNameAndIp(server.getName(), server.getIP(), server.getPort());
			            if (!connected) {
                            log.info("Connected to server " + server.getName());
                            // Start hardware handling
                            List hardware = getHardware(server);
                            if (hardware != null) {
			                    List hlist = ac.getHardwareManager().getHardwareByServer(ob);
                                if (hlist != null) {
                                    Hardware ho;
                                    for (Iterator hoi = hlist.iterator(); hoi.hasNext(); ) {
                                        ho = (Hardware)hoi.next();
                                        ac.getHardwareManager().remove(ho);
                                    }
                                }

                                Hardware hardwareOn;
				                for (Iterator hi = hardware.iterator(); hi.hasNext(); ) {
             				        hardwareOn = (Hardware)hi.next();
					                hardwareOn.setParent(ob);
                                    ac.getHardwareManager().save(hardwareOn);
                                }
                            }
			            }
                        // One timestamp is used for every sample saved for this server in this
                        // pass, and it becomes ob's last history time.
                        Calendar cal = Calendar.getInstance();
                        boolean saved = false;

                        for (Enumeration e = server.getData().elements(); e.hasMoreElements(); ) {
                            RspModule mod = (RspModule)e.nextElement();

                            for (Enumeration f = mod.getGraphData().elements(); f.hasMoreElements(); ) {
                                RspGraphReturnData r = (RspGraphReturnData)f.nextElement();

                                // Samples are stored at most about once a minute per server. With
                                // checkDelay 20 and a store at t=0, the passes at 20, 40 and 60
                                // seconds are skipped (60 is still within the limit), and the pass
                                // at 80 stores again.
                                if (ob.getLastRecentHistory()!=null && (cal.getTimeInMillis() - ob.getLastRecentHistory().getTimeInMillis()) <=(60*1000)) {
                                    // time since last run too short, do nothing
                                }
                                else {
                                    try {
                                        // Non-numeric graph data is logged at debug level and only
                                        // that sample is skipped.
                                        Float value = Float.parseFloat(r.getData());
                                        RecentHistory history = new RecentHistory(server.getName(), mod.getName(), cal, r.getType(), r.getKey(), value.floatValue());
                                        ac.getRecentHistoryManager().save(history);
                                        saved = true;
                                    }
                                    catch (NumberFormatException ex) {
                                        log.debug("Invalid graph data \"" + r.getData() + "\": " + ex.getMessage());
                                        continue;
				                    }
                                }
                            }

                            for (Enumeration g = mod.getThresholds().elements(); g.hasMoreElements(); ) {
                                RspThreshold thres = (RspThreshold)g.nextElement();
                                // A ticket is created only when the threshold goes from not
                                // crossed to crossed. It is dated with the threshold's own cross
                                // time and summarises the module name with the threshold value.
                                if (!thres.wasCrossedLast() && thres.isCrossed()) {
                                    if (cal == historyTime) {
                                        try {
                                            Thread.sleep(1);
                                        }
                                        catch (InterruptedException ie) {
                                            return;
                                        }
                                        cal = Calendar.getInstance();
                                        historyTime = cal;
                                    }
                                    Calendar crossCal = Calendar.getInstance();
                                    crossCal.setTimeInMillis(thres.getCrossTime());
                                    Ticket ticket = new Ticket(
                                    	crossCal,
                                    	server.getName(),
    				    		mod.getName() + ": " + thres.getValue(),
					    	mod.getData(),
					    	0,
					    	true);
					ac.getTicketManager().save(ticket);
                                }
                            }
                        }

                        // The last history time moves forward only when at least one sample was
                        // stored. Otherwise the next pass tries again.
                        if (saved) {
			    // Remember when recent history was last stored
			    ob.setLastRecentHistory(cal);
			    ac.getRspManager().save(ob);
                        }
                    }
                }

                try {
                    // checkDelay is in seconds. An interrupt during the sleep ends the thread.
                    Thread.sleep(ac.getCheckDelay() * 1000);
                } catch(InterruptedException ie) {
                    return;
                }

                long now = (new Date()).getTime() / 1000l;
                // Runs about hourly. keepReportsTime is in hours, so 24 gives 86400 seconds, and
                // regular files in /reports last modified before that cutoff are deleted.
                if (now - folderCheckTime > 3600) {
                    int removeSeconds = ac.getKeepReportsTime()*3600;
                    String graphPath = ctx.getRealPath("/reports");
                    String files[];
                    File folder = new File(graphPath);
                    if (folder.exists() && folder.isDirectory()) {
                        files = folder.list();
                        for (int i = 0; i < files.length; i++) {
                            if (!files[i].equals(".") && !files[i].equals("..")) {
                                File image = new File(folder, files[i]);
                                if (image.isFile() && (image.lastModified() / 1000l) + removeSeconds < now && !image.delete())
				    log.error("RSPBackend: Failed to remove old graph file: " + image.toString());
                            }
                        }
                    }
                    folderCheckTime = now;
                }
            }
        }
    }

    private class TicketEmailThread extends Thread {
        public void run() {
            // The SMTP host is read once when the thread starts. A later change to smtpServer does
            // not affect this sender.
            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost(ac.getSmtpServer());
            while (!threadQuit) {
                Vector vectorMail = new Vector();
                // The queue is drained into a local vector under the list's lock, and messages are
                // sent after the lock is released, so producers are not blocked during SMTP. A
                // message that fails is logged and not re-queued.
                synchronized (ac.getTicketEmailList()) {
                    while (ac.getTicketEmailList().size() > 0) {
                        vectorMail.add(ac.getTicketEmailList().remove(0));
                    }
                }

                SimpleMailMessage mailMessage;
                Enumeration enum1 = vectorMail.elements();

                while (enum1.hasMoreElements()) {
                    mailMessage = (SimpleMailMessage)enum1.nextElement();
                    try {
                        sender.send(mailMessage);
                    }
                    catch (MailException e) {
                        log.error("Error while sending ticket email: " + e.getMessage());
                    }
                }
                vectorMail.removeAllElements();

                try {
                    // The queue is checked every three seconds. An interrupt ends the thread.
                    sleep(3000);
                }
                catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /**
     * Adapts the config parser's logger to the commons log. Only note, warn and error severities
     * are forwarded, and any other severity is dropped.
     */
    private class RSPLog implements Logger {
        public void log(int severity, String message) {
            switch (severity) {
            case LOGTYPE_NOTE:
                log.info(message);
                break;
            case LOGTYPE_WARN:
                log.warn(message);
                break;
            case LOGTYPE_ERROR:
                log.error(message);
                break;
            }
        }
    }
}
