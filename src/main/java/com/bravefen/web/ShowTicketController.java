/*
 * Shows one ticket. The ticket id comes from the "ticket" request parameter, and the ticket found
 * for it goes into the model for the showTicket view together with its comments, the member list
 * and the logged-in member. A missing, empty or unknown id redirects the browser to tickets.html
 * instead. All three managers are injected through the setters and must be set before a request
 * arrives.
 */
package com.bravefen.web;

import com.bravefen.model.Member;
import com.bravefen.model.Ticket;
import com.bravefen.service.MemberManager;
import com.bravefen.service.TicketCommentManager;
import com.bravefen.service.TicketManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.acegisecurity.Authentication;
import net.sf.acegisecurity.context.SecurityContextHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Shows details of a given ticket.
 */
public class ShowTicketController implements Controller {
    private static Log log = LogFactory.getLog(ShowTicketController.class);
    private TicketManager ticketManager;
    private TicketCommentManager ticketCommentManager;    
    private MemberManager memberMgr = null;
    
    public MemberManager getMemberManager() {
        return memberMgr;
    }
    public void setMemberManager(MemberManager memberMgr) {
        this.memberMgr = memberMgr;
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
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        log.debug("in handleRequest()");
        Map data = new HashMap();
        
        // Both an absent and an empty id redirect before any lookup, so the ticket manager never
        // gets a blank query.
        if (req.getParameter("ticket") == null || req.getParameter("ticket").equals("")) {
            return new ModelAndView(new RedirectView("tickets.html"));
        }
        
        // A Ticket built from the id serves as the query object for the manager's get.
        Ticket ticketQuery = new Ticket(req.getParameter("ticket"));
        Ticket ticket = (Ticket) ticketManager.get(ticketQuery);
        
        if (ticket == null) {
            return new ModelAndView(new RedirectView("tickets.html"));
        }
        
		data.put("ticket",ticket);
        data.put("comments", ticketCommentManager.getCommentsByTicket(ticket));
        // An empty Member is passed as the query that produces the users list.
        data.put("users", memberMgr.list(new Member()) );
        
        // The principal in the Acegi security context is cast to Member and then reloaded through
        // the member manager before it goes to the view. This requires an authenticated request.
        Authentication a = SecurityContextHolder.getContext().getAuthentication();
        Member m = (Member) a.getPrincipal();   
        Member currentMember = (Member)memberMgr.get(m);
        data.put("currentMember", currentMember);
        
        return new ModelAndView("showTicket", data);
    }
}
