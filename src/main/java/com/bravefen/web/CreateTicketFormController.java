/*
 * Shows a new-ticket form listing server names and members, and saves a submitted ticket for users
 * holding CREATE_TICKETS. referenceData walks the application container's server tree for server
 * names. onSubmit stamps the ticket as open, with the current time and the actor as owner, then
 * saves it. It then queues one new-ticket email per member whose notification settings call for
 * it, on a list held by the container. Users without the authority get the same success view, and
 * nothing is saved.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.TicketEmailHelper;
import com.bravefen.model.Member;
import com.bravefen.model.Ticket;
import com.bravefen.rsplib.RspServer;
import com.bravefen.service.MemberManager;
import com.bravefen.service.TicketManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import net.sf.acegisecurity.context.SecurityContextHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class CreateTicketFormController extends SimpleFormController {
    private static Log log = LogFactory.getLog(CreateTicketFormController.class);
    /**
     * Supplies the server tree, the shared outgoing-email list and the sender address.
     */
    private ApplicationContainer ac = null;
    private MemberManager memberMgr = null;
    private TicketManager ticketManager = null;

    public CreateTicketFormController() {
    }
    public ApplicationContainer getApplicationContainer() {
        return ac;
    }
    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }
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

    public Map referenceData(HttpServletRequest request) {
        //called when the form is originally displayed to the user and processing submitted forms
        Map map = new HashMap();

        //collect the names of all RSP servers in the tree
        DefaultMutableTreeNode rspServerTree = ac.getRSPServers();
        List serverList = new ArrayList();
        // Pre-order walk over every node; only nodes whose user object is an RspServer contribute
        // a name, so grouping nodes are skipped.
        for (Enumeration i = rspServerTree.preorderEnumeration();
                i.hasMoreElements();) {
            DefaultMutableTreeNode currNode =
                    (DefaultMutableTreeNode)i.nextElement();
            if (currNode.getUserObject() instanceof RspServer) {
                serverList.add(((RspServer)currNode.
                    getUserObject()).getName());
            }
        }
        map.put("serverNames", serverList);
        map.put("userList", memberMgr.list(new Member()));

        return map;
    }

    public ModelAndView onSubmit(
            HttpServletRequest request,
            HttpServletResponse response,
            Object command,
            BindException errors) throws Exception {
        log.debug("in onSubmit()");

        Member actorPrelim =
            (Member)SecurityContextHolder.getContext()
            .getAuthentication()
            .getPrincipal();
        // The stored copy of the logged-in member supplies both the authority check and the owner
        // name.
        Member actor = (Member)memberMgr.get(actorPrelim);
        boolean canCreateTickets = false;
        for (int i = 0; i < actor.getAuthorities().length; i++) {
            if (actor.getAuthorities()[i].getAuthority().equals("CREATE_TICKETS")) {
                canCreateTickets = true;
                break;
            }
        }

        if (canCreateTickets) {
            Ticket n = (Ticket)command;
            n.setOpen(true);
            n.setTime(Calendar.getInstance());
            n.setOwner(actor.getUsername());
            // The ticket is saved before any email is queued.
            ticketManager.save(n);

            //for each person, generate an email commensurate with thier tastes if applicable
            List memberList = memberMgr.list(new Member());
            for (Iterator i = memberList.iterator(); i.hasNext(); ) {
                Member theMember = (Member)i.next();
                // Members with no address, whether null or empty, are skipped before any
                // preference is read.
                if ((theMember.getEmail() == null) ||
                        theMember.getEmail().equals("")) {
                    //this memeber has no email set
                    continue;
                }
                // The checks run in order: creator, then assignee, then everyone else. For
                // example, a creator with createdTicketsEmailOnCreation false,
                // onlyEmailOthersChanges false and otherTicketsEmailOnCreation true still gets an
                // email through the third branch.
                boolean createEmail = false;
                if (theMember.getId().equals(actor.getId()) &&
                        !theMember.getOnlyEmailOthersChanges() &&
                        theMember.getCreatedTicketsEmailOnCreation()) {
                    createEmail = true;
                }
                else if ((n.getAssigned() != null) &&
                            n.getAssigned().equals(
                            theMember.getUsername()) &&
                            theMember.getAssignedTicketsEmailOnCreation()) {
                    createEmail = true;
                }
                else if (theMember.getOtherTicketsEmailOnCreation()) {
                    createEmail = true;
                }
                // A creator who set onlyEmailOthersChanges never gets an email, even when the
                // assignee or "other tickets" branch set createEmail.
                if (createEmail && !(theMember.getId().equals(actor.getId()) &&
                        theMember.getOnlyEmailOthersChanges())) {
                    // The add is done while holding the lock on the list object itself, so
                    // concurrent submissions do not interleave their adds.
                    synchronized (ac.getTicketEmailList()) {
                        ac.getTicketEmailList().add(
                            TicketEmailHelper.generateNewTicketEmail(n, theMember, ac.getEmailFrom()));
                    }
                }
            }
        }

        return new ModelAndView(getSuccessView());
    }

    protected Object formBackingObject(HttpServletRequest request)
        throws ServletException {
        // A new empty Ticket is created each time, so no earlier submission's values carry over.
        return new Ticket();
    }
}
