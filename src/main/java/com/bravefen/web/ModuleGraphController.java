/*
 * Serves a request for a time-series chart of one monitored value and answers with the location of
 * a JPEG it has just written. handleRequest checks the server, module, key and time parameters,
 * finds the server in the container's tree and the module in that server's data, then hands them
 * to generateGraph. generateGraph reads the recent history from the window start, spreads it over
 * a grid of one-second slots and rescales it to a readable unit chosen by the record type. It then
 * renders the chart with Chart2D and writes the image under the servlet context's reports folder.
 * Each written file is queued with an expiry time in the container's shared image list.
 */
package com.bravefen.web;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.RecentHistory;
import com.bravefen.rsplib.RspModule;
import com.bravefen.rsplib.RspServer;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.tree.DefaultMutableTreeNode;

import net.sourceforge.chart2d.Chart2DProperties;
import net.sourceforge.chart2d.Dataset;
import net.sourceforge.chart2d.GraphChart2DProperties;
import net.sourceforge.chart2d.GraphProperties;
import net.sourceforge.chart2d.LBChart2D;
import net.sourceforge.chart2d.LegendProperties;
import net.sourceforge.chart2d.MultiColorsProperties;
import net.sourceforge.chart2d.Object2DProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Spring MVC controller; every outcome renders the getModuleGraph view, with an image_loc entry
 * only when a graph was produced.
 */
public class ModuleGraphController implements Controller {

	private static Log log = LogFactory.getLog(ModuleController.class);
	/**
	 * Supplies the history manager, server tree, servlet context and image list; it must be set
	 * through the setter before any request is handled.
	 */
	private ApplicationContainer ac;
	
	/**
	 * Window codes passed from handleRequest to generateGraph; any code other than the first three
	 * is treated as the six-hour window.
	 */
	private static final int GRAPH_15MIN = 1;
	private static final int GRAPH_30MIN = 2;
	private static final int GRAPH_1HOUR = 3;
	private static final int GRAPH_6HOURS = 4;

	public ApplicationContainer getApplicationContainer() {
		return ac;
	}

	public void setApplicationContainer(ApplicationContainer ac) {
		this.ac = ac;
	}

