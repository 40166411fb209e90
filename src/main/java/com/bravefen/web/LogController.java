/*
 * Fetches the log lines of one RSP server, chosen by the numeric "server" request parameter, and
 * shows them in the "log" view. handleRequest first validates the index and finds the matching
 * RspServer by walking the container's server tree. It then opens a TCP connection and sends a
 * request code. When the container enables SSL and the server agrees, it moves that same socket to
 * SSL. It reads lines until a lone carriage return and stores them under "logEntries". Every
 * failure returns the same "log" view with only an "errorString" entry.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.RspStream;
import com.bravefen.rsplib.RspServer;
import com.bravefen.sslcommon.SSLCommon;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Controls the viewing of log information for a specific server.
 */
public class LogController implements Controller {

	/**
	 * Shared by all instances; it keeps connection and SSL details in the log file, while the page
	 * shows only a generic message.
	 */
	private static Log log = LogFactory.getLog(LogController.class);
	
	//These are flags that determine if SSL is being used.
	private static final String SSL_USE    = "SSLOK";
	/**
	 * These are compared with the status the server sends only when SSL is enabled in the
	 * container; a different reply aborts the request.
	 */
	private static final String SSL_NO_USE = "SSLNO";

	/**
	 * Injected container that supplies the server tree, the SSL switch and the connection timeout;
	 * it must be set before handleRequest runs, because it is dereferenced without a null check.
	 */
	private ApplicationContainer ac;

	public ApplicationContainer getApplicationContainer() {
		return ac;
	}

	public void setApplicationContainer(ApplicationContainer ac) {
		this.ac=ac;
	}

	/**
	 * The suppression covers adding to the raw List of log entries further down.
	 */
	@SuppressWarnings(value={"unchecked"})
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the success path returns this map; every error path builds its own single-entry
		// model.
		Map<String, Object> model = new HashMap<String, Object>();
		
		//Check for valid request
		if (request.getParameter("server")==null || request.getParameter("server").equals(""))
			return new ModelAndView("log",
									"errorString", "Server index missing.");
		// parseInt accepts signs, so "-3" parses; no server then matches, and the request ends
		// with "No such server exists."
		int index;
		try {
			index=Integer.parseInt(request.getParameter("server"));
		}
		catch (NumberFormatException nfe) {
			return new ModelAndView("log",
									"errorString", "Invalid server index.");
		}
		
