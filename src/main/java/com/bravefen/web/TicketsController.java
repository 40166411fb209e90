/*
 * Shows the initial Tickets page: every request, whatever its parameters or method, gets the
 * tickets view with no model data, and only a debug line is logged.
 */
package com.bravefen.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Loads up the initial Tickets page.
 */
public class TicketsController implements Controller {
    private static Log log = LogFactory.getLog(TicketsController.class);

    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException {
        log.debug("in handleRequest()");
        return new ModelAndView("tickets");
    }
}