	/**
	 * Builds and saves the graph, returning the bare file name of the JPEG, or null if writing it
	 * fails. Server and module are assumed non-null, as handleRequest ensures before calling.
	 */
	private String generateGraph(RspServer server, RspModule module, String key, int time) {

		long nowTime = Calendar.getInstance().getTimeInMillis();
		long startTime;
		int interval;
		String section; //for image description
		
		Object2DProperties object2DProps = new Object2DProperties();
		Chart2DProperties chart2DProps = new Chart2DProperties();
		LegendProperties legendProps = new LegendProperties();
		GraphChart2DProperties graphProps = new GraphChart2DProperties();
		GraphProperties barProps = new GraphProperties();
		MultiColorsProperties pieProps = new MultiColorsProperties();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		
		// Line graph only, with no bars and no legend, since a single series is drawn.
		barProps.setGraphBarsExistence(false);
		barProps.setGraphLinesExistence(true);
		barProps.setGraphAllowComponentAlignment(true);
		barProps.setGraphLinesThicknessModel(2);
		barProps.setGraphLinesWithinCategoryOverlapRatio(1.0f);
		legendProps.setLegendExistence(false);
		
		//create graph object
		LBChart2D chart2d = new LBChart2D();
		chart2d.setLegendProperties(legendProps);
		chart2d.addGraphProperties(barProps);
		chart2d.addMultiColorsProperties(pieProps);
		
		//set graph desired settings based on time variable
		if (time == GRAPH_15MIN) {
			// interval is the number of seconds each x-axis label covers; every window works out
			// to eight labels, e.g. 15 minutes with 120-second steps gives labels at 0, 2, ... 14
			// minutes, and 6 hours with 2880-second steps gives 0, 48, ... 336 minutes.
			startTime = nowTime - (15 * 60 * 1000);
			interval = 120;
			section = "(15 min)";
		}
		else if (time == GRAPH_30MIN) {
			startTime = nowTime - (30 * 60 * 1000);
			interval = 240;
			section = "(30 min)";
		}
		else if (time == GRAPH_1HOUR) {
			startTime = nowTime - (60 * 60 * 1000);
			interval = 480;
			section = "(1 hour)";
		}
		else {
			startTime = nowTime - (6 * 60 * 60 * 1000);
			interval = 2880;
			section = "(6 hours)";
		}
		
		//calculate x axis labels with desired interval
		Vector labels = new Vector();
		// Labels are HH:mm strings stepped by interval seconds from startTime while not past now;
		// the last step, e.g. 14 of 15 minutes, still fits, so 8 columns of 120 seconds span 16
		// minutes in total.
		for (long i = startTime; i <= nowTime; i = i+(interval*1000)) {
			labels.add(dateFormat.format(new Date(i)));
		}

		graphProps.setLabelsAxisLabelsTexts((String[]) labels.toArray(new String[0]));
		graphProps.setLabelsAxisTicksAlignment(0);

		//Get the recent history data
		Dataset dataset = new Dataset(1,labels.size(),interval);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		// The dataset built above has one set, one category per label and interval items per
		// category, so each item is one second after startTime. History is fetched from the window
		// start onward for this server, module and key.
		List temp = ac.getRecentHistoryManager().getDataAfter(server.getName(), module.getName(), key, calendar);
		graphProps.setChartDatasetCustomizeGreatestValue(false);
		graphProps.setLabelsAxisTitleText("Time " + section);
		
		// With no history every slot is zero, so an empty graph is still drawn and saved.
		if (temp.size() == 0) {
			//no data for this key
			for (int x=0; x < labels.size(); x++) {
				for (int y=0; y < interval; y++) {
					dataset.set(0, x, y, 0);
				}
			}
		}
		else {
			//initialize the values placed in the graph
			RecentHistory currentRH = (RecentHistory) temp.get(0); //grab very first data point
			// Maps a record's time to its grid slot: the column is elapsed milliseconds divided by
			// the column width, the item is the remaining whole seconds. E.g. 250,500 ms into a
			// 15-minute window gives column 250500/120000 = 2 and item 250 - 2*120 = 10.
			long xPlot = (currentRH.getTime().getTimeInMillis() - startTime) / (interval*1000);
			long yPlot = ((currentRH.getTime().getTimeInMillis() - startTime) / 1000) - (xPlot * interval);
			// Seeding with the first value makes the slots before the first record repeat that
			// value instead of zero.
			float curPlot = currentRH.getData();
			int nextRecord = 0;
			
			// Walks every slot in time order, holding the last placed value until the next
			// record's slot is reached, which gives a step line. Placement relies on records
			// coming in ascending time with at most one per second, since only an exact slot match
			// moves on to the next record.
			for (int xIndex=0; xIndex < labels.size(); xIndex++) {
				for (int yIndex=0; yIndex < interval; yIndex++) {
					if ((xIndex == xPlot) && (yIndex == yPlot)) {
						//new record to be placed
						curPlot = ((RecentHistory) temp.get(nextRecord)).getData();
						dataset.set(0, xIndex, yIndex, curPlot);
						nextRecord++;
						if (nextRecord >= temp.size()) {
							//no more data, dont place graph points anywhere anymore
							xPlot = -1;
							yPlot = -1;
						}
						else {
							currentRH = (RecentHistory) temp.get(nextRecord);
							xPlot = (currentRH.getTime().getTimeInMillis() - startTime) / (interval*1000);
							yPlot = ((currentRH.getTime().getTimeInMillis() - startTime) / 1000) - (xPlot * interval);
						}
					}
					else {
						//plot current value
						dataset.set(0, xIndex, yIndex, curPlot);
					}
				}
			}
		}
		
		//create graph for data given its data type
		int type = 0;
		// With no history the type stays 0 and the default case applies.
		if (temp.size() > 0) {
			type = ((RecentHistory) temp.get(0)).getType();
		}
		
		// Types 1 to 4 share one scheme: average the per-column averages, ignoring columns whose
		// average is not positive, pick a larger unit when that mean passes a threshold, and
		// divide every slot by the unit factor.
		switch (type) {
		case 1: //time in seconds
			int num = 0;
			double val = 0;
			for (int i=0; i < labels.size(); i++) {
				float value = dataset.getAverage(0, i, -1);
				if (value > 0) {
					val += value;
					num++;
				}
			}
			if (num > 0) {
				val = val / num;
			}
			//Start with the assumption that the number is seconds
			if (val > 172800) {
				//Days
				for (int i=0; i < labels.size(); i++) {
					for (int j=0; j < interval; j++) {
						dataset.set(0, i, j, dataset.get(0, i, j) / 86400);
					}
				}				
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (days)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Days");
			}
			else if (val > 7200) {
				//Hours
				for (int i=0; i < labels.size(); i++) {
					for (int j=0; j < interval; j++) {
						// E.g. a mean of 9000 seconds passes 7200 but not 172800, so this branch
						// divides each slot by 3600 and 9000 becomes 2.5.
						dataset.set(0, i, j, dataset.get(0, i, j) / 3600);
					}
				}				
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (hours)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Hours");
			}
			else if (val > 120) {
				//Minutes
				for (int i=0; i < labels.size(); i++) {
					for (int j=0; j < interval; j++) {
						dataset.set(0, i, j, dataset.get(0, i, j) / 60);
					}
				}				
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (minutes)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Minutes");
			}
			else {
				//Seconds
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (seconds)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Seconds");
			}
			// Label precision follows the greatest value after rescaling: above 5 gets 0, below 1
			// gets -2, anything between gets -1, as passed to Chart2D.
			if (dataset.getGreatest() > 5) {
				chart2DProps.setChartDataLabelsPrecision(0);
			}
			else if (dataset.getGreatest() < 1) {
				chart2DProps.setChartDataLabelsPrecision(-2);
			}
			else {
				chart2DProps.setChartDataLabelsPrecision(-1);
			}
			break;

		case 2: //time in microseconds
			num = 0;
			val = 0;
			for (int i=0; i < labels.size(); i++) {
				float value = dataset.getAverage(0, i, -1);
				if (value > 0) {
					val += value;
					num++;
				}
			}
			if (num > 0) {
				val = val / num;
			}
			//Start with the assumption that the number is microseconds
			if (val > 100) {
				//Milliseconds
				for (int i=0; i < labels.size(); i++) {
					for (int j=0; j < interval; j++) {
						// Microseconds switch to milliseconds only when the mean exceeds 100, so
						// 150 usec is shown as 0.15 msec.
						dataset.set(0, i, j, dataset.get(0, i, j) / 1000);
					}
				}				
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (msec)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Milliseconds");
			}
			else {
				//Microseconds
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (usec)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Microseconds");
			}
			if (dataset.getGreatest() > 5) {
				chart2DProps.setChartDataLabelsPrecision(0);
			}
			else if (dataset.getGreatest() < 1) {
				chart2DProps.setChartDataLabelsPrecision(-2);
			}
			else {
				chart2DProps.setChartDataLabelsPrecision(-1);
			}
			break;
			
		case 3: //size in megabytes
			num = 0;
			val = 0;
			for (int i=0; i < labels.size(); i++) {
				float value = dataset.getAverage(0, i, -1);
				if (value > 0) {
					val += value;
					num++;
				}
			}
			if (num > 0) {
				val = val / num;
			}
			//Start with the assumption that the number is megabytes
			if (val > 2048) {
				//Gigabyte
				for (int i=0; i < labels.size(); i++) {
					for (int j=0; j < interval; j++) {
						// Megabytes switch to gigabytes above a mean of 2048, so 3072 MB plots as
						// 3 GB.
						dataset.set(0, i, j, dataset.get(0, i, j) / 1024);
					}
				}				
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (GB)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Gigabytes");
			}
			else {
				//Megabyte
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (MB)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Megabytes");
			}
			if (dataset.getGreatest() > 5) {
				chart2DProps.setChartDataLabelsPrecision(0);
			}
			else if (dataset.getGreatest() < 1) {
				chart2DProps.setChartDataLabelsPrecision(-2);
			}
			else {
				chart2DProps.setChartDataLabelsPrecision(-1);
			}
			break;

		case 4: //size in bytes
			num = 0;
			val = 0;
			for (int i=0; i < labels.size(); i++) {
				float value = dataset.getAverage(0, i, -1);
				if (value > 0) {
					val += value;
					num++;
				}
			}
			if (num > 0) {
				val = val / num;
			}
			//Start with the assumption that the number is bytes
			if (val > 2048) {
				//Kilobyte
				for (int i=0; i < labels.size(); i++) {
					for (int j=0; j < interval; j++) {
						// Same 2048 threshold for bytes, so a mean of 4096 bytes plots as 4 kB.
						dataset.set(0, i, j, dataset.get(0, i, j) / 1024);
					}
				}				
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (kB)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Kilobytes");
			}
			else {
				//Byte
				object2DProps.setObjectTitleText(module.getName() + " - " + key + " (bytes)");
				graphProps.setNumbersAxisTitleExistence(true);
				graphProps.setNumbersAxisTitleText("Bytes");
			}
			if (dataset.getGreatest() > 5) {
				chart2DProps.setChartDataLabelsPrecision(0);
			}
			else if (dataset.getGreatest() < 1) {
				chart2DProps.setChartDataLabelsPrecision(-2);
			}
			else {
				chart2DProps.setChartDataLabelsPrecision(-1);
			}
			break;

		case 5: //percent
			// Percent values are not rescaled and always get whole-number labels.
			chart2DProps.setChartDataLabelsPrecision(0);
			object2DProps.setObjectTitleText(module.getName() + " - " + key + " (%)");
			graphProps.setNumbersAxisTitleExistence(true);
			graphProps.setNumbersAxisTitleText("Percent");
			break;
			
		case 6: //true or false
			// Boolean values are pinned to a fixed axis from 0 to 1 so a flat series still shows
			// which state it is in.
			graphProps.setChartDatasetCustomizeGreatestValue(true);
			graphProps.setChartDatasetCustomGreatestValue(1f);
			graphProps.setChartDatasetCustomizeLeastValue(true);
			graphProps.setChartDatasetCustomLeastValue(0f);
			chart2DProps.setChartDataLabelsPrecision(-1);
			object2DProps.setObjectTitleText(module.getName() + " - " + key + " (0 or 1)");
			graphProps.setNumbersAxisTitleExistence(false);
			break;
			
		default:
			// Unknown types keep raw values and omit the numbers-axis title.
			object2DProps.setObjectTitleText(module.getName() + " - " + key);
			graphProps.setNumbersAxisTitleExistence(false);
			if (dataset.getGreatest() > 5) {
				chart2DProps.setChartDataLabelsPrecision(0);
			}
			else if (dataset.getGreatest() < 1) {
				chart2DProps.setChartDataLabelsPrecision(-2);
			}
			else {
				chart2DProps.setChartDataLabelsPrecision(-1);
			}
			break;
		}

		//Build the graph image
		chart2d.setChart2DProperties(chart2DProps);
		chart2d.setObject2DProperties(object2DProps);
		chart2d.setGraphChart2DProperties(graphProps);
		chart2d.addDataset(dataset);
		// Fixed 490 by 180 pixel image.
		chart2d.setSize(new Dimension(490,180));
		chart2d.setPreferredSize(new Dimension(490,180));
		
		// Strips slashes, double quotes, dots and colons from the key and turns spaces into
		// underscores before it goes into the file name, e.g. "Disk /var: used" becomes
		// "Disk_var_used".
		String safeKey = key.replaceAll("/", "");
		safeKey = safeKey.replaceAll("\"", "");
		safeKey = safeKey.replaceAll(" ", "_");
		safeKey = safeKey.replaceAll("\\.", "");
		safeKey = safeKey.replaceAll(":", "");
		File graphFile;
		if (time == GRAPH_15MIN) {
			// The name is server index, module name, cleaned key and window length in minutes, so
			// a new request for the same graph overwrites the same file.
			graphFile = new File(ac.getServletContext().getRealPath("/reports") + File.separator + server.getIndex() + "-" + module.getName() + "-" + safeKey + "-15.jpg");
		}
		else if (time == GRAPH_30MIN) {
			graphFile = new File(ac.getServletContext().getRealPath("/reports") + File.separator + server.getIndex() + "-" + module.getName() + "-" + safeKey + "-30.jpg");
		}
		else if (time == GRAPH_1HOUR){
			graphFile = new File(ac.getServletContext().getRealPath("/reports") + File.separator + server.getIndex() + "-" + module.getName() + "-" + safeKey + "-60.jpg");
		}
		else {
			graphFile = new File(ac.getServletContext().getRealPath("/reports") + File.separator + server.getIndex() + "-" + module.getName() + "-" + safeKey + "-360.jpg");
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(graphFile);
			JPEGImageEncoder jie = JPEGCodec.createJPEGEncoder(fos);
			// getImage renders the configured chart and the encoder writes it straight to the
			// stream.
			jie.encode(chart2d.getImage());
			fos.close();
			
			//Place image in image expiration list with expiration 5 mins from now
			Vector imageList = ac.getImageList();
			// File and expiry go in as two adjacent entries; holding the list's lock keeps any
			// other thread that locks it from slipping entries between them.
			synchronized(imageList) {
				imageList.add(graphFile);
				imageList.add(new Long(nowTime + (5 * 60 * 1000)));
			}
			
		} catch (IOException e) {
			// On a write failure the file is closed and the method returns null instead of a file name.
			log.warn("Error while saving recent history graph: " + e.getMessage());
			// Errors while closing are ignored because the method is already giving up with null.
			try { if (fos != null) fos.close(); } catch (IOException ce) {}
			return null;
		}

		// Detaches the dataset from the chart once the image is saved.
		chart2d.removeDataset(dataset);
		return(graphFile.getName());
	}
		
