/*
 * Handles a settings form for adding, changing and deleting member accounts and for saving a
 * member's own refresh interval and ticket settings. For each request, formBackingObject picks the
 * member being edited, by id or else the logged-in user, and the framework binds the submitted
 * fields onto it. onSubmit then reloads the acting user, works out whether that user holds
 * CREATE_USERS, and runs the branch matching the submit button. Most branches persist through
 * memberMgr. Every path that reaches the end returns a model holding a fresh member list, the
 * acting user and, when a branch ran, a tab index and a message.
 */
package com.bravefen.web;

import com.bravefen.model.Authority;
import com.bravefen.model.Member;
import com.bravefen.service.MemberManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.acegisecurity.AuthenticationManager;
import net.sf.acegisecurity.context.SecurityContextHolder;
import net.sf.acegisecurity.context.SecurityContextImpl;
import net.sf.acegisecurity.providers.UsernamePasswordAuthenticationToken;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class ConfigFormController extends SimpleFormController {
    private static Log log = LogFactory.getLog(ConfigFormController.class);
    /**
     * Injected through setMemberManager; used to load, list, save and remove members.
     */
    private MemberManager memberMgr = null;
    /**
     * Used only to re-authenticate the acting user after they modify their own account.
     */
    private AuthenticationManager authenticationMgr = null;

    public ConfigFormController() {
    }
    public void setMemberManager(MemberManager memberMgr) {
        this.memberMgr = memberMgr;
    }
    public void setAuthenticationManager(AuthenticationManager authenticationMgr) {
        this.authenticationMgr = authenticationMgr;
    }

    public Map referenceData(HttpServletRequest request) {
        //called when the form is originally displayed to the user and when processing submitted forms
        Map map = new HashMap();
        // An empty Member is passed as the list criteria, and the result is exposed to the view as
        // userList.
        map.put("userList", memberMgr.list(new Member()));
        return map;
    }

    public ModelAndView onSubmit(
            HttpServletRequest request,
            HttpServletResponse response,
            Object command,
            BindException errors) throws Exception {
        log.debug("in onSubmit()");

        // The command is the object formBackingObject returned, with the request fields already
        // bound onto it.
        Member m = (Member)command;
        Member actorPrelim =
                (Member)SecurityContextHolder.getContext()
                .getAuthentication()
                .getPrincipal();
        // The principal is looked up again through memberMgr, and both the authority check below
        // and the returned model use that copy.
        Member actor = (Member)memberMgr.get(actorPrelim);
        boolean canManageAccounts = false;
        // CREATE_USERS controls adding, deleting and changing authorities; a member without it may
        // still save their own interval and ticket settings.
        for (int i = 0; i < actor.getAuthorities().length; i++) {
            if (actor.getAuthorities()[i].getAuthority().equals("CREATE_USERS")) {
                canManageAccounts = true;
                break;
            }
        }

        // Now, proceed, based on the button clicked.
        Map cmodel = new HashMap();

        // Only the first matching button branch runs. Add and delete also need canManageAccounts;
        // if either is clicked without it, the later branches are tried and usually none matches,
        // so only the list and actor are returned.
        if ((request.getParameter("submit.add") != null)
                && canManageAccounts) {

            //the initial password is the one given on the form, never the login
            if ((m.getLogin() == null) ||
                    m.getLogin().equals("") ||
                    (m.getPassword() == null) ||
                    m.getPassword().equals("")) {
                // Returns the success view without the model, so the view gets no userList or
                // member from this method.
                return new ModelAndView(getSuccessView());
            }

            Authority au = new Authority();
            au.setAuthority("ROLE_ADMIN");
            // Every account created here gets ROLE_ADMIN, whatever boxes were ticked.
            m.addGrantedAuthority(au);

            // A checkbox counts as ticked when its parameter is present, whatever its value. For
            // example, a form sending only canCreateTickets gives the new account ROLE_ADMIN and
            // CREATE_TICKETS.
            if (request.getParameter("canCreateUsers") != null) {
                au = new Authority();
                au.setAuthority("CREATE_USERS");
                m.addGrantedAuthority(au);
            }
            if (request.getParameter("canCreateTickets") != null) {
                au = new Authority();
                au.setAuthority("CREATE_TICKETS");
                m.addGrantedAuthority(au);
            }
            if (request.getParameter("canCreateTicketComments") != null) {
                au = new Authority();
                au.setAuthority("CREATE_TICKET_COMMENTS");
                m.addGrantedAuthority(au);
            }
            if (request.getParameter("canChangeTicketState") != null) {
                au = new Authority();
                au.setAuthority("CHANGE_TICKET_STATE");
                m.addGrantedAuthority(au);
            }
            if (request.getParameter("canReconfigure") != null) {
                au = new Authority();
                au.setAuthority("RECONFIGURE");
                m.addGrantedAuthority(au);
            }
            if (request.getParameter("canEditWhiteboard") != null) {
                au = new Authority();
                au.setAuthority("EDIT_WHITEBOARD");
                m.addGrantedAuthority(au);
            }

            memberMgr.save(m);

            // The tabshow value goes to the view unchanged: "2" for account actions, "0" for the
            // interval, "1" for ticket settings.
            cmodel.put("tabshow", "2");
            cmodel.put("returnMessage", "User account added.");
        }
        else if (request.getParameter("submit.modifyInterval") != null) {
            if ((request.getParameter("autoRefreshValue") == null) ||
                    request.getParameter("autoRefreshValue").equals("")) {
                // A missing or empty value quietly returns the bare success view, with no model.
                return new ModelAndView(getSuccessView());
            }

            int ival;
            try {
                // Any value parseInt accepts is stored as is; for example "15" becomes 15, while
                // "abc" is caught below and ends the request with the bare success view.
                ival = Integer.parseInt(request.getParameter("autoRefreshValue"));
            }
            catch (NumberFormatException nfe) {
                return new ModelAndView(getSuccessView());
            }
            // Only account managers, or the member changing their own record, may save the
            // interval; otherwise nothing is saved and no message is set.
            if (canManageAccounts || actor.getId().equals(m.getId())) {
                m.setAutoRefreshInterval(ival);
                memberMgr.save(m);
                if (actor.getId().equals(m.getId())) {
                    // When the actor edited their own record, the returned member is the
                    // just-saved copy rather than the one loaded at the start.
                    actor = m;
                }

                cmodel.put("tabshow", "0");
                cmodel.put("returnMessage", "New interval saved.");
            }
        }
        else if (request.getParameter("submit.modifyTicketSettings") != null) {
            if (canManageAccounts || actor.getId().equals(m.getId())) {
                // Saves whatever ticket-setting fields were bound onto the command; this branch
                // reads no request parameters of its own.
                memberMgr.save(m);
                if (actor.getId().equals(m.getId())) {
                    actor = m;
                }

                cmodel.put("tabshow", "1");
                cmodel.put("returnMessage", "Ticket settings saved.");
            }
        }
        else if (request.getParameter("submit.modify") != null) {
            // Authority edits need CREATE_USERS. A member editing their own account without it
            // still reaches the save below, but their authorities stay as loaded.
            if (canManageAccounts) {
                // Each of the six blocks below syncs one authority with its checkbox. An unticked
                // box with the authority present removes it, and a ticked box with it absent adds
                // it; otherwise nothing changes. For example, a member holding CREATE_TICKETS
                // whose form omits canCreateTickets loses it. ROLE_ADMIN is never touched here.
                boolean foundRole = false;
                for (int i = 0; i < m.getAuthorities().length; i++) {
                    if (m.getAuthorities()[i].getAuthority().equals("CREATE_USERS")) {
                        foundRole = true;
                        break;
                    }
                }
                if ((request.getParameter("canCreateUsers") == null) &&
                    foundRole) {
                    for (int i = 0; i < m.getAuthorities().length; i++) {
                        if (m.getAuthorities()[i].getAuthority().equals("CREATE_USERS")) {
                            // The array is only read to find the matching entry, which is then
                            // removed from the granted collection; the loop stops right away, so
                            // at most one entry is removed.
                            m.getGrantedAuthorities().remove(m.getAuthorities()[i]);
                            break;
                        }
                    }
                }
                else if ((request.getParameter("canCreateUsers") != null) &&
                    !foundRole) {
                    Authority au = new Authority();
                    au.setAuthority("CREATE_USERS");
                    m.addGrantedAuthority(au);
                }

                foundRole = false;
                for (int i = 0; i < m.getAuthorities().length; i++) {
                    if (m.getAuthorities()[i].getAuthority().equals("CREATE_TICKETS")) {
                        foundRole = true;
                        break;
                    }
                }
                if ((request.getParameter("canCreateTickets") == null) &&
                    foundRole) {
                    for (int i = 0; i < m.getAuthorities().length; i++) {
                        if (m.getAuthorities()[i].getAuthority().equals("CREATE_TICKETS")) {
                            m.getGrantedAuthorities().remove(m.getAuthorities()[i]);
                            break;
                        }
                    }
                }
                else if ((request.getParameter("canCreateTickets") != null) &&
                    !foundRole) {
                    Authority au = new Authority();
                    au.setAuthority("CREATE_TICKETS");
                    m.addGrantedAuthority(au);
                }

                foundRole = false;
                for (int i = 0; i < m.getAuthorities().length; i++) {
                    if (m.getAuthorities()[i].getAuthority().equals("CREATE_TICKET_COMMENTS")) {
                        foundRole = true;
                        break;
                    }
                }
                if ((request.getParameter("canCreateTicketComments") == null) &&
                    foundRole) {
                    for (int i = 0; i < m.getAuthorities().length; i++) {
                        if (m.getAuthorities()[i].getAuthority().equals("CREATE_TICKET_COMMENTS")) {
                            m.getGrantedAuthorities().remove(m.getAuthorities()[i]);
                            break;
                        }
                    }
                }
                else if ((request.getParameter("canCreateTicketComments") != null) &&
                    !foundRole) {
                    Authority au = new Authority();
                    au.setAuthority("CREATE_TICKET_COMMENTS");
                    m.addGrantedAuthority(au);
                }

                foundRole = false;
                for (int i = 0; i < m.getAuthorities().length; i++) {
                    if (m.getAuthorities()[i].getAuthority().equals("CHANGE_TICKET_STATE")) {
                        foundRole = true;
                        break;
                    }
                }
                if ((request.getParameter("canChangeTicketState") == null) &&
                    foundRole) {
                    for (int i = 0; i < m.getAuthorities().length; i++) {
                        if (m.getAuthorities()[i].getAuthority().equals("CHANGE_TICKET_STATE")) {
                            m.getGrantedAuthorities().remove(m.getAuthorities()[i]);
                            break;
                        }
                    }
                }
                else if ((request.getParameter("canChangeTicketState") != null) &&
                    !foundRole) {
                    Authority au = new Authority();
                    au.setAuthority("CHANGE_TICKET_STATE");
                    m.addGrantedAuthority(au);
                }

                foundRole = false;
                for (int i = 0; i < m.getAuthorities().length; i++) {
                    if (m.getAuthorities()[i].getAuthority().equals("RECONFIGURE")) {
                        foundRole = true;
                        break;
                    }
                }
                if ((request.getParameter("canReconfigure") == null) &&
                    foundRole) {
                    for (int i = 0; i < m.getAuthorities().length; i++) {
                        if (m.getAuthorities()[i].getAuthority().equals("RECONFIGURE")) {
                            m.getGrantedAuthorities().remove(m.getAuthorities()[i]);
                            break;
                        }
                    }
                }
                else if ((request.getParameter("canReconfigure") != null) &&
                    !foundRole) {
                    Authority au = new Authority();
                    au.setAuthority("RECONFIGURE");
                    m.addGrantedAuthority(au);
                }

                foundRole = false;
                for (int i = 0; i < m.getAuthorities().length; i++) {
                    if (m.getAuthorities()[i].getAuthority().equals("EDIT_WHITEBOARD")) {
                        foundRole = true;
                        break;
                    }
                }
                if ((request.getParameter("canEditWhiteboard") == null) &&
                    foundRole) {
                    for (int i = 0; i < m.getAuthorities().length; i++) {
                        if (m.getAuthorities()[i].getAuthority().equals("EDIT_WHITEBOARD")) {
                            m.getGrantedAuthorities().remove(m.getAuthorities()[i]);
                            break;
                        }
                    }
                }
                else if ((request.getParameter("canEditWhiteboard") != null) &&
                    !foundRole) {
                    Authority au = new Authority();
                    au.setAuthority("EDIT_WHITEBOARD");
                    m.addGrantedAuthority(au);
                }
            }

            // The save needs manager rights or self-editing; anyone else's changes are dropped,
            // and no message is set.
            if (canManageAccounts || m.getId().equals(actor.getId())) {
                memberMgr.save(m);
                if (m.getId().equals(actor.getId())) {
                    // After saving their own account, the acting user's security context is
                    // replaced with a freshly authenticated token built from the saved member and
                    // its password. Later principal lookups then carry the updated authorities. If
                    // authenticate throws, the exception leaves onSubmit.
                    SecurityContextImpl secContext = new SecurityContextImpl();
                    UsernamePasswordAuthenticationToken token =
                            new UsernamePasswordAuthenticationToken(m,m.getPassword());
                    secContext.setAuthentication(authenticationMgr.authenticate(token));
                    SecurityContextHolder.setContext(secContext);
                    actor = m;
                }

                cmodel.put("tabshow", "2");
                cmodel.put("returnMessage", "User account modified.");
            }
        }
        else if ((request.getParameter("submit.delete") != null)
            && canManageAccounts) {
            // Delete acts on whatever member formBackingObject loaded for the submitted id.
            memberMgr.remove(m);

            cmodel.put("tabshow", "2");
            cmodel.put("returnMessage", "User account deleted.");
        }

        //need to make sure we get the new list of all users with each submit/update
        cmodel.put("userList", memberMgr.list(new Member()));
        // Holds the acting user, or the just-saved member when the actor edited themselves.
        cmodel.put("member", actor);

        return new ModelAndView(getSuccessView(), cmodel);
    }

    protected Object formBackingObject(HttpServletRequest request)
        throws ServletException {
        //Either the id of null ("") or an id not null; an id of "0" means a new member.
        String focusId = request.getParameter("id");
        Member retVal;

        if ((focusId != null) && !focusId.equals("")) {
            retVal = new Member();
            if (focusId.equals("0")) {
                return retVal;
            }
            retVal.setId(new Long(Long.parseLong(focusId)));
            // Whatever memberMgr.get returns, including null for an unknown id, becomes the
            // command object.
            return memberMgr.get(retVal);
        }
        else {
            Member targPrelim =
                (Member)SecurityContextHolder.getContext()
                    .getAuthentication()
                    .getPrincipal();
            return memberMgr.get(targPrelim);
        }
    }
}
