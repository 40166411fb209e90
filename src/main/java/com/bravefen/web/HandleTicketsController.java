/*
 * Handles POSTed ticket actions and picks one branch by the mode parameter: add or delete a
 * comment, delete a ticket, search tickets, or update a ticket's severity, assignee and open
 * state. The logged-in member comes from the Acegi security context and is reloaded through
 * memberMgr. Its authorities decide which modifying modes are allowed; search needs none. Changes
 * go through ticketManager and ticketCommentManager. Then each member with an email address is
 * tested against per-member notification flags, and qualifying messages are appended to the email
 * list shared through the ApplicationContainer. Every branch ends in a redirect except a
 * successful search, which renders the searchTickets view.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.TicketEmailHelper;
import com.bravefen.application.util.TicketSearch;
import com.bravefen.model.Member;
import com.bravefen.model.Ticket;
import com.bravefen.model.TicketComment;
import com.bravefen.service.MemberManager;
import com.bravefen.service.TicketCommentManager;
import com.bravefen.service.TicketManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.acegisecurity.context.SecurityContextHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

public class HandleTicketsController implements Controller
{
	private static Log log = LogFactory.getLog(HandleTicketsController.class);
	/**
	 * Set through setApplicationContainer; supplies the shared ticket email list and the sender
	 * address passed to every generated notification.
	 */
	private ApplicationContainer ac = null;
	/**
	 * The managers are set by their setters and dereferenced without null checks, so all of them
	 * must be set before the first request arrives.
	 */
	private TicketManager ticketManager;
	private TicketCommentManager ticketCommentManager;
	private MemberManager memberMgr = null;
	
    public ApplicationContainer getApplicationContainer()
    {
        return ac;
    }

    public void setApplicationContainer(ApplicationContainer ac)
    {
        this.ac = ac;
    }

    public MemberManager getMemberManager()
    {
        return memberMgr;
    }

    public void setMemberManager(MemberManager mgr)
    {
        this.memberMgr = mgr;
    }
	
	public TicketManager getTicketManager()
	{
		return ticketManager;
	}

	public void setTicketManager(TicketManager ticketManager)
	{
		this.ticketManager = ticketManager;
	}
	
	public TicketCommentManager getTicketCommentManager()
	{
		return ticketCommentManager;
	}

	public void setTicketCommentManager(TicketCommentManager ticketCommentManager)
	{
		this.ticketCommentManager = ticketCommentManager;
	}
	
	/**
	 * A non-POST request or a missing mode redirects to tickets.html before any ticket work. A
	 * mode whose privilege flag is false falls through the else-if chain to the final redirect, so
	 * the request changes nothing.
	 */
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// must be POST
		if (!request.getMethod().equalsIgnoreCase("post"))
		{
			return new ModelAndView(new RedirectView("tickets.html"));
		}
		
		// get the current logged in member information
        Member mlogged = (Member)SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        // The principal is passed to memberMgr.get, and the returned member, not the principal,
        // supplies the authorities, id and username used for the rest of the request.
        Member member = (Member)memberMgr.get(mlogged);
		
		// check to see if the logged in user has privilege to create tickets
		boolean privilegeCreateTickets = false;
		// Each of the three scans walks the authority array and stops at the first exact,
		// case-sensitive match; an empty array leaves the flag false.
		for (int x = 0; x < member.getAuthorities().length; x++)
		{
			if (member.getAuthorities()[x].getAuthority().equals("CREATE_TICKETS"))
			{
				privilegeCreateTickets = true;
				break;
			}
		}
		
		// check to see if the logged in user has privilege to create ticket comments
		boolean privilegeCreateTicketComments = false;
		for (int x = 0; x < member.getAuthorities().length; x++)
		{
			if (member.getAuthorities()[x].getAuthority().equals("CREATE_TICKET_COMMENTS"))
			{
				privilegeCreateTicketComments = true;
				break;
			}
		}
		
		// check to see if the logged in user has privilege to change ticket states
		boolean privilegeChangeTicketState = false;
		for (int x = 0; x < member.getAuthorities().length; x++)
		{
			if (member.getAuthorities()[x].getAuthority().equals("CHANGE_TICKET_STATE"))
			{
				privilegeChangeTicketState = true;
				break;
			}
		}
		
		// get the mode
		String mode = request.getParameter("mode");
		if (mode == null)
		{
			// error condition, but just send them to the ticket list
			return new ModelAndView(new RedirectView("tickets.html"));
		}
		
		// Requires CREATE_TICKET_COMMENTS. A missing ticketID or login is logged and sent back to
		// the list, while a missing comment returns to the ticket page without saving anything.
		if (mode.equals("addComment") && privilegeCreateTicketComments)
		{
			// get ticketID
			String ticketID = request.getParameter("ticketID");
			
			// get the login name
			String login = request.getParameter("login");
			
			// get comment
			String comment = request.getParameter("comment");
			
			// error checking
			if (ticketID == null)
			{
				log.error("HandleTickets: Requested to post a comment, but no ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			if (login == null)
			{
				log.error("HandleTickets: Requested to post a comment, but no login given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			if (comment == null)
			{
				// nothing here, just redirect to the show page again
				return new ModelAndView(new RedirectView("showTicket.html"), "ticket", ticketID);
			}
			
			// load up the ticket
			Ticket ticket = new Ticket(ticketID);
			// get receives a Ticket carrying only the id and yields the stored ticket, or null
			// when none matches, which is rejected below.
			Ticket storedTicket = (Ticket)ticketManager.get(ticket);
			if (storedTicket == null)
			{
				log.error("HandleTickets: Requested to post a comment, but bad ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			
			// create the new comment
			TicketComment newComment = new TicketComment();
			// The author is the logged-in member's username and the time is the current moment;
			// the parent link ties the comment to the loaded ticket.
			newComment.setUser(member.getUsername());
			newComment.setTime(Calendar.getInstance());
			newComment.setComment(comment);
			newComment.setParent(storedTicket);
			
			// save the new comment
			ticketCommentManager.save(newComment);
			
			// generate emails
			List allMembers = memberMgr.list(new Member());
			// Notification pass over every member: members without an address are skipped, and
			// each remaining member gets at most one message.
			Iterator i = allMembers.iterator();
			while (i.hasNext())
			{
				Member m = (Member)i.next();
				if (m.getEmail() == null || m.getEmail().equals(""))
				{
					// if no email address, no point in creating an email
					continue;
				}
				
				// Branches are tried in order: the acting member, if their comment flag is set and
				// onlyEmailOthersChanges is not; then the ticket's assignee, if their
				// assigned-comment flag is set; then anyone with the other-tickets flag. For
				// example, an acting member with onlyEmailOthersChanges set skips the first branch
				// but can still match the third.
				boolean generateEmail = false;
				if (m.getId().equals(member.getId()) && !m.getOnlyEmailOthersChanges() && m.getCreatedTicketsEmailOnComments())
				{
					generateEmail = true;
				}
				else if (storedTicket.getAssigned() != null && storedTicket.getAssigned().equals(m.getUsername()) && m.getAssignedTicketsEmailOnComments())
				{
					generateEmail = true;
				}
				else if (m.getOtherTicketsEmailOnComments())
				{
					generateEmail = true;
				}
				
				// Final filter: the acting member is never emailed when their
				// onlyEmailOthersChanges flag is set, whichever branch matched above.
				if (generateEmail && !(m.getId().equals(member.getId()) && m.getOnlyEmailOthersChanges()))
				{
					// The list is shared through the container, so each add holds its monitor and
					// concurrent requests cannot add to it at the same time.
					synchronized (ac.getTicketEmailList())
					{
						ac.getTicketEmailList().add(TicketEmailHelper.generateNewCommentEmail(storedTicket, newComment, m, ac.getEmailFrom()));
					}
				}
			}
				
			// redirect to the show page
			Map parameters = new HashMap();
			parameters.put("ticket", ticketID);
			if (request.getParameter("return") != null && !request.getParameter("return").equals(""))
			{
				parameters.put("return", request.getParameter("return"));
			}
			return new ModelAndView(new RedirectView("showTicket.html"), parameters);
		}
		else if (mode.equals("deleteComment") && privilegeCreateTickets)
		{
			// get ticketID
			String ticketID = request.getParameter("ticketID");
			
			// get comment ID
			String commentID = request.getParameter("commentID");
			
			// error checking
			if (ticketID == null)
			{
				log.error("HandleTickets: Requested to delete a comment, but no ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			if (commentID == null)
			{
				log.error("HandleTickets: Requested to delete a comment, but no commentID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}

			// delete the comment
			TicketComment deleteComment = new TicketComment(commentID);
			// The comment is removed by its id alone; ticketID is used only for the redirect back
			// to the ticket page.
			ticketCommentManager.remove(deleteComment);

			// redirect to the show page
			Map parameters = new HashMap();
			parameters.put("ticket", ticketID);
			if (request.getParameter("return") != null && !request.getParameter("return").equals(""))
			{
				parameters.put("return", request.getParameter("return"));
			}
			return new ModelAndView(new RedirectView("showTicket.html"), parameters);
		}
		else if (mode.equals("deleteTicket") && privilegeCreateTickets)
		{
			// get ticketID
			String ticketID = request.getParameter("ticketID");
			
			// error checking
			if (ticketID == null)
			{
				log.error("HandleTickets: Requested to delete a ticket, but no ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			
			// load up the ticket
			Ticket deleteTicket = (Ticket)ticketManager.get(new Ticket(ticketID));
			if (deleteTicket == null)
			{
				log.error("HandleTickets: Requested to delete a ticket, but bad ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			
			// delete all comments
			List comments = ticketCommentManager.getCommentsByTicket(deleteTicket);
			// Each comment returned for the ticket is removed one at a time before the ticket
			// itself; an empty list removes nothing.
			Iterator i = comments.iterator();
			while (i.hasNext())
			{
				TicketComment deleteComment = (TicketComment)i.next();
				ticketCommentManager.remove(deleteComment);
			}
			
			// generate emails
			List allMembers = memberMgr.list(new Member());
			// Reuses the iterator variable. Selection mirrors the comment case but reads the
			// state-change flags, and each message is built from the deleted ticket and the acting
			// member.
			i = allMembers.iterator();
			while (i.hasNext())
			{
				Member m = (Member)i.next();
				if (m.getEmail() == null || m.getEmail().equals(""))
				{
					// if no email address, no point in creating an email
					continue;
				}
				
				boolean generateEmail = false;
				if (m.getId().equals(member.getId()) && !m.getOnlyEmailOthersChanges() && m.getCreatedTicketsEmailOnState())
				{
					generateEmail = true;
				}
				else if (deleteTicket.getAssigned() != null && deleteTicket.getAssigned().equals(m.getUsername()) && m.getAssignedTicketsEmailOnState())
				{
					generateEmail = true;
				}
				else if (m.getOtherTicketsEmailOnState())
				{
					generateEmail = true;
				}
				
				if (generateEmail && !(m.getId().equals(member.getId()) && m.getOnlyEmailOthersChanges()))
				{
					synchronized (ac.getTicketEmailList())
					{
						ac.getTicketEmailList().add(TicketEmailHelper.generateDeletedTicketEmail(deleteTicket, m, member, ac.getEmailFrom()));
					}
				}
			}
			
			// delete the ticket
			ticketManager.remove(deleteTicket);
			
			// redirect
			if (request.getParameter("return") != null && !request.getParameter("return").equals(""))
			{
				// A non-empty return value sends the user to host.html with it as the value
				// parameter; otherwise they go back to the ticket list.
				return new ModelAndView(new RedirectView("host.html"), "value", request.getParameter("return"));
			} else {
				return new ModelAndView(new RedirectView("tickets.html"));
			}
		}
		else if (mode.equals("searchTickets"))
		{
			// from location
			String from = request.getParameter("from");
			// Search needs no privilege. A missing or blank from parameter sends the user back to
			// the list without an error value.
			if (from == null || from.trim().equals(""))
			{
				return new ModelAndView(new RedirectView("tickets.html"));
			}

			// retrieve type (comments, events)
			String type = request.getParameter("type");
			// Enumerated parameters are trimmed before comparison. An unknown value redirects with
			// a searchError value and no search runs; type and status both report 1.
			if (type == null || (!type.trim().equals("comments") && !type.trim().equals("events")))
			{
				return new ModelAndView(new RedirectView("tickets.html"), "searchError", "1");
			}
			
			// retrieve status (open, closed)
			String status = request.getParameter("status");
			if (status == null || (!status.trim().equals("open") && !status.trim().equals("closed")))
			{
				return new ModelAndView(new RedirectView("tickets.html"), "searchError", "1");
			}
			
			// retrieve the contain string
			String contain = request.getParameter("contain");
						
			// retrieve the server string
			String server = request.getParameter("server");

			// retrieve the time limitation (anytime, week, month, 3month, 6month, year)
			String time = request.getParameter("time");
			if (time == null || 
				(!time.trim().equals("anytime") && !time.trim().equals("week") && 
				 !time.trim().equals("month") && !time.trim().equals("3month") &&
				 !time.trim().equals("6month") && !time.trim().equals("year")))
			{
				return new ModelAndView(new RedirectView("tickets.html"), "searchError", "3");
			}
			
			// retrieve the results limitation (10res, 25res, 50res, 100res)
			String results = request.getParameter("results");
			if (results == null || 
				(!results.trim().equals("10res") && !results.trim().equals("25res") && !results.trim().equals("50res") && !results.trim().equals("100res")))
			{
				return new ModelAndView(new RedirectView("tickets.html"), "searchError", "4");
			}

			// retrieve the person assigned (if anyone)
			String assignedTo = request.getParameter("assigned");
			
			// retrieve the severity (any, normal, high, critical)
			String severity = request.getParameter("severity");
			if (severity == null || 
				(!severity.trim().equals("any") && !severity.trim().equals("normal") && !severity.trim().equals("high") && !severity.trim().equals("critical")))
			{
				return new ModelAndView(new RedirectView("tickets.html"), "searchError", "7");
			}
			
			// load up the ticket search
			TicketSearch searchTickets = new TicketSearch();
			
			// set the comment/event string value
			if (contain != null && !contain.trim().equals(""))
			{
				// The contain text goes to either the comment criterion or the event criterion,
				// depending on type, never both.
				if (type.trim().equals("comments"))
				{
					searchTickets.setCommentEquals(contain.trim());
				}
				else
				{
					searchTickets.setEventEquals(contain.trim());
				}
			}
			
			// set the host
			if (server != null && !server.trim().equals(""))
			{
				searchTickets.setHostEquals(server.trim());
			}
			
			// set the assigned to person
			if (assignedTo != null && !assignedTo.trim().equals(""))
			{
				searchTickets.setUserEquals(assignedTo.trim());
			}

			// set the time value
			Date cutoff = null;
			if (time.equals("week"))
			{
				// Offsets are in milliseconds: 604800000 is 7 × 86400000, i.e. 7 days. The others
				// are 30, 90, 180 and 360 days, and they need the L suffix because they exceed the
				// int maximum of 2147483647.
				cutoff = new Date(Calendar.getInstance().getTimeInMillis() - 604800000);
			}
			else if (time.equals("month"))
			{
				cutoff = new Date(Calendar.getInstance().getTimeInMillis() - 2592000000L);
			}
			else if (time.equals("3month"))
			{
				cutoff = new Date(Calendar.getInstance().getTimeInMillis() - 7776000000L);
			}
			else if (time.equals("6month"))
			{
				cutoff = new Date(Calendar.getInstance().getTimeInMillis() - 15552000000L);
			}
			else if (time.equals("year"))
			{
				cutoff = new Date(Calendar.getInstance().getTimeInMillis() - 31104000000L);
			}
			// anytime leaves cutoff null, so no time criterion is set on the search.
			if (cutoff != null)
			{
				Calendar cal = Calendar.getInstance();
				cal.setTime(cutoff);
				searchTickets.setTimeAfter(cal);
			}
			
			// determine the results
			int resultsLimit = 10;
			if (results.equals("25res"))
			{
				resultsLimit = 25;
			}
			else if (results.equals("50res"))
			{
				resultsLimit = 50;
			}
			else if (results.equals("100res"))
			{
				resultsLimit = 100;
			}
			
			// severity
			if (severity.equals("normal"))
			{
				searchTickets.setSeverityEquals(1);
			}
			else if (severity.equals("high"))
			{
				searchTickets.setSeverityEquals(2);
			}
			else if (severity.equals("critical"))
			{
				searchTickets.setSeverityEquals(3);
			}

			// set the status
			if (status.equals("open"))
			{
				// setOpenEquals is called in both branches, so open or closed is always part of
				// the search.
				searchTickets.setOpenEquals(true);
			}
			else
			{
				searchTickets.setOpenEquals(false);
			}
			
			// do the search
			if (searchTickets == null || (searchTickets != null &&
					(searchTickets.getUserEquals() == null &&
					 searchTickets.getHostEquals() == null &&
					 searchTickets.getCommentEquals() == null &&
					 searchTickets.getEventEquals() == null &&
					 searchTickets.getTimeBefore() == null &&
					 searchTickets.getTimeAfter() == null &&
					 searchTickets.getSeverityEquals() == null &&
					 searchTickets.getOpenEquals() == null) ))
			{
				return new ModelAndView(new RedirectView("tickets.html"), "searchError", "8");
			}
			else
			{
				List results2 = ticketManager.search(searchTickets, TicketSearch.SORT_TIME, true);
				if (results2.size() > resultsLimit)
				{
					// subList gives a view of the first resultsLimit entries; e.g. 40 hits with
					// 25res keeps entries 0 to 24.
					results2 = results2.subList(0, resultsLimit);
				}
				// A successful search renders the searchTickets view directly, with the list as
				// searchResults, instead of redirecting.
				return new ModelAndView("searchTickets", "searchResults", results2);
			}
		}
		else if (mode.equals("updateTicket") && privilegeChangeTicketState)
		{
			// get ticketID
			String ticketID = request.getParameter("ticketID");
			// Requires CHANGE_TICKET_STATE; a missing id is logged and sent back to the list.
			if (ticketID == null)
			{
				log.error("HandleTickets: Requested to update ticket, but no ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			
			// get severity, assigned and status
			String severityString = request.getParameter("severity");
			String assignedString = request.getParameter("assigned");
			String statusString = request.getParameter("status");
			// All three fields must be present. assigned may be empty but not null, and the empty
			// string is stored as given.
			if (severityString == null || assignedString == null || statusString == null)
			{
				log.error("HandleTickets: Requested to update ticket, but bad input data given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}

			// load up the ticket
			Ticket ticket = new Ticket(ticketID);
			Ticket storedTicket = (Ticket)ticketManager.get(ticket);
			if (storedTicket == null)
			{
				log.error("HandleTickets: Requested to update ticket, but bad ticketID given");
				return new ModelAndView(new RedirectView("tickets.html"));
			}
			
			// verify input
			int severity = 0;
			if (severityString.equals("normal"))
			{
				severity = 1;
			}
			else if (severityString.equals("high"))
			{
				severity = 2;
			}
			else if (severityString.equals("critical"))
			{
				severity = 3;
			}
			else
			{
				log.error("HandleTickets: Requested to update ticket, but bad input data given (severity)");
				return new ModelAndView(new RedirectView("tickets.html"));
			}

			boolean status = false;
			if (statusString.equals("open"))
			{
				status = true;
			}
			else if (statusString.equals("closed"))
			{
				status = false;
			}
			else
			{
				log.error("HandleTickets: Requested to update ticket, but bad input data given (status)");
				return new ModelAndView(new RedirectView("tickets.html"));
			}			
			
			// check if there were changes
			boolean severityChanged = false;
			// Change flags are computed against the stored values before the setters run, since
			// afterwards every comparison would match. A null stored assignee counts as changed
			// for any submitted string.
			if (severity != storedTicket.getSeverity())
			{
				severityChanged = true;
			}
			boolean assignedChanged = false;
			if (!assignedString.equals(storedTicket.getAssigned()))
			{
				assignedChanged = true;
			}
			boolean openChanged = false;
			if (status != storedTicket.getOpen())
			{
				openChanged = true;
			}
			
			// update ticket
			storedTicket.setSeverity(severity);
			storedTicket.setAssigned(assignedString);
			storedTicket.setOpen(status);
			
			// save the ticket
			ticketManager.save(storedTicket);

			// handle emails for severity changed
			if (severityChanged)
			{
				// Each changed field gets its own notification pass, so a request that changes
				// severity and status can queue two messages for the same member. This pass reads
				// the severity flags.
				List allMembers = memberMgr.list(new Member());
				Iterator i = allMembers.iterator();
				while (i.hasNext())
				{
					Member m = (Member)i.next();
					if (m.getEmail() == null || m.getEmail().equals(""))
					{
						// if no email address, no point in creating an email
						continue;
					}
					
					boolean generateEmail = false;
					if (m.getId().equals(member.getId()) && !m.getOnlyEmailOthersChanges() && m.getCreatedTicketsEmailOnSeverity())
					{
						generateEmail = true;
					}
					else if (storedTicket.getAssigned() != null && storedTicket.getAssigned().equals(m.getUsername()) && m.getAssignedTicketsEmailOnSeverity())
					{
						generateEmail = true;
					}
					else if (m.getOtherTicketsEmailOnSeverity())
					{
						generateEmail = true;
					}
					
					if (generateEmail && !(m.getId().equals(member.getId()) && m.getOnlyEmailOthersChanges()))
					{
						synchronized (ac.getTicketEmailList())
						{
							ac.getTicketEmailList().add(TicketEmailHelper.generateSeverityChangeEmail(storedTicket, m, member, ac.getEmailFrom()));
						}
					}
				}
			}
			
			// handle emails for assigned changed
			if (assignedChanged)
			{
				// The assignee test reads storedTicket after the update, so the new assignee, not
				// the previous one, matches the assigned branch.
				List allMembers = memberMgr.list(new Member());
				Iterator i = allMembers.iterator();
				while (i.hasNext())
				{
					Member m = (Member)i.next();
					if (m.getEmail() == null || m.getEmail().equals(""))
					{
						// if no email address, no point in creating an email
						continue;
					}
					
					boolean generateEmail = false;
					if (m.getId().equals(member.getId()) && !m.getOnlyEmailOthersChanges() && m.getCreatedTicketsEmailOnState())
					{
						generateEmail = true;
					}
					else if (storedTicket.getAssigned() != null && storedTicket.getAssigned().equals(m.getUsername()) && m.getAssignedTicketsEmailOnState())
					{
						generateEmail = true;
					}
					else if (m.getOtherTicketsEmailOnState())
					{
						generateEmail = true;
					}
					
					if (generateEmail && !(m.getId().equals(member.getId()) && m.getOnlyEmailOthersChanges()))
					{
						synchronized (ac.getTicketEmailList())
						{
							ac.getTicketEmailList().add(TicketEmailHelper.generateAssignedChangeEmail(storedTicket, m, member, ac.getEmailFrom()));
						}
					}
				}
			}

			// handle emails for open changed
			if (openChanged)
			{
				// Uses the same state flags as the assignment pass but builds an open-change
				// message.
				List allMembers = memberMgr.list(new Member());
				Iterator i = allMembers.iterator();
				while (i.hasNext())
				{
					Member m = (Member)i.next();
					if (m.getEmail() == null || m.getEmail().equals(""))
					{
						// if no email address, no point in creating an email
						continue;
					}
					
					boolean generateEmail = false;
					if (m.getId().equals(member.getId()) && !m.getOnlyEmailOthersChanges() && m.getCreatedTicketsEmailOnState())
					{
						generateEmail = true;
					}
					else if (storedTicket.getAssigned() != null && storedTicket.getAssigned().equals(m.getUsername()) && m.getAssignedTicketsEmailOnState())
					{
						generateEmail = true;
					}
					else if (m.getOtherTicketsEmailOnState())
					{
						generateEmail = true;
					}
					
					if (generateEmail && !(m.getId().equals(member.getId()) && m.getOnlyEmailOthersChanges()))
					{
						synchronized (ac.getTicketEmailList())
						{
							ac.getTicketEmailList().add(TicketEmailHelper.generateOpenChangeEmail(storedTicket, m, member, ac.getEmailFrom()));
						}
					}
				}
			}
			
			// redirect
			if (request.getParameter("return") != null && !request.getParameter("return").equals(""))
			{
				return new ModelAndView(new RedirectView("host.html"), "value", request.getParameter("return"));
			} else {
				return new ModelAndView(new RedirectView("tickets.html"));
			}
		}
		else
		{
			// Reached for an unknown mode, or for a modifying mode whose privilege the member
			// lacks.
			return new ModelAndView(new RedirectView("tickets.html"));
		}
	}
	
}
