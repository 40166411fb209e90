package com.bravefen.web;

import com.bravefen.model.Member;
import com.bravefen.model.Whiteboard;
import com.bravefen.service.MemberManager;
import com.bravefen.service.WhiteboardManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.acegisecurity.context.SecurityContextHolder;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Handles retrieving the content that will be displayed in the whiteboard
 * section of the page.
 */
public class WhiteboardController implements Controller
{
    private WhiteboardManager whiteboardMgr = null;
    private MemberManager memberMgr = null;
    
    public WhiteboardManager getWhiteboardManager()
    {
        return whiteboardMgr;
    }
    
    public void setWhiteboardManager(WhiteboardManager whiteboardMgr)
    {
        this.whiteboardMgr = whiteboardMgr;
    }
    
    public void setMemberManager(MemberManager memberMgr)
    {
        this.memberMgr = memberMgr;
    }
    
    /**
     * Get content of the whiteboard document. A POST with "text" first saves that text, when
     * the current member holds EDIT_WHITEBOARD.
     * 
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException
    {
        Whiteboard whiteboard = whiteboardMgr.getWhiteboard();
        // It must be set before the first getParameter call, or parameters are decoded with the
        // container's default encoding.
        req.setCharacterEncoding("UTF-8"); // as the main page's XMLHttpRequest sends the text
        // A POST from a member without the authority is ignored and just returns the current text.
        if (req.getMethod().equals("POST") && (req.getParameter("text") != null))
        {
            // Authorities come from the member that memberMgr returns for the principal, not from
            // the principal itself.
            Member member = (Member)memberMgr.get((Member)SecurityContextHolder.getContext()
                    .getAuthentication().getPrincipal());
            for (int i = 0; i < member.getAuthorities().length; i++)
            {
                if (member.getAuthorities()[i].getAuthority().equals("EDIT_WHITEBOARD"))
                {
                    // The same whiteboard object is saved and then rendered, so the response shows
                    // the new text. The break keeps a duplicated authority from saving twice.
                    whiteboard.setText(req.getParameter("text"));
                    whiteboardMgr.saveWhiteboard(whiteboard);
                    break;
                }
            }
        }
        return new ModelAndView("whiteboard", "whiteboard", whiteboard);
    }
}
