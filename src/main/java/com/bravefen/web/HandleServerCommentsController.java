/*
 * Handles POSTed requests to add or delete comments on a server, redirecting every outcome to
 * main.html or host.html. Non-POST requests and requests without a mode go straight to main.html.
 * Before either action, the logged-in member is reloaded through the member manager and checked
 * for the CREATE_TICKET_COMMENTS authority. Both modes turn the serverID parameter into a stored
 * Server through the RSP manager, and use its name as the "value" parameter of the host.html
 * redirect. The member, RSP and comment managers must be injected through their setters before
 * handleRequest is called.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.Member;
import com.bravefen.model.Server;
import com.bravefen.model.ServerComment;
import com.bravefen.service.MemberManager;
import com.bravefen.service.RSPManager;
import com.bravefen.service.ServerCommentManager;

import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.acegisecurity.GrantedAuthority;
import net.sf.acegisecurity.context.SecurityContextHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * This is intended to handle the posting of comments by users about
 * various servers
 *
 */
public class HandleServerCommentsController implements Controller {
    /** Apache Commons Logging for this class. */
    private static Log log = LogFactory.getLog(HandleServerCommentsController.class);

    private ApplicationContainer ac = null;
    private ServerCommentManager serverCommentManager;
    private RSPManager rspMgr = null;
    private MemberManager memberMgr = null;
    
    public ApplicationContainer getApplicationContainer() {
        return this.ac;
    }

    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }
    
    public MemberManager getMemberManager() {
        return memberMgr;
    }

    public void setMemberManager(MemberManager mm) {
        this.memberMgr = mm;
    }
    
    public ServerCommentManager getServerCommentManager() {
    	return this.serverCommentManager;
    }
    
    public void setServerCommentManager(ServerCommentManager scm) {
    	this.serverCommentManager = scm;
    }

    public RSPManager getRspManager() {
        return this.rspMgr;
    }

    public void setRspManager(RSPManager mgr) {
        this.rspMgr = mgr;
    }


    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {		
        // The method is compared ignoring case, so "POST" and "post" both pass, while GET
        // redirects.
        String method = request.getMethod();

        if (!method.equalsIgnoreCase("post")) {
            return new ModelAndView(new RedirectView("main.html"));
        }

        //Find out whether they have the right to do this.
        Member principal = (Member)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // Authorities are read from the member returned by memberMgr, not from the principal
        // object itself.
        Member dbmember = (Member)memberMgr.get(principal);
        boolean canCreateComments = false;
        // The loop stops at the first match. With no match, the flag stays false and every mode
        // falls through to the final redirect.
        for (GrantedAuthority ga : dbmember.getAuthorities()) {
        	if (ga.getAuthority().equals("CREATE_TICKET_COMMENTS")) {
        		canCreateComments = true;
        		break;
        	}
        }
        
        String mode = request.getParameter("mode");
        if (mode == null) {
            return new ModelAndView(new RedirectView("main.html"));
        }

        // Mode is compared case-sensitively, so "AddComment" matches neither branch.
        if ((mode.equals("addComment")) && canCreateComments) {
            String serverID = request.getParameter("serverID");
            // The author is taken from the authentication name, never from a request parameter.
            String username = SecurityContextHolder.getContext().getAuthentication().getName();
            String commentText = request.getParameter("comment");
            if (serverID == null) {
            	log.error("HandleServerComments: Requested to post a comment, but no serverID given");
                return new ModelAndView(new RedirectView("main.html"));
            }
            if (username == null) {
            	log.error("HandleServerComments: Requested to post a comment, but no login given");
                return new ModelAndView(new RedirectView("main.html"));
            }
            // A Server holding only the id serves as a lookup key, and rspMgr.get returns the
            // stored server whose name is used below.
            Server s = new Server(serverID);
            s = (Server)rspMgr.get(s);
            String servername = s.getName();
            if (commentText == null) {
                // RedirectView appends model entries as query parameters, so server name "alpha"
                // redirects to host.html?value=alpha. Missing comment text saves nothing.
                return new ModelAndView(new RedirectView("host.html"), "value", servername);				
            }
            ServerComment comment = new ServerComment();
            comment.setUser(username);
            // Calendar.getInstance stamps the comment with the current time in the default time
            // zone.
            comment.setTime(Calendar.getInstance());
            comment.setComment(commentText);
            comment.setParent(s);
            
            serverCommentManager.save(comment);	
            
            return new ModelAndView(new RedirectView("host.html"), "value", servername);
        } else if ((mode.equals("deleteComment")) && canCreateComments) {
        	
            String serverID = request.getParameter("serverID");
            String commentID = request.getParameter("commentID");

            if (serverID == null) {
            	log.error("HandleServerComments: Requested to post a comment, but no serverID given");
                return new ModelAndView(new RedirectView("main.html"));
            }
            // The server is resolved before commentID is checked, so even a request without a
            // commentID returns to that server's host page.
            Server s = new Server(serverID);
            s = (Server)rspMgr.get(s);
            String servername = s.getName();
            
            
            if (commentID == null) {
            	log.error("HandleServerComments: Requested to delete a comment, but no commentID given");
                return new ModelAndView(new RedirectView("host.html"), "value", servername);
            }
            // only the comment's writer deletes it, and only from the server it was written on
            ServerComment comment = (ServerComment)serverCommentManager.get(new ServerComment(commentID));
            // The null check comes first so the parent and user comparisons are never made on a
            // missing comment.
            if ((comment != null) && comment.getParent().getId().equals(s.getId()) &&
                    SecurityContextHolder.getContext().getAuthentication().getName().equals(comment.getUser())) {
                serverCommentManager.remove(comment);
            }

            // The redirect is the same whether or not the comment was removed, so a rejected
            // delete gives no separate response.
            return new ModelAndView(new RedirectView("host.html"), "value", servername);
        }
        // Reached for an unknown mode or when the member lacks the authority.
        return new ModelAndView(new RedirectView("main.html"));
    }
}
