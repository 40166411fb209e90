/*
 * Answers every request with the bare "logout" view, with no model.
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
 * Controls the logging out of a user.
 */
public class LogoutController implements Controller {

     private Log log = LogFactory.getLog(LogoutController.class);

     /**
      * Neither the request nor the response is read or written here.
      */
     public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
         return new ModelAndView("logout");
     }
}
