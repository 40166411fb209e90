package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.application.util.ReportInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Polled for the progress of a report thread registered in the container's graph thread map under
 * its id.
 */
public class GraphStatusController implements Controller {
    private static Log log = LogFactory.getLog(GraphStatusController.class);
    private ApplicationContainer ac;

    public GraphStatusController() {
    }
    public ApplicationContainer getApplicationContainer() {
        return ac;
    }
    public void setApplicationContainer(ApplicationContainer ac) {
        this.ac = ac;
    }

    public ModelAndView handleRequest(
            HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        log.debug("Got request");
        Map model = new HashMap();

        //id of the report thread whose status is being checked
        String threadString = request.getParameter("id");

        // Without an id, or with one not in the map, the model is empty and no threadStatus is
        // set.
        if (threadString != null) {
            //find the thread in the Map
            ReportInfo report =
                (ReportInfo)ac.getGraphThreadMap().get(threadString);
            if (report != null) {
                if ((report.getErrorString() == null) &&
                        (report.getImageFileName() == null)) {
                    //this thread doesn't yet have any status, keep waiting...
                    model.put("threadStatus", "continuing");
                }
                else {
                    //time to finish up, we've either completed or errored out
                    //populate the report and then drop this thread from our map
                    if (report.getErrorString() != null) {
                        // An error string wins over an image file name when both are set.
                        model.put("threadStatus", "error");
                        model.put("errorString", report.getErrorString());
                    }
                    else {
                        model.put("threadStatus", "finish");
                        model.put("reportChartImage", report.getImageFileName());
                    }
                    // Removal means only the first poll after completion sees the result; later
                    // polls with the same id get an empty model.
                    ac.getGraphThreadMap().remove(threadString);
                }
            }
        }

        return new ModelAndView("graphStatus", model);
    }
}
