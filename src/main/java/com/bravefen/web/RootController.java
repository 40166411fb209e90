package com.bravefen.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Root controller.  Redirects the user to the main page.
 */
public class RootController implements Controller
{
    /**
     * Redirect the user from root to main.html.
     * 
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest req,
            HttpServletResponse resp) throws ServletException, IOException
    {
        // A redirect rather than a forward, so the browser requests main.html itself and its
        // address bar changes; the relative path is resolved against the current request URL.
        return new ModelAndView(new RedirectView("main.html"));
    }
}
