/*
 * Serves a host detail page for the logged-in member. Each request puts that member and the
 * member's auto-refresh interval into the model. When a value parameter names a host, the server
 * tree from the application container is searched for it, and the matching server's stored record,
 * hardware entries, comments and trial expiry are added. The collaborators are injected through
 * the setters; the container and the member manager are used on every request.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.Member;
import com.bravefen.model.Server;
import com.bravefen.rsplib.RspServer;
import com.bravefen.service.HardwareManager;
import com.bravefen.service.MemberManager;
import com.bravefen.service.RSPManager;
import com.bravefen.service.ServerCommentManager;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import net.sf.acegisecurity.context.SecurityContextHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class HostController implements Controller {
    private ApplicationContainer ac;
    private MemberManager memberMgr = null;
    private RSPManager rspMgr = null;
	private ServerCommentManager serverCommentMgr = null;
	private HardwareManager hardwareMgr = null;
	private static Log log = LogFactory.getLog(HostController.class);
    
    /**
     * @return the ApplicationContainer object 
     */
    public ApplicationContainer getApplicationContainer() {
        return ac;
    }

    /**
     * @param ac The ApplicationContainer object 
     */
    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }
	
    /**
     * @return the rspMgr
     */
    public RSPManager getRspManager() {
    	return rspMgr;
    }

    /**
     * @param rspMgr the rspMgr to set
     */
    public void setRspManager(RSPManager rspMgr) {
    	this.rspMgr = rspMgr;
    }
     
    /**
     * @return the memberMgr
     */
    public MemberManager getMemberManager() {
        return memberMgr;
    }

    /**
     * @param memberMgr the memberMgr to set
     */
    public void setMemberManager(MemberManager memberMgr) {
        this.memberMgr = memberMgr;
    }
	
	/**
     * @return the serverCommentMgr
     */
    public ServerCommentManager getServerCommentManager() {
        return serverCommentMgr;
    }

    /**
     * @param serverCommentMgr the serverCommentMgr to set
     */
    public void setServerCommentManager(ServerCommentManager serverCommentMgr) {
        this.serverCommentMgr = serverCommentMgr;
    }
	
	/**
     * @return the hardwareMgr
     */
    public HardwareManager getHardwareManager() {
        return hardwareMgr;
    }

    /**
     * @param hardwareMgr the hardwareMgr to set
     */
    public void setHardwareManager(HardwareManager hardwareMgr) {
        this.hardwareMgr = hardwareMgr;
    }	
    
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException {
		log.debug("in handleRequest");
		
        Map model = new HashMap();
        DefaultMutableTreeNode serverTree = ac.getRSPServers();
        
        // Look up the logged-in member
    	Member user = (Member)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        Member currentMember = (Member) memberMgr.get(user); 
        model.put("autoRefreshInterval", Integer.toString(currentMember.getAutoRefreshInterval()));
        model.put("currentMember", currentMember);
        
        // A missing or empty value parameter skips the lookup, so the view gets only the member
        // entries and neither a server nor an error.
        if (request.getParameter("value") != null && !request.getParameter("value").equals("")) {
            String hostname = request.getParameter("value");
            RspServer requestServer = null;
            
            // The preorder walk visits every node of the tree. Nodes whose user object is not an
            // RspServer are passed over, and the first server whose toString equals the host name
            // wins.
            Enumeration serverEnum = serverTree.preorderEnumeration();
            
            while (serverEnum.hasMoreElements()) {
                DefaultMutableTreeNode serverNode = (DefaultMutableTreeNode)serverEnum.nextElement();
                
                if (!(serverNode.getUserObject() instanceof RspServer)) {
                    continue;
                }
                
                RspServer server = (RspServer)serverNode.getUserObject();
                
                if (server.toString().equals(hostname)) {
                    requestServer = server;
                    break;
                }
            }
            
            // A name absent from the tree yields an errorString and no server key.
            if (requestServer==null) {
                model.put("errorString", "No such server exists.");
            } else {
            	// The tree entry only locates the host: its name, IP and port select the server
            	// record. That record's hardware and comments are loaded only when the record
            	// exists.
            	Server rspServer = rspMgr.getServerByNameAndIp(requestServer.getName(), requestServer.getIP(), requestServer.getPort());
                if (rspServer != null) {
                    model.put("hardwareList", hardwareMgr.getHardwareByServer(rspServer));
                    model.put("comments", serverCommentMgr.getCommentsByServer(rspServer));
                }
                // The server key is put even when the record is null, so the view then sees the
                // key with a null value.
                model.put("server", rspServer);
                
                // The remaining trial time is treated as seconds, and 1000L makes the millisecond
                // product use long arithmetic. For example, 86400 gives a date one day from now,
                // in the default locale's long date format.
                if (requestServer.getTimeToTrialExpire() > 0) {
                    Date todaysDate = new Date();
                    Date timeToTrialExp = new Date(todaysDate.getTime() + (requestServer.getTimeToTrialExpire() * 1000L));
                    
                    model.put("timeToTrialExpire", DateFormat.getDateInstance(DateFormat.LONG).format(timeToTrialExp));
                } else if (requestServer.getTimeToTrialExpire() == 0) {
                    model.put("timeToTrialExpire", "0");
                }
            }
        }
        
		return new ModelAndView("host", model);
	}
}