		//Find requested server in RspServer treenode object
		DefaultMutableTreeNode rspServers=ac.getRSPServers();
		RspServer server=null;
		// Preorder visits the root first and then descends child by child, so if two servers share
		// an index, the one earlier in tree order wins.
		Enumeration en=rspServers.preorderEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node=(DefaultMutableTreeNode)en.nextElement();
			// Group nodes hold other objects, such as names, and are skipped by this instanceof
			// check.
			if (node.getUserObject() instanceof RspServer) {
				RspServer thisServer=(RspServer)node.getUserObject();
				if (thisServer.getIndex()==index) {
					server=thisServer;
					break;
				}
			}
		}
		if (server==null)
			return new ModelAndView("log",
									"errorString", "No such server exists.");
		
		String name=server.getName();
		String ip=server.getIP();
		int port=server.getPort();
		// The transmission timeout governs reads on the RspStream, separately from the connect
		// timeout used below.
		int timeout=server.getTransmissionTimeout();
		model.put("name", name);
		// ctx stays null when SSL is off; it is only dereferenced inside the SSL branch after the
		// server replies.
		SSLContext ctx=null;
		//Do SSL initialization if required - also check for correct setup
		if (ac.getUseSSL()) {
			//Initialize SSL
			try {
				// The path is relative to the process working directory.
				ctx=SSLCommon.initializeCTX(new File("./rspweb.rsa"));
			}
			catch (IOException ioe) {
				log.error("Failed to initialize SSL keyfile: " + ioe.getMessage());
				return new ModelAndView("log",
										"errorString", "Unable to connect to server.  Please see log file for details.");
			}
		} //if ac.getUseSSL()
		Socket socket=null;
		RspStream stream=null;
		try {
			// The socket is created unconnected so that connect can take a timeout; the container
			// value is multiplied by 1000, so 5 becomes 5000 ms, and 0 means wait without limit.
			socket=new Socket();
			//Set connection timeout
			socket.connect(new InetSocketAddress(ip, port), ac.getConnectionTimeout()*1000);
			//Set RSP stream
			stream=new RspStream(socket, timeout);
		}
		catch (UnknownHostException uhe) {
			log.error("Unknown host " + ip + " for server " + name);
			return new ModelAndView("log",
									"errorString", "Unable to connect to server.  Please see log file for details.");
		}
		catch (IOException ioe) {
			log.error("Failed to connect to server " + name + ": " + ioe.getMessage());
			return new ModelAndView("log",
									"errorString", "Unable to connect to server.  Please see log file for details.");
		}
		// The finally block of this try closes the plain socket on every early return from the
		// protocol exchange.
		try {
			//Send initial RSP code
			if (ac.getUseSSL())
				stream.rspSend("RSPLS0000");
			else
				stream.rspSend("RSPL00000");
			
			//Check to see if node has expired trial period
			String init=stream.rspRecv(10);
			// This reply is checked before the SSL status, so an expired node is reported even
			// when SSL is enabled.
			if (init.equals("-1")) {
				log.warn("Unable to get log information for server " + name + ": Node has expired trial period.");
				return new ModelAndView("log",
										"errorString", "Unable to get log information for server.  Node has expired trial period.");
			}
			SSLSocket sslSocket=null;
			//Set up RSP stream for SSL - also check for correct setup
			if (ac.getUseSSL()) {
				// The SSL status is read over the plain socket, because the server answers before
				// the handshake. SSL_NO_USE goes on in plain text; any other reply is an invalid
				// handshake.
				String sslStatus=stream.rspRecv(6);
				if (sslStatus.equals(SSL_USE)) {
					//RSP server is set up for SSL - proceed
					SSLSocketFactory factory=ctx.getSocketFactory();
					try {
						// The SSL socket is layered over the already connected socket with
						// autoClose true, so closing it also closes the underlying connection.
						sslSocket=(SSLSocket)factory.createSocket(socket, ip, port, true);
					}
					catch (UnknownHostException uhe) {
						log.error("Failed to connect to remote host " + name + ": " + uhe.getMessage());
						return new ModelAndView("log",
												"errorString", "Unable to connect to server.  Please see log file for details.");
					}
					catch (IOException ioe) {
						log.error("Failed to establish SSL connection to " + name + ": " + ioe.getMessage());
						return new ModelAndView("log",
												"errorString", "Unable to connect to server.  Please see log file for details.");
					}
					try {
						// The explicit handshake makes negotiation failures appear here instead of
						// on the first read.
						sslSocket.startHandshake();
					}
					catch (IOException ioe) {
						log.error("Failed to start SSL handshake to " + name + ": " + ioe.getMessage());
						return new ModelAndView("log",
												"errorString", "Unable to connect to server.  Please see log file for details.");
					}
					SSLSession session=sslSocket.getSession();
					try {
						// getPeerCertificates throws when the peer was not authenticated, so this
						// call acts as a check that the server identified itself.
						X509Certificate[] chain=(X509Certificate[])session.getPeerCertificates();
					}
					catch (SSLPeerUnverifiedException sslpue) {
						log.error("Failed to get peer certificate for " + name + ": " + sslpue.getMessage());
						return new ModelAndView("log",
												"errorString", "Unable to connect to server.  Please see log file for details.");
					}
					// From here on, rspRecv reads through the SSL socket.
					stream.setSSL(sslSocket);
				}
				//End SSL handling
				else if (!sslStatus.equals(SSL_NO_USE)) {
					log.error("Invalid handshake from " + name);
					return new ModelAndView("log",
											"errorString", "Invalid handshake from server.  Please see log file for details.");
				}
			} //if (ac.getUseSSL())
			List logEntries=new ArrayList();
			String messageIn;
			// Each rspRecv(1024) call yields one list entry; the loop stops only when a reply is
			// exactly "\r", which is not stored.
			while (!((messageIn=stream.rspRecv(1024)).equals("\r")))
				logEntries.add(messageIn);
			model.put("logEntries", logEntries);
			//Close open connections
			stream.close();
			// The SSL socket is closed before the plain one, and socket is nulled so the finally
			// block skips it.
			if (sslSocket!=null) {
				sslSocket.close();
				sslSocket=null;
			}
			socket.close();
			socket=null;
		}
		catch (IOException ioe) {
			log.error("Error communicating with RSP server " + name + ":" + ioe.getMessage());
			return new ModelAndView("log",
									"errorString", "Unable to connect to server.  Please see log file for details.");
		}
		finally {
			// An early return still releases the connection; a full read has closed it already.
			if (socket!=null)
				try { socket.close(); } catch (IOException ioe) {}
		}
		return new ModelAndView("log", model);
	}
}
