/*
 * Builds HTML fragments for a hardware search page, picked by the request's action parameter: a
 * criteria editor, a count of tracked machines, or a sorted host table. The client sends its
 * criteria as a state string of newline-separated key:value lines. decodeState turns that string
 * into a list of [key] or [key, value] lists, which both the editor and the table use. For the
 * table, hardware entries from the hardware manager are folded into one map per host, ordered by
 * HardwareSorter, and written as one row for each host that holds every criterion key.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.Hardware;
import com.bravefen.service.HardwareManager;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class HardwareContentController implements Controller {
    private static Log log = LogFactory.getLog(HardwareContentController.class);
    private ApplicationContainer ac;
    /**
     * Source of hardware entries and server names; it must be set before a table or host-count
     * request is handled.
     */
    private HardwareManager hardwareMgr;
	
    /**
     * @return the ApplicationContainer instance 
     */
    public ApplicationContainer getApplicationContainer() {
        return ac;
    }

    /**
     * @param ac The ApplicationContainer object 
     */
    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }
	
	/**
     * @return the hardwareMgr
     */
    public HardwareManager getHardwareManager() {
        return hardwareMgr;
    }

    /**
     * @param hardwareMgr the hardwareMgr to set
     */
    public void setHardwareManager(HardwareManager hardwareMgr) {
        this.hardwareMgr = hardwareMgr;
    }

    /**
     * Returns the host table as HTML for the decoded criteria, sorted on column sortByCol and
     * ascending when asc is true. Returns an empty string when the state is missing or decodes to
     * null.
     */
    private String getHardwareTable(String state, String sortByCol, boolean asc) {
        String htmlcode = new String();
        LinkedList hardwareCriteria = decodeState(state);
        
        if (hardwareCriteria == null) {
            return "";
        }
        
        // Calculate width of table
        int width = 100 + (hardwareCriteria.size() * 150);

        // Table Header row
        htmlcode = htmlcode + "<table width=\"" + width + "\" cellpadding=\"3\" cellspacing=\"0\" border=\"0\" style=\"border-color:#808080; border-style: dotted; border-width: 1px;\">\n";
        htmlcode = htmlcode + "<tr bgcolor=\"#EBEBEB\">\n";
        // The Name column is 100 pixels wide and each criterion column 150, matching the table
        // width computed above: two criteria give 100 + 2 * 150 = 400.
        htmlcode = htmlcode + "<td width=\"100\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\"><a href=\"#\" onClick=\"setHardwareTableSortBy('Name');\"><b>Name</b></a></font></td>\n";
        
        for (ListIterator lit=hardwareCriteria.listIterator(); lit.hasNext();) {
            LinkedList criteria =  (LinkedList)lit.next();
            // The key is JavaScript-escaped for the quoted string literal and then HTML-escaped
            // because it sits inside an attribute. The browser undoes the HTML escaping first, so
            // the two escapes must be applied in this order.
            htmlcode = htmlcode + "<td width=\"150\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\"><a href=\"#\" onClick=\"setHardwareTableSortBy('" + HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(String.valueOf(criteria.getFirst()))) + "');\"><b>" + escapeHtml(criteria.getFirst()) + "</b></a></font></td>\n"; 
        }
        
        htmlcode += "</tr>\n";
        
        // Each Hardware is one key/value pair of one host. The loop below groups them by parent
        // name into maps holding Name plus every key, and a repeated key for the same host keeps
        // the last value seen.
        List hardwareListing = hardwareMgr.getHardwareByCriteria(hardwareCriteria);
        List hardwareRows = new LinkedList();
        
        //Build our data structure for sorting
        for (Iterator hardwareIter = hardwareListing.iterator(); hardwareIter.hasNext(); ) {
            Hardware hardware = (Hardware)hardwareIter.next();
            boolean serverFound = false;
            Map hardwareRow = null;

            // See if we've already added this host 
            for (Iterator findServerIter = hardwareRows.iterator(); findServerIter.hasNext(); ) {
                Map row = (Map)findServerIter.next();
                // Searches the rows built so far, so a host's entries land in one map even when
                // they are not adjacent in the listing.
                if (((String)row.get("Name")).equals(hardware.getParent().getName())) {
                    hardwareRow = row;
                    serverFound = true;
                    break;
                }
            }

            if (!serverFound) {
                hardwareRow = new HashMap();
                hardwareRow.put("Name", hardware.getParent().getName());
                hardwareRows.add(hardwareRow);
            }
            
            //Add current key, value to row
            hardwareRow.put(hardware.getKey(), hardware.getValue());
        } //Done with the hardwareList processing
        
        // Lets sort our host/hardware list
        HardwareSorter theSorter = new HardwareSorter(sortByCol, asc);
        
        // A TreeSet keeps only one of any rows the comparator calls equal. HardwareSorter breaks
        // ties on Name so that rows of different hosts stay apart.
        SortedSet results = new TreeSet(theSorter);
        results.addAll(hardwareRows);
        
        // Iterate through list of the hardwares and add hardware items one row at a time
        boolean rowsAdded = false;
        
        // Rows come out in sorter order, and i counts every row of the set, including rows skipped
        // below.
        for (int i=0; i<results.size(); i++) {
            Map currentHardwareRow = (Map)results.toArray()[i];
            boolean skipRow = false;
            
            // Check if criteria is describe within hardwareRow data
            // Only display machine if it has all the criteria key/value pairs
            for (ListIterator it = hardwareCriteria.listIterator(); it.hasNext(); ) {
                // A missing key means the host lacks that criterion, and the row is skipped.
                if (currentHardwareRow.get(((LinkedList)it.next()).getFirst()) == null) {
                    skipRow = true;
                    break;
                }
            }
            
            // Skip this one and continue with next
            if (skipRow) {
                continue;
            }
            
            // Even positions get white and odd positions light grey. Because i includes skipped
            // rows, the alternation follows position in the sorted set.
            if ((i % 2) == 0) {
                htmlcode = htmlcode + "<tr bgcolor=\"#FFFFFF\">\n";
            } else {
                htmlcode = htmlcode + "<tr bgcolor=\"#F0F0F0\">\n";
            }
                    
            htmlcode += "<td width=\"100\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">";
            // The host name links to host.html, with the name passed as the value parameter.
            htmlcode += "<a href=\"host.html?value=" + escapeHtml(currentHardwareRow.get("Name")) + "\">";
            htmlcode += escapeHtml(currentHardwareRow.get("Name")) + "</a></font></td>\n";

            for (ListIterator lit=hardwareCriteria.listIterator(); lit.hasNext();) {
                LinkedList criteria =  (LinkedList)lit.next();
                // Every criterion key is present here, since rows lacking one were skipped above.
                htmlcode = htmlcode + "<td width=\"150\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\">" + escapeHtml(currentHardwareRow.get(criteria.getFirst())) + "</font></td>\n"; 
            }

            htmlcode += "</tr>\n";
            rowsAdded = true;
        }
        
        // rowsAdded stays false when the set is empty or every row was skipped. The message cell
        // spans the Name column plus one per criterion, so three criteria give colspan 4.
        if (!rowsAdded) {
            //Display table row saying 'No results found'
            htmlcode = htmlcode + "<tr bgcolor=\"#FFFFFF\">\n";
            htmlcode = htmlcode + "<td width=\"100\" colspan=\"" + (hardwareCriteria.size() + 1) + "\"><font size=\"2\" face=\"Arial, Helvetica, sans-serif\"><center><i>No results found</i></center></font></td>\n";
            htmlcode = htmlcode + "</tr>\n";
        }
        
        // Table End
        htmlcode = htmlcode + "</table>\n";
        
        return htmlcode;
    }
	
	/**
	 * Returns HTML code for the criteria list.
	 * 
	 * @return HTML code of criteria list
	 */
	private String getHardwareCriteria(String state, String newPanelIdStr) {
		// -1 means no panel is hidden. The hidden panel is the one whose 1-based index i equals
		// newPanelId + 1, and i starts at 1.
		int newPanelId = -1;
		LinkedList hardwareCriteria = decodeState(state);
		
		// A null decode, from a missing state or from an undefined or null key, shows a notice
		// instead of editor panels.
		if (hardwareCriteria == null) {
			String htmlcode = new String();
			htmlcode += "<div id=\"criteriaPanel\" class=\"criteriaPanel\" style=\"padding:2px;\">\n";
			htmlcode = htmlcode + "<font size=\"2\" face=\"Arial, Helvetica, sans-serif\" color=\"red\"><center>";
			htmlcode = htmlcode + "RSP Web has not collected any hardware information from rspd agents yet.";
			htmlcode = htmlcode + "</center></font>\n";
			htmlcode = htmlcode + "</div>\n";
			return htmlcode;
		}
		
        //Check to see if newPanelIdStr contains a valid number
        if (newPanelIdStr != null) {
            try {
                // A non-numeric value leaves newPanelId at -1.
                newPanelId = Integer.parseInt(newPanelIdStr);
            } catch (NumberFormatException e) {}
        }

        String html = new String();
        int i=1;

        for (ListIterator lit=hardwareCriteria.listIterator(); lit.hasNext(); i++) {
            LinkedList criteria =  (LinkedList)lit.next();
            
            // For example, newPanelId 2 writes panel 3 with display:none, and the other panels
            // stay visible.
            if ((newPanelId+1) == i) {
                html = html + "<div id=\"criteriaPanel" + i + "\" class=\"criteriaPanel\" name=\"criteriaPanel" + i + "\" style=\"display:none;padding:2px;\">\n";
            } else {
                html = html + "<div id=\"criteriaPanel" + i + "\" class=\"criteriaPanel\" name=\"criteriaPanel" + i + "\"  style=\"padding:2px;\">\n";
            }

            html = html + "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n";
            html = html + "<tr valign=\"middle\">\n";
            html = html + "<td width=\"41\">\n";
            html = html + "<font size=\"2\" face=\"Arial, Helvetica, sans-serif\">";
			
            // The first panel reads "Show" and later panels read "and", so the panels read as one
            // conjunctive sentence.
            if (i == 1) {
                html = html + "Show";
            } else {
                html = html + "and";
            }
			
            html = html + "</font>\n";
            html = html + "</td>\n";
            html = html + "<td>\n";
            // The key select is written with no options. Each control carries the panel index i,
            // so the JavaScript handlers receive the panel number.
            html = html + "<select name=\"key\" id=\"keyList" + i + "\" style=\"font-size:11;width:139px;\"  onChange=\"switchCriteriaKey(" + i + ", this);\">\n";
            html = html + "</select>&nbsp;<font size=\"2\" face=\"Arial, Helvetica, sans-serif\">that contain</font>&nbsp;&nbsp;";
            
            String valueText = "(anything)";
            String fontColor  = "#808080";
            
            // A criterion without a value shows the grey placeholder (anything); a criterion with
            // a value shows that value in black.
            if (criteria.size() > 1) {
            	valueText = (String)criteria.get(1);
                fontColor = "#000000";
            }
            
            html = html + "<input type=\"text\" name=\"value\" value=\"" + escapeHtml(valueText) + "\" id=\"criteriaValue" + i + "\" style=\"color:" + fontColor + ";font-size:11;padding-left:2px;padding-right:2px;\" onClick=\"checkOnClickValueInputBox(this);\" onBlur=\"checkOutClickValueInputBox(this, " + i + ");\" onKeyUp=\"criteriaValueOnChange(this, " + i + ");\">\n";
            html = html + "</td>\n";
            html = html + "<td align=\"right\">\n";
            html = html + "<a href=\"#\" onMouseover=\"swapCriteriaImg('delete', 'hover', " + i + ")\" onMouseout=\"swapCriteriaImg('delete', 'off', " + i + ")\" onMousedown=\"deleteCriteria(" + i + ");\"><img src=\"images/delete_uns.gif\" name=\"delete" + i + "\" border=\"0\"></a>&nbsp;";
            html = html + "<a href=\"#\" onMouseover=\"swapCriteriaImg('add', 'hover', " + i + ")\" onMouseout=\"swapCriteriaImg('add', 'off', " + i + ")\" onMousedown=\"addCriteria(" + i + ");\"><img src=\"images/add_uns.gif\" name=\"add" + i + "\" border=\"0\"></a>&nbsp;\n";
            html = html + "</td>\n";
            html = html + "</tr>\n";
            html = html + "</table>\n";
            html = html + "</div>\n";
        }
        
        return html;
	}
    
    /**
     * Returns a small font block counting the servers the hardware manager reports. It uses the
     * singular "machine" for exactly one server and shows "0 machines" when the list is null.
     */
    private String getTrackedHosts() {
        String htmlcode = new String();
        List listNames = hardwareMgr.getServerNames();
        
        htmlcode += "<font size=\"1\" face=\"Arial, Helvetica, sans-serif\">";
        
        if (listNames != null) {
            if (listNames.size() == 1 ) {
                htmlcode += "Tracking " + listNames.size() + " machine";
            } else {
                htmlcode += "Tracking " + listNames.size() + " machines";
            }
        } else {
            htmlcode += "Tracking 0 machines";
        }
        
        htmlcode += "</font>";
        
        return htmlcode;
    }
    
    /**
     * String.valueOf maps null to the text null, so a missing value renders as "null" rather than
     * failing.
     */
    private static String escapeHtml(Object value) {
        return HtmlUtils.htmlEscape(String.valueOf(value));
    }
    
    /**
     * Parses the state string with one criterion per line. key:value gives [key, value], while a
     * line without a colon or with the value null gives [key]. Returns null when state is null or
     * when any line's key is undefined or null, and callers treat that as no criteria.
     */
    private LinkedList decodeState(String state) {
        LinkedList decodedState = null;
        
        if (state == null) {
            return null;
        }
        
        //Decode state received as a parameter
        decodedState = new LinkedList();
        
        // For example, CPU:x86 and RAM:null on two lines give [[CPU, x86], [RAM]].
        String[] splittedState = state.split("\n");
        
        for (int i=0; i<splittedState.length; i++) {
            // The key ends at the first colon; the value is the rest of the line, colons included.
            String[] splittedCriteria = splittedState[i].split(":", 2);
            
            // One such line discards the whole state, not just that criterion.
            if (splittedCriteria[0].equals("undefined") ||
                    splittedCriteria[0].equals("null")) {
                return null;
            }
            
            LinkedList criteriaList = new LinkedList();
            
            criteriaList.add(splittedCriteria[0]);
            
            if (splittedCriteria.length > 1 && !splittedCriteria[1].equals("null")) {
                criteriaList.add(splittedCriteria[1]);
            }
            
            decodedState.add(criteriaList);
        }
        
        return decodedState;
    }
	
	/**
	 * Action getCriteria returns the criteria editor and getHardwareHosts returns the machine
	 * count. Any other value, including none, returns the table. Each result uses the view
	 * hardwareContent under a different model key.
	 */
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");
        String state = request.getParameter("state");
        String newPanelId = request.getParameter("newPanelId");
        String sortByCol = request.getParameter("sortByCol");
        String asc = request.getParameter("asc");
        boolean ascToBollean = false;
        
        // Only the exact value 1 sorts ascending; any other value, or no parameter, sorts
        // descending.
        if (asc != null && asc.equals("1")) {
            ascToBollean = true;
        }
        
        if (action != null && action.equals("getCriteria")) {
    		return new ModelAndView("hardwareContent", "hardwareCriteria", getHardwareCriteria(state, newPanelId));
    	} else if (action != null && action.equals("getHardwareHosts")) {
            return new ModelAndView("hardwareContent", "hardwareHosts", getTrackedHosts());
        } else {
            return new ModelAndView("hardwareContent", "hardwareTable", getHardwareTable(state, sortByCol, ascToBollean));
    	}
	}
    
    /**
     * Orders host row maps by the string stored under sortByCol. Ties, and rows where both values
     * are absent, are broken by Name, so the TreeSet in getHardwareTable keeps distinct hosts
     * apart.
     */
    private class HardwareSorter implements Comparator {
        
        private String sortByCol;
        private boolean asc;
        
        public HardwareSorter(String sortByCol, boolean asc) {
            this.sortByCol = sortByCol;
            this.asc = asc;
        }
        
        public int compare(Object row1, Object row2) {
            Map hardwareRow1 = (Map)row1;
            Map hardwareRow2 = (Map)row2;
            
            String valueOfKey1 = (String)hardwareRow1.get(sortByCol);
            String valueOfKey2 = (String)hardwareRow2.get(sortByCol);
            
            // A row lacking the column comes after every row that has it, and two such rows are
            // compared by Name, so that the order stays consistent for the sorted set.
            if (valueOfKey1 == null || valueOfKey2 == null) {
                // Exactly one side is null here. That row goes last whether asc is true or false,
                // because this return bypasses the negation below.
                if (valueOfKey1 != valueOfKey2) {
                    return (valueOfKey1 == null) ? 1 : -1;
                }
                return compareNames(hardwareRow1, hardwareRow2);
            }
            
            // Uses plain String comparison, so numbers compare as text: 10 sorts before 9.
            int value = valueOfKey1.compareTo(valueOfKey2);
            
            // Rows with equal sort values must stay distinct in the sorted set
            if (value == 0) {
                return compareNames(hardwareRow1, hardwareRow2);
            }
            
            // When asc is false, the string comparison result is negated.
            if (!asc) {
                return (value * -1);
            } else {
                return value;
            }
        }
        
        private int compareNames(Map hardwareRow1, Map hardwareRow2) {
            String name1 = (String)hardwareRow1.get("Name");
            String name2 = (String)hardwareRow2.get("Name");
            
            // Returning 0 makes the TreeSet treat the two rows as one and keep only the first one
            // added.
            if (name1 == null || name2 == null) {
                return 0;
            }
            
            return name1.compareTo(name2);
        }
    }
}
