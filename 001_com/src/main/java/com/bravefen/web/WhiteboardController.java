package com.bravefen.web;

import com.bravefen.service.WhiteboardManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Handles retrieving the content that will be displayed in the whiteboard
 * section of the page.
 */
public class WhiteboardController implements Controller
{
    private WhiteboardManager whiteboardMgr = null;
    
    public WhiteboardManager getWhiteboardManager()
    {
        return whiteboardMgr;
    }
    
    public void setWhiteboardManager(WhiteboardManager whiteboardMgr)
    {
        this.whiteboardMgr = whiteboardMgr;
    }
    
    /**
     * Get content of the whiteboard document.
     * 
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException
    {
        return new ModelAndView("whiteboard", "whiteboard", whiteboardMgr.getWhiteboard());
    }
}