	/**
	 * Any missing or empty parameter, non-numeric server, unknown server, server without data or
	 * unknown module yields the view without a model.
	 */
	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		log.debug("in handleRequest");

		RspModule module;
		RspServer server;
		String servern;
		String moduleName;
		String key;
		String timen;
		String graphFileName;
		Vector data;
		int index;
		
		Map data2 = new HashMap();
		
		if ((req.getParameter("server") != null) && !req.getParameter("server").equals("") &&
			(req.getParameter("module") != null) && !req.getParameter("module").equals("") &&
			(req.getParameter("key") != null) && !req.getParameter("key").equals("") &&
			(req.getParameter("time") != null) && !req.getParameter("time").equals("")) {

			// Run quick parameter verification validation
			try {
				servern = req.getParameter("server");
				// The server parameter is a numeric index, not a name.
				index = Integer.parseInt(servern);
			} catch (NumberFormatException e) {
				// Invalid requested information
				return new ModelAndView("getModuleGraph");
			}
			moduleName = req.getParameter("module");
			key = req.getParameter("key");
			timen = req.getParameter("time");

			// The key is URL-decoded here on top of the container's own parameter decoding, so the
			// decoded form is what reaches the history lookup and the file name.
			key = URLDecoder.decode(key, "UTF-8");
			
			//find sent server by searching thru rsp tree
			DefaultMutableTreeNode rootNode = ac.getRSPServers();
			server = null;
			// Preorder walk over the whole tree; the first RspServer node whose index matches
			// wins.
			Enumeration i = rootNode.preorderEnumeration();
			while (i.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) i.nextElement();
				if (child.getUserObject() instanceof RspServer) {
					RspServer cserver = (RspServer) child.getUserObject();
					if (cserver.getIndex() == index) {
						server = cserver;
						break;
					}
				}
			}

