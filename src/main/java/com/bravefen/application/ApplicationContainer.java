/*
 * Holds application-wide state for a Spring web application: injected service managers,
 * configuration values with defaults, shared vectors, a tree root, and two synchronized maps that
 * hand out small integer ids for thread objects. Spring injects the dependencies through the
 * setters, then calls afterPropertiesSet, which stores this instance in the ServletContext under
 * "ApplicationContainer" so servlet-side code can look it up. Spring calls setServletContext
 * before afterPropertiesSet, so the context is already set when the instance is published.
 */
package com.bravefen.application;

import com.bravefen.service.HardwareManager;
import com.bravefen.service.RSPManager;
import com.bravefen.service.RecentHistoryManager;
import com.bravefen.service.TicketCommentManager;
import com.bravefen.service.TicketManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.context.ServletContextAware;

/**
 * The two interfaces tie this bean to the Spring lifecycle: ServletContextAware supplies the
 * context and InitializingBean triggers publication once properties are set.
 */
public class ApplicationContainer implements ServletContextAware, InitializingBean {
	private Log log = LogFactory.getLog(this.getClass());

	// Dependencies
	private ServletContext ctx;
	private RSPManager rspManager;
	private RecentHistoryManager recentHistoryManager;
	private TicketManager ticketManager;
	private TicketCommentManager ticketCommentManager;
	private HardwareManager hardwareManager;

	// Configuration Options
	private int checkDelay = 5;
	/**
	 * A value of 0 stays in effect unless configuration calls the setter.
	 */
	private int connectionTimeout = 0;
	private int transmissionTimeout = 0;
	
	private boolean recentHistory = false;
	private int recentHistoryTime;

	private String emailFrom;
	private String smtpServer;
	private int keepReportsTime = 6;

	private boolean useSSL = true;
	private boolean persistent = true;
	
	// Misc
	private Vector<String> imageList = new Vector<String>();;
	private Vector<String> ticketEmailList = new Vector<String>();;
	/**
	 * The synchronized wrapper guards only single get and put calls; addGraphThreadId needs a
	 * lookup and an insert to happen together, so it also synchronizes on this container.
	 */
	private Map graphThreadMap = Collections.synchronizedMap(new HashMap());
	private Map remoteConfigThreadMap = Collections.synchronizedMap(new HashMap());
	
	/**
	 * The root node starts with no user object and no children, so callers get an empty tree until
	 * they add children or call setRSPServers.
	 */
	private DefaultMutableTreeNode rspServers = new DefaultMutableTreeNode();
	
	/**
	 * The attribute name must match the name other code uses when it reads the container from the
	 * ServletContext.
	 */
	public void afterPropertiesSet() throws FileNotFoundException, IOException {
		log.info("Initializing ApplicationContainer in afterPropertiesSet()");
		// Outside a servlet environment ctx stays null, and the container is then usable only
		// through direct references.
		if (ctx != null) {
			ctx.setAttribute("ApplicationContainer", this);
			log.info("ApplicationContainer stored in ServletContext");
		}
	}

	public RSPManager getRspManager() {
		return rspManager;
	}

	public void setRspManager(RSPManager rspManager) {
		this.rspManager = rspManager;
	}

	public RecentHistoryManager getRecentHistoryManager() {
		return recentHistoryManager;
	}

	public TicketManager getTicketManager() {
		return ticketManager;
	}

	public void setTicketManager(TicketManager ticketManager) {
		this.ticketManager = ticketManager;
	}
	
	public TicketCommentManager getTicketCommentManager() {
		return ticketCommentManager;
	}

	public void setTicketCommentManager(TicketCommentManager ticketCommentManager) {
		this.ticketCommentManager = ticketCommentManager;
	}

	public HardwareManager getHardwareManager() {
		return hardwareManager;
	}

	public void setHardwareManager(HardwareManager hardwareManager) {
		this.hardwareManager = hardwareManager;
	}

	public void setRecentHistoryManager(RecentHistoryManager recentHistoryManager) {
		this.recentHistoryManager = recentHistoryManager;
	}

	public int getCheckDelay() {
		return checkDelay;
	}

	public void setCheckDelay(int checkDelay) {
		this.checkDelay = checkDelay;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getTransmissionTimeout() {
		return transmissionTimeout;
	}

	public void setTransmissionTimeout(int transmissionTimeout) {
		this.transmissionTimeout = transmissionTimeout;
	}

	public boolean getRecentHistory() {
		return recentHistory;
	}

	public void setRecentHistory(boolean recentHistory) {
		this.recentHistory = recentHistory;
	}

	public int getRecentHistoryTime() {
		return recentHistoryTime;
	}

	public void setRecentHistoryTime(int recentHistoryTime) {
		this.recentHistoryTime = recentHistoryTime;
	}

	public int getKeepReportsTime() {
		return keepReportsTime;
	}

	public void setKeepReportsTime(int keepReportsTime) {
		this.keepReportsTime = keepReportsTime;
	}

	public String getEmailFrom() {
		return emailFrom;
	}

	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;
	}

	public String getSmtpServer() {
		return smtpServer;
	}

	public void setSmtpServer(String smtpServer) {
		this.smtpServer = smtpServer;
	}

	public boolean getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public boolean getPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * The live Vector is returned, so callers that change it change the shared list.
	 */
	public Vector getImageList() {
		return imageList;
	}

	public void setImageList(Vector imageList) {
		this.imageList = imageList;
	}

	public Vector getTicketEmailList() {
		return ticketEmailList;
	}

	public void setTicketEmailList(Vector ticketEmailList) {
		this.ticketEmailList = ticketEmailList;
	}
	
	/**
	 * Returns the live root, not a copy, so edits to the tree are visible to every holder of this
	 * container.
	 */
	public DefaultMutableTreeNode getRSPServers() {
		return rspServers;
	}

	public void setRSPServers(DefaultMutableTreeNode rspServers) {
		this.rspServers = rspServers;
	}

	public ServletContext getServletContext() {
		return ctx;
	}

	public void setServletContext(ServletContext ctx) {
		this.ctx = ctx;
	}
	
	public Map getGraphThreadMap() {
		return graphThreadMap;
	}

	public void setGraphThreadMap(Map graphThreadMap) {
		this.graphThreadMap = graphThreadMap;
	}	

	/**
	 * Scans string keys "0", "1", "2" and so on, and takes the first key whose value is null, so
	 * ids freed by removing an entry are reused. For example, with "0", "1" and "3" occupied, o is
	 * stored under "2" and 2 is returned. If o is null, the slot still reads as free, and the next
	 * call returns the same id again.
	 */
	public synchronized int addGraphThreadId(Object o) {
		int i = 0;

		while (graphThreadMap.get(Integer.toString(i)) != null) i++;
		graphThreadMap.put(Integer.toString(i), o);			

		return i;
	}

	public Map getRemoteConfigThreadMap() {
		return remoteConfigThreadMap;
	}

	public void setRemoteConfigThreadMap(Map remoteConfigThreadMap) {
		this.remoteConfigThreadMap = remoteConfigThreadMap;
	}	

	/**
	 * Uses the same lowest-free-id rule as addGraphThreadId, but on the remote configuration map,
	 * so the ids of the two maps are independent and may overlap.
	 */
	public synchronized int addRemoteConfigThreadId(Object o) {
		int i = 0;

		while (remoteConfigThreadMap.get(Integer.toString(i)) != null) i++;
		remoteConfigThreadMap.put(Integer.toString(i), o);			

		return i;
	}

}
