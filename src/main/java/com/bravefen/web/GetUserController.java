/*
 * Shows a single member on the getUser view, looked up by the numeric id parameter. A missing,
 * empty or unknown id gives the same view without a member.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.Member;
import com.bravefen.service.MemberManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class GetUserController implements Controller {
    private static Log log = LogFactory.getLog(GetUserController.class);
    private ApplicationContainer ac;
    private MemberManager memberMgr = null;

    public GetUserController() {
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

    public ModelAndView handleRequest(
            HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        String memberId = request.getParameter("id");
        if ((memberId == null) || memberId.equals("")) {
            return new ModelAndView("getUser");
        }

        Member targMember = new Member();
        // Long.parseLong throws NumberFormatException for a value that is not a number, and it
        // leaves handleRequest unhandled.
        targMember.setId(new Long(Long.parseLong(memberId)));
        Member targMember2 = (Member)memberMgr.get(targMember);
        // An id with no stored member is handled the same way as no id at all.
        if (targMember2 == null) {
            return new ModelAndView("getUser");
        }
        else {
            return new ModelAndView("getUser", "member", targMember2);
        }
    }
}
