/*
 * Builds the login page model, telling the view whether the admin account still has the default
 * password.
 */
package com.bravefen.web;

import com.bravefen.model.Member;
import com.bravefen.service.MemberManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Controls the login of a user.
 */
public class LoginController implements Controller {

	/**
	 * Set through the setter; handleRequest dereferences it without a null check.
	 */
	private MemberManager memberMgr = null;
	
	public MemberManager getMemberManager() {
		return memberMgr;
	}

	public void setMemberManager(MemberManager memberMgr) {
		this.memberMgr = memberMgr;
	}

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Map<String, Object> model = new HashMap<String, Object>();

		//Flag whether the admin account still has its default password
		Member member = memberMgr.getByUsername("admin");
		// With no "admin" member the flag is "false"; an existing admin with a null stored
		// password would throw here.
		if (member!=null && member.getPassword().equals("rspweb"))
			model.put("defaultAdmin","true");
		else
			model.put("defaultAdmin","false");
		return new ModelAndView("login", model);
	}
}
