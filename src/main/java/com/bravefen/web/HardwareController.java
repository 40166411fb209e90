/*
 * Serves the hardware page by handing the view the column names reported by the hardware manager,
 * which must be injected first.
 */
package com.bravefen.web;

import com.bravefen.service.HardwareManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class HardwareController implements Controller {
    private HardwareManager hardwareMgr;
	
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

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Every request gets the same model and no parameter is read. The list goes under the key
        // columnNames for the hardware view.
        return new ModelAndView("hardware", "columnNames", hardwareMgr.getColumnNames());
    }
}
