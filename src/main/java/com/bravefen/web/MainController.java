/*
 * Prepares the main screen from two sources: group names taken from the server tree, and the
 * current user's auto-refresh interval. handleRequest walks the container's tree in preorder and
 * collects every String node except "All" as a group. It then takes the authenticated Member from
 * the security context and loads the stored member through MemberManager to read the interval.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.Member;
import com.bravefen.service.MemberManager;

import java.io.IOException;
import java.util.ArrayList;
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

/**
 * Controls viewing of the main screen.
 */
public class MainController implements Controller {

	/**
	 * Injected container supplying the server tree; it must be set before handleRequest runs.
	 */
	private ApplicationContainer ac;
	
	public ApplicationContainer getApplicationContainer() {
		return ac;
	}

	public void setApplicationContainer(ApplicationContainer ac) {
		this.ac=ac;
	}

	private MemberManager memberMgr = null;
	
	public MemberManager getMemberManager() {
		return memberMgr;
	}

	public void setMemberManager(MemberManager memberMgr) {
		this.memberMgr = memberMgr;
	}

    private static Log log = LogFactory.getLog(MainController.class);

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.debug("in handleRequest");
        
        Map<String, Object> model = new HashMap<String, Object>();
        
		DefaultMutableTreeNode rspServers=ac.getRSPServers();
		ArrayList<String> groupList=new ArrayList<String>();
		
		// Preorder keeps groups in tree order; the list is not deduplicated, so a repeated name
		// appears twice.
		Enumeration en=rspServers.preorderEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node=(DefaultMutableTreeNode)en.nextElement();
			if (node.getUserObject() instanceof String) {
				//Don't put the 'All' group in
				if (node.getUserObject().equals("All"))
					continue;
				groupList.add((String)node.getUserObject());
			}
		}
		model.put("groupList", groupList);
		
        // This requires an authenticated principal of type Member; a missing authentication or a
        // different principal type throws here.
        Member principal = (Member)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        Member member = (Member)memberMgr.get(principal);
        // The interval is passed to the view as a string, so 30 becomes "30".
        model.put("autoRefreshInterval", Integer.toString(member.getAutoRefreshInterval()));
        
        return new ModelAndView("main", model);
    }
	
}
