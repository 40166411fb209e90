package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.rsplib.RspModule;
import com.bravefen.rsplib.RspServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Controls viewing of module information for a server.
 */
public class ModuleController implements Controller {

	private static Log log = LogFactory.getLog(ModuleController.class);
	
	private ApplicationContainer ac;
	
	public ApplicationContainer getApplicationContainer() {
		return ac;
	}

	public void setApplicationContainer(ApplicationContainer ac) {
		this.ac=ac;
	}

	@SuppressWarnings(value={"unchecked"})
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.debug("in handleRequest");
		//Check for valid request
		if (request.getParameter("server")==null || request.getParameter("server").equals(""))
			return new ModelAndView("module");
		if (request.getParameter("module")==null || request.getParameter("module").equals(""))
			return new ModelAndView("module");
		int index;
		try {
			index=Integer.parseInt(request.getParameter("server"));
		}
		catch (NumberFormatException nfe) {
			return new ModelAndView("module");
		}
		String moduleName=request.getParameter("module");
		
		//Find requested server in RspServer treenode object
		DefaultMutableTreeNode rspServers=ac.getRSPServers();
		RspServer server=null;
		Enumeration en=rspServers.preorderEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode node=(DefaultMutableTreeNode)en.nextElement();
			if (node.getUserObject() instanceof RspServer) {
				RspServer thisServer=(RspServer)node.getUserObject();
				if (thisServer.getIndex()==index) {
					server=thisServer;
					break;
				}
			}
		}
		// A server without collected data is treated the same as an unknown server.
		if (server==null || server.getData()==null)
			return new ModelAndView("module");
		
		//If server not null get all data for specified module
		RspModule module=null;
		// The lock on the server guards the enumeration of its data against concurrent updates.
		synchronized (server) {
			Enumeration e=server.getData().elements();
			while (e.hasMoreElements()) {
				RspModule thisModule=(RspModule)e.nextElement();
				if (thisModule.getName().equals(moduleName)) {
					module=thisModule;
					break;
				}
			}
		}
		if (module==null)
			return new ModelAndView("module");
		
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("server", server);
		model.put("module", module);
		
		//Determine which keys we will show - default is first three in positional order - if preference, show indicated keys
		List<String> keys=ac.getRecentHistoryManager().getKeys(server.getName(), module.getName());
		//All keys that need to be made are stored in graphsToMake
		Map<String, String> graphsToMake=new HashMap<String, String>();
		//All keys that will be shown are stored in shownKeys
		Map<String, String> shownKeys=new HashMap<String, String>();
		int defaultCount=0;
		Iterator keyi=keys.iterator();
		while (keyi.hasNext()) {
			String key=(String)keyi.next();
			
			//First check preferences
			boolean keyFound=false;
			// If any "s" value is present, only the listed keys are shown. The three-key default
			// applies only when "s" is absent.
			if (request.getParameter("s")!=null) {
				String[] prefs=request.getParameterValues("s");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						shownKeys.put(key, "true");
						keyFound=true;
						break;
					}
				}
			}
			//If no preferences then default to positional order
			else if (defaultCount<3) {
				shownKeys.put(key, "true");
				++defaultCount;
				keyFound=true;
			}
			if (!keyFound) {
				shownKeys.put(key, "false");
				continue;
			}
			
			//Determine which keys will have charts
			//First encode string because of possible spaces and separators
			String encKey=URLEncoder.encode(key, "UTF-8");
			boolean set=false;
			// For the first chart, precedence is t30, then t60, then t360. Every shown key gets a
			// first chart, with 15 as the fallback.
			if (request.getParameter("t30")!=null) {
				String[] prefs=request.getParameterValues("t30");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img1", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=30");
						set=true;
						break;
					}
				}
			}
			if (!set && request.getParameter("t60")!=null) {
				String[] prefs=request.getParameterValues("t60");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img1", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=60");
						set=true;
						break;
					}
				}
			}
			if (!set && request.getParameter("t360")!=null) {
				String[] prefs=request.getParameterValues("t360");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img1", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=360");
						set=true;
						break;
					}
				}
			}
			//Always make at least one chart
			if (!set)
				graphsToMake.put(encKey + "_img1", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=15");
			
			//Determine which keys will have a second chart
			set=false;
			boolean oldSet=false;
			boolean halfSet=false;
			//First check old way of doing things
			if ((request.getParameter(key)!=null && request.getParameter(key).equals("1")) ||
				(request.getParameter(encKey)!=null && request.getParameter(encKey).equals("1"))) {
				oldSet=true;
			}
			else if (request.getParameter(key)!=null || request.getParameter(encKey)!=null) {
				halfSet=true;
			}
			
			// For the second chart, precedence is u15, then u30, then u60, then u360. A later
			// match never replaces an earlier one.
			if (!oldSet && request.getParameter("u15")!=null) {
				String[] prefs=request.getParameterValues("u15");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img2", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=15");
						set=true;
						break;
					}
				}
			}
			if (!oldSet && !set && request.getParameter("u30")!=null) {
				String[] prefs=request.getParameterValues("u30");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img2", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=30");
						set=true;
						break;
					}
				}
			}
			if (!oldSet && !set && request.getParameter("u60")!=null) {
				String[] prefs=request.getParameterValues("u60");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img2", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=60");
						set=true;
						break;
					}
				}
			}
			if (!oldSet && !set && request.getParameter("u360")!=null) {
				String[] prefs=request.getParameterValues("u360");
				for (int i=0; i<prefs.length; ++i) {
					if (prefs[i].equals(key)) {
						//Found this key - set model accordingly
						graphsToMake.put(encKey + "_img2", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=360");
						set=true;
						break;
					}
				}
			}
			//Fall back to the default second chart when requested the old way
			if (!set && halfSet)
				graphsToMake.put(encKey + "_img2", "server=" + server.getIndex() + "&module=" + module.getName() + "&key=" + encKey + "&time=15");
		}
		model.put("keys", keys);
		model.put("shownKeys", shownKeys);
		model.put("graphsToMake", graphsToMake);
		
		return new ModelAndView("module", model);
	}
}