			if ((server == null) || (server.getData() == null)) {
				// Invalid server
				return new ModelAndView("getModuleGraph");
			}

			module = null;
			// The server's module vector is read under the server's lock, so other code that locks
			// the server cannot change it during the scan.
			synchronized (server) {
				data = server.getData();
				Enumeration j = data.elements();
				while (j.hasMoreElements()) {
					RspModule curModule = (RspModule) j.nextElement();
					if (curModule.getName().equals(moduleName)) {
						module = curModule;
						break;
					}
				}
			}
			
			// Run quick validation
			if (module == null) {
				// Invalid module name
				return new ModelAndView("getModuleGraph");
			}
			
			// "30", "60" and "360" select the longer windows; any other time value falls back to
			// 15 minutes.
			int graphTime = GRAPH_15MIN;
			if (timen.equals("30")) {
				graphTime = GRAPH_30MIN;
			}
			else if (timen.equals("60")) {
				graphTime = GRAPH_1HOUR;
			}
			else if (timen.equals("360")) {
				graphTime = GRAPH_6HOURS;
			}
			
			graphFileName = generateGraph(server, module, key, graphTime);

			// The path is relative to the web application, matching the reports folder the file
			// was written into.
			data2.put("image_loc", "/reports/" + graphFileName);
			
			return new ModelAndView("getModuleGraph", data2);
		}
		else {
			return new ModelAndView("getModuleGraph");
		}
	}	
}
