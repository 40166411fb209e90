/*
 * Builds one page of the ticket list for the getTicketContent view. Request parameters pick the
 * sort column and direction, the optional filters (host, tickets of the logged-in member, open
 * tickets), the page size and the page number. A TicketSearch collects the filters, and the ticket
 * manager returns the whole sorted result, which is then cut down to the requested page. The model
 * also carries the filter mode, the page number, the total page count and the raw sort, asc and
 * show parameters.
 */
package com.bravefen.web;

import com.bravefen.application.util.TicketSearch;
import com.bravefen.model.Member;
import com.bravefen.service.MemberManager;
import com.bravefen.service.TicketManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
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

/**
 * Handles getting filtered (if applicable) list of tickets and collecting
 * data to be displayed under Tickets -> Scrollbox tab.
 */
public class TicketContentController implements Controller {
    private static Log log = LogFactory.getLog(TicketContentController.class);
    private TicketManager ticketManager;
    private MemberManager memberMgr = null;
    
    public TicketManager getTicketManager() {
        return ticketManager;
    }

    public void setTicketManager(TicketManager ticketManager) {
        this.ticketManager = ticketManager;
    }

    public MemberManager getMemberManager() {
        return memberMgr;
    }
    public void setMemberManager(MemberManager memberMgr) {
        this.memberMgr = memberMgr;
    }
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        log.debug("in handleRequest()");
        Map data = new HashMap();
        boolean ascending = false;
        // sort by severity
        int sortFlag = TicketSearch.SORT_SEVERITY;
        String sort = req.getParameter("sort");
        String asc = req.getParameter("asc");
        String host = req.getParameter("host");
        String myTickets = req.getParameter("assigned");
        String openTickets = req.getParameter("open");
        
        // A missing or non-numeric page falls back to 1; zero or negative values are kept, and the
        // offset code below treats them as page 1.
        String pageStr = req.getParameter("page");
        int pageNum = 1;
        if(pageStr != null) {
	        try {
	            pageNum = Integer.parseInt(pageStr);
	        } catch(NumberFormatException nfe) {
	            pageNum = 1;
	        }
        }
        
        // An absent value or "25" gives 25 rows, "50" and "100" give those sizes, and any other
        // value leaves show at 0, which the paging below treats as a single page holding every
        // result.
        String showStr = req.getParameter("show");
        int show = 0;
        if(showStr != null && !showStr.equals("25")) {
            if(showStr.equals("50"))
                show = 50;
            else if(showStr.equals("100"))
                show = 100;
        } else {
            show = 25;
        }
        
        // Any sort value other than severity, date or assigned falls through to host sorting; an
        // absent value keeps severity.
        if (sort != null && !sort.equals("severity")) {
            if (sort.equals("date")) {
                // sort by date
                sortFlag = TicketSearch.SORT_TIME;
            } else if(sort.equals("assigned")) {
                // sort by assigned user
                sortFlag = TicketSearch.SORT_USER;
            } else {
                // sort by host
                sortFlag = TicketSearch.SORT_HOST;
            }
        }
        
        // Only "1" asks for ascending order; any other value, or none, passes false.
        if (asc != null && asc.equals("1")) {
            ascending = true;
        }
        
        TicketSearch ts = new TicketSearch();
        String mode = "all";
        
        // The filters combine in the TicketSearch, but mode records only the last one applied, so
        // with both host and open given, mode is "open".
        if(host != null && !host.equals("")) {
        	ts.setHostEquals(host);
        	mode = "host";
        }
        
        if(myTickets != null && myTickets.equals("1")) {
        	// Only this filter needs the logged-in member, whose login from the member manager
        	// becomes the user filter.
        	Authentication a = SecurityContextHolder.getContext().getAuthentication();
	        Member m = (Member) a.getPrincipal();      	        
	        Member currentMember = (Member)memberMgr.get(m);
        	ts.setUserEquals(currentMember.getLogin());
        	mode = "assigned";
        }
        
        if(openTickets != null && openTickets.equals("1")) {
        	ts.setOpenEquals(true);
        	mode = "open";
        }
        
        data.put("mode", mode);
        
        List ticketResults = ticketManager.search(ts, sortFlag, ascending);
        List pageResults;
        
        // Example: 60 results, show 25, page 3 gives offset 50, count 25 and end 60, so the page
        // holds results 50 to 59. With show 0, the offset is 0 and the count is the whole list on
        // every page.
        if(ticketResults != null && ticketResults.size() != 0) {
	        int offset = 0;
	        if(pageNum > 1)
	            offset = (pageNum - 1) * show;
	        int count = show;
	        if(show == 0 || show > ticketResults.size())
	            count = ticketResults.size();
	        int end;
	        if(offset + count > ticketResults.size())
	            end = ticketResults.size();
	        else
	            end = offset + count;
	        // a page past the last one (the filters leave fewer tickets) is empty
	        if(offset > end)
	            offset = end;
	        
	        pageResults = ticketResults.subList(offset, end);
        } else {
            // A null or empty result is passed through unchanged, so the view may receive null.
            pageResults = ticketResults;
        }
        
        data.put("ticketResults",pageResults);
        
        data.put("pageNumber", Integer.toString(pageNum));
        // Example: 60 results at 25 per page gives ceil(2.4) = 3 pages; when everything fits on
        // one page, or show is 0, it stays 1.
        int totalPages = 1;
        if(show != 0 && ticketResults != null &&
                ticketResults.size() != 0 && ticketResults.size() > show)
            totalPages = (int)Math.ceil((double)ticketResults.size() / show);
        data.put("totalPages", Integer.toString(totalPages));
        
        // The raw parameters go back unchanged, nulls included, while page carries the parsed
        // number.
        data.put("sort", sort);
        data.put("asc", asc);
        data.put("page", Integer.toString(pageNum));
        data.put("show", showStr);
        
        return new ModelAndView("getTicketContent", data);
    }
}
