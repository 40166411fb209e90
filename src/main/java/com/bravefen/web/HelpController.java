/*
 * Serves the help page: every request resolves to the view named help with an empty model, and no
 * request data is read.
 */
package com.bravefen.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class HelpController implements Controller {
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException {
		return new ModelAndView("help");
	}

}
