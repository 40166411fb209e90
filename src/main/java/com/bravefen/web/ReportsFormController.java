/*
 * Drives a three-page report wizard whose single ReportInfo command object carries its state from
 * page to page. When page 0 is left and its data-source settings pass validation, postProcessPage
 * loads the hosts and modules from one of three sources chosen by the command's type: the recent
 * history manager, a remote historyListener, or a MySQL database. When page 1 is left, it loads
 * the keys for the chosen host and module from the same source. referenceData hands those lists to
 * the next page's view. processFinish then sets the begin and end times, starts a ReportThread and
 * shows the reportsOut view with the id the application container assigns.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.ReportInfo;
import com.bravefen.application.util.ReportInfoValidator;
import com.bravefen.application.util.ReportThread;
import com.bravefen.rsplib.RspParseException;
import com.bravefen.rsplib.RspParser;
import com.bravefen.service.RecentHistoryManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractWizardFormController;

public class ReportsFormController extends AbstractWizardFormController {

    private static Log log = LogFactory.getLog(ReportsFormController.class);
    
    /**
     * Handed to each ReportThread started in processFinish and asked for the id of the new report,
     * so it must be injected before any wizard reaches its finish step.
     */
    private ApplicationContainer ac;
    /**
     * Source of hosts, modules and keys when the report type is 0; it must be set before such a
     * request reaches postProcessPage.
     */
    private RecentHistoryManager recentHistoryManager;
    
    /**
     * @return Application container.
     */
    public ApplicationContainer getApplicationContainer() {
        return ac;
    }
    
    /**
     * Set the application container object which holds necessary data.
     * 
     * @param ac Application container object.
     */
    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }
    
    /**
     * @return Recent history manager.
     */
    public RecentHistoryManager getRecentHistoryManager() {
        return recentHistoryManager;
    }
    
    /**
     * Set the recent history manager that will be queried against for recent
     * history data.
     * 
     * @param recentHistoryManager Recent history manager to be queried against.
     */
    public void setRecentHistoryManager(
            RecentHistoryManager recentHistoryManager) {
        this.recentHistoryManager = recentHistoryManager;
    }
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractWizardFormController#referenceData(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.Errors, int)
     */
    public Map referenceData(HttpServletRequest req, Object cmd, Errors error,
            int page) {
        // Only pages 1 and 2 get extra data; page 0 and any other page number receive an empty
        // map.
        Map reference = new HashMap();
        ReportInfo reportInfo = (ReportInfo)cmd;
        
        if(page == 1) {
            // Both lists were stored on the command by postProcessPage when page 0 was left,
            // already sorted ignoring case.
            reference.put("hosts", reportInfo.getHosts());
            reference.put("modules", reportInfo.getModules());
        } else if(page == 2) {
            reference.put("keys", reportInfo.getKeys());
            // Listed in calendar order, so index 0 is Jan, matching the zero-based Calendar.MONTH
            // field that processFinish sets.
            reference.put("months", Arrays.asList(new String[]{"Jan", "Feb",
                    "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
                    "Nov", "Dec"}));
        }
        
        return reference;
    }
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractWizardFormController#validatePage(java.lang.Object, org.springframework.validation.Errors, int)
     */
    public void validatePage(Object cmd, Errors errors, int page) {
        ReportInfo reportInfo = (ReportInfo)cmd;
        // The configured validator must be a ReportInfoValidator or this cast throws
        // ClassCastException; only page 0 is checked, so pages 1 and 2 pass through without
        // validation here.
        ReportInfoValidator validator = (ReportInfoValidator)getValidator();
        
        if(page == 0) {
            validator.validateDataRetrieval(reportInfo, errors);    
        }
    }
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractWizardFormController#postProcessPage(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.Errors, int)
     */
    public void postProcessPage(HttpServletRequest req, Object cmd,
            Errors errors, int page) throws Exception {
        ReportInfo reportInfo = (ReportInfo)cmd;
        
        // When binding or validation has already failed, no lookup is made, so the command keeps
        // whatever lists an earlier pass stored.
        if(errors.hasErrors()) {
            return;
        }
        
        if(page == 0) {
            List hostsList = null;
            List modulesList = null;
            
            // Type 0 reads recent history, 1 asks a historyListener at the given address and port,
            // and 2 reads a MySQL database; any other type leaves both lists null, and null is
            // what gets stored on the command below.
            if(reportInfo.getType() == 0) {
                hostsList = recentHistoryManager.getHosts();
                modulesList = recentHistoryManager.getModules();
            } else if(reportInfo.getType() == 1) {
                Vector hosts = new Vector();
                Vector modules = new Vector();
                
                try {
                    RspParser rsp = new RspParser();
                    // The remote info must be parsed before getHostsAndModules can fill the two
                    // vectors.
                    rsp.parseInfoRemote(reportInfo.getHlAddress(),
                            reportInfo.getHlPort(), 10);
                    rsp.getHostsAndModules(hosts, modules);
                } catch(RspParseException rspe) {
                    // A failed connection or parse is logged and turned into a global form error,
                    // so the wizard shows this page again with the message and the command's lists
                    // stay as they were.
                    log.error("Error while connecting to historyListener (" +
                            reportInfo.getHlAddress() + ":" +
                            reportInfo.getHlPort() + "): " + rspe.getMessage());
                    errors.reject("historyListener.connect",
                            "Error while connecting to historyListener (" +
                            reportInfo.getHlAddress() + ":" +
                            reportInfo.getHlPort() + "): " + rspe.getMessage());
                    return;
                }
                
                // Vector.toArray gives an Object[], so these are fixed-size list views that are
                // copied and sorted below.
                hostsList = Arrays.asList(hosts.toArray());
                modulesList = Arrays.asList(modules.toArray());
            } else if(reportInfo.getType() == 2) {
                Vector hosts = new Vector();
                Vector modules = new Vector();
                
                try {
                    RspParser rsp = new RspParser();
                    rsp.parseInfoMySQL(reportInfo.getMysqlAddress(),
                            reportInfo.getMysqlPort(), reportInfo.getMysqlUser(),
                            reportInfo.getMysqlPassword(),
                            reportInfo.getMysqlDatabase(), 10);
                    rsp.getHostsAndModules(hosts, modules);
                } catch(RspParseException rspe) {
                    log.error("Error while connecting to MySQL (" +
                            reportInfo.getMysqlAddress() + ":" +
                            reportInfo.getMysqlPort() + "): " + rspe.getMessage());
                    errors.reject("mysql.connect",
                            "Error while connecting to MySQL (" +
                            reportInfo.getMysqlAddress() + ":" +
                            reportInfo.getMysqlPort() + "): " + rspe.getMessage());
                    return;
                }
                
                hostsList = Arrays.asList(hosts.toArray());
                modulesList = Arrays.asList(modules.toArray());
            }
            
            // Both lists are copied into String arrays and sorted ignoring case, so "alpha",
            // "Beta", "gamma" keep that order, where a plain sort would put "Beta" first.
            if(hostsList != null && modulesList != null) {
                // toArray(new String[0]) needs every element to be a String, and the comparator
                // calls toLowerCase on each element, so a null host makes the sort throw.
                String[] hosts = (String[])hostsList.toArray(new String[0]);
                Arrays.sort(hosts, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String s1 = (String)o1;
                        String s2 = (String)o2;

                        return s1.toLowerCase().compareTo(s2.toLowerCase());
                    }
                });
                hostsList = Arrays.asList(hosts);
                
                String[] modules = (String[])modulesList.toArray(new String[0]);
                Arrays.sort(modules, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String s1 = (String)o1;
                        String s2 = (String)o2;

                        return s1.toLowerCase().compareTo(s2.toLowerCase());
                    }
                });
                modulesList = Arrays.asList(modules);
            }
            
            // Stored on the command so that referenceData can offer them when page 1 is shown.
            reportInfo.setHosts(hostsList);
            reportInfo.setModules(modulesList);
        } else if(page == 1) {
            // Leaving page 1: the keys for the chosen host and module come from the same source as
            // on page 0 and are kept for page 2; unlike hosts and modules, they are not sorted.
            if(reportInfo.getType() == 0) {
                reportInfo.setKeys(recentHistoryManager.getKeys(
                        reportInfo.getHost(), reportInfo.getModule()));
            } else if(reportInfo.getType() == 1) {
                Vector keys = new Vector();
                
                try {
                    RspParser rsp = new RspParser();
                    // A fresh parser connects again; nothing from the page 0 lookup is reused.
                    rsp.parseInfoRemote(reportInfo.getHlAddress(),
                            reportInfo.getHlPort(), 10);
                    
                    rsp.getKeys(reportInfo.getHost(), reportInfo.getModule(),
                            keys);
                    
                } catch(RspParseException rspe) {
                    // Handled as on page 0: logged, rejected under historyListener.connect, and
                    // the keys from any earlier pass are left in place.
                    log.error("Error while connecting to historyListener (" +
                            reportInfo.getHlAddress() + ":" +
                            reportInfo.getHlPort() + "): " + rspe.getMessage());
                    errors.reject("historyListener.connect",
                            "Error while connecting to historyListener (" +
                            reportInfo.getHlAddress() + ":" +
                            reportInfo.getHlPort() + "): " + rspe.getMessage());
                    return;
                }
                
                reportInfo.setKeys(Arrays.asList(keys.toArray()));
            } else if(reportInfo.getType() == 2) {
                Vector keys = new Vector();
                
                try {
                    RspParser rsp = new RspParser();
                    rsp.parseInfoMySQL(reportInfo.getMysqlAddress(),
                            reportInfo.getMysqlPort(), reportInfo.getMysqlUser(),
                            reportInfo.getMysqlPassword(),
                            reportInfo.getMysqlDatabase(), 10);
                    
                    rsp.getKeys(reportInfo.getHost(), reportInfo.getModule(),
                            keys);
                    
                } catch(RspParseException rspe) {
                    // Rejected under the mysql.connect code; the message names only the address
                    // and port, not the user or password.
                    log.error("Error while connecting to MySQL (" +
                            reportInfo.getMysqlAddress() + ":" +
                            reportInfo.getMysqlPort() + "): " + rspe.getMessage());
                    errors.reject("mysql.connect",
                            "Error while connecting to MySQL (" +
                            reportInfo.getMysqlAddress() + ":" +
                            reportInfo.getMysqlPort() + "): " + rspe.getMessage());
                    return;
                }
                
                reportInfo.setKeys(Arrays.asList(keys.toArray()));
            }
        }
    }
    
    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractWizardFormController#processFinish(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
     */
    public ModelAndView processFinish(HttpServletRequest req,
            HttpServletResponse resp, Object cmd, BindException ex)
            throws Exception {
        
        // The cast relies on formBackingObject having created the command as a ReportInfo.
        ReportInfo reportInfo = (ReportInfo)cmd;
        
        /**
         * Set the begin and end times from the individual date/time request
         * parameters.
         */
        if(req.getParameter("timeStartHour") != null) {
            // Calendar.HOUR is the 12-hour field, paired with AM_PM (0 for AM, 1 for PM), so hour
            // 3 with AM_PM 1 gives 15:00. Only timeStartHour is tested for presence; every other
            // field goes straight to Integer.parseInt, so a missing or non-numeric one throws
            // NumberFormatException.
            reportInfo.getBeginTime().set(Calendar.HOUR,
                    Integer.parseInt(req.getParameter("timeStartHour")));
            reportInfo.getBeginTime().set(Calendar.MINUTE,
                    Integer.parseInt(req.getParameter("timeStartMinute")));
            reportInfo.getBeginTime().set(Calendar.AM_PM,
                    Integer.parseInt(req.getParameter("timeStartAMPM")));
            // Calendar.MONTH is zero-based: 0 is January and 11 is December.
            reportInfo.getBeginTime().set(Calendar.MONTH,
                    Integer.parseInt(req.getParameter("timeStartMonth")));
            reportInfo.getBeginTime().set(Calendar.DAY_OF_MONTH,
                    Integer.parseInt(req.getParameter("timeStartDate")));
            reportInfo.getBeginTime().set(Calendar.YEAR,
                    Integer.parseInt(req.getParameter("timeStartYear")));

            // The end time is built the same way from the timeEnd parameters.
            reportInfo.getEndTime().set(Calendar.HOUR,
                    Integer.parseInt(req.getParameter("timeEndHour")));
            reportInfo.getEndTime().set(Calendar.MINUTE,
                    Integer.parseInt(req.getParameter("timeEndMinute")));
            reportInfo.getEndTime().set(Calendar.AM_PM,
                    Integer.parseInt(req.getParameter("timeEndAMPM")));
            reportInfo.getEndTime().set(Calendar.MONTH,
                    Integer.parseInt(req.getParameter("timeEndMonth")));
            reportInfo.getEndTime().set(Calendar.DAY_OF_MONTH,
                    Integer.parseInt(req.getParameter("timeEndDate")));
            reportInfo.getEndTime().set(Calendar.YEAR,
                    Integer.parseInt(req.getParameter("timeEndYear")));
        }
        
        // The report runs on its own thread, so this request returns without waiting for it.
        ReportThread rt = new ReportThread();
        rt.setApplicationContainer(ac);
        rt.setReportInfo(reportInfo);
        rt.start();
        
        // The id the container assigns to this ReportInfo goes into the model as a string,
        // together with the command itself, for the reportsOut view.
        int id = ac.addGraphThreadId(reportInfo);
        
        Map map = new HashMap();
        map.put("id", Integer.toString(id));
        map.put("reportInfo", reportInfo);
        
        return new ModelAndView("reportsOut", map);
    }

    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractWizardFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
     */
    protected Object formBackingObject(HttpServletRequest req)
            throws ServletException {
        // A new, empty command for each wizard run; every later page fills this same object.
        return new ReportInfo();
    }
}
