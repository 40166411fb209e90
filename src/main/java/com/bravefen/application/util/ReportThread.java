package com.bravefen.application.util;

import com.bravefen.application.ApplicationContainer;
import com.bravefen.model.RecentHistory;
import com.bravefen.rsplib.RspParseException;
import com.bravefen.rsplib.RspParseLine;
import com.bravefen.rsplib.RspParser;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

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

public class ReportThread extends Thread {
	
	// Logger
	private static Log log = LogFactory.getLog(ReportThread.class);

	// App Container
	private ApplicationContainer applicationContainer;
	
	// ReportInfo
	private ReportInfo reportInfo;

	/**
	  * @return the applicationContainer
	  */
	public ApplicationContainer getApplicationContainer() {
		return applicationContainer;
	}

	/**
	 * @param applicationContainer the applicationContainer to set
	 */
	public void setApplicationContainer(ApplicationContainer applicationContainer) {
		this.applicationContainer = applicationContainer;
	}
	
	/**
	 * @return the report info object
	 */
	public ReportInfo getReportInfo() {
		return reportInfo;
	}
	
	/**
	 * @param reportInfo the report info object
	 */
	public void setReportInfo(ReportInfo reportInfo) {
		this.reportInfo = reportInfo;
	}
	
	/**
	 * Gathers data and generates the report chart image
	 */
	public void run()
	{
		// Variables to hold input data
		List<RspParseLine> lines = new ArrayList<RspParseLine>();
		
		// Get information from the local recent history.
		if (reportInfo.getType() == 0)
		{	
			List<RecentHistory> hist = applicationContainer.getRecentHistoryManager().getDataBetween(reportInfo.getHost(), reportInfo.getModule(), reportInfo.getKey(), reportInfo.getBeginTime(), reportInfo.getEndTime());	
			if (hist == null || hist.size() < 1) {
				reportInfo.setErrorString("No matching data found.");
				return;
			}
			
			// The type of the first history row decides the chart units for the whole series.
			int type = hist.get(0).getType();
			for (RecentHistory histLine : hist) {			
				lines.add(new RspParseLine(histLine.getTime().getTime(), null, Float.toString(histLine.getData()), type));
			}
			// The rows have already been copied into parse lines, so the history list is no longer
			// needed.
			hist.clear();
		}
		// Get information from a remote service or a MySQL database.
		else
		{			
			RspParser parser;
			try
			{				 
				// Create the parser
				parser = new RspParser();
				
				// Load the host information from the remote service or from MySQL.
				if ( reportInfo.getType() == 1 ) {
					// The final argument 5 is passed unchanged to the parser in both branches.
					parser.parseInfoRemote(reportInfo.getHlAddress(), reportInfo.getHlPort(), 5);
				}
				else {
					parser.parseInfoMySQL(reportInfo.getMysqlAddress(), reportInfo.getMysqlPort(), reportInfo.getMysqlUser(), 
							reportInfo.getMysqlPassword(), reportInfo.getMysqlDatabase(), 5);
				}
				
				// Start parsing the target host
				parser.beginParse(reportInfo.getHost(), reportInfo.getModule(), reportInfo.getKey(), reportInfo.getBeginTime().getTimeInMillis()/1000, reportInfo.getEndTime().getTimeInMillis()/1000, false);
			}
			catch (RspParseException e)
			{
				log.error("ReportGenerator: " + e.getMessage());
				reportInfo.setErrorString("Error while gathering data: " + e.getMessage());
				return;
			}
			
			RspParseLine line = null;
			
			try
			{
				while ( (line = parser.nextLine()) != null ) {
					lines.add(line);	
				}
			}
			catch (RspParseException e)
			{
				log.error("ReportGenerator: " + e.getMessage());
				reportInfo.setErrorString("Error while gathering data: " + e.getMessage());
				return;
			}
		}
		
		// Make sure we have at least two data points to generate a report.
		if (lines.size() < 2) {
			reportInfo.setErrorString("No matching data found.");
			return;
		}

		// Object 2D Properties: 
		Object2DProperties object2DProperties = new Object2DProperties();
			
		// Chart 2D Properties:
		Chart2DProperties chart2DProperties = new Chart2DProperties();
		
		// Legend Properties:
		LegendProperties legendProperties = new LegendProperties();
		
		// Graph Chart Properties:
		GraphChart2DProperties graphChart2DProperties = new GraphChart2DProperties();
		
		// Graph Properties:
		GraphProperties graphProperties = new GraphProperties();
		
		// MultiColors Properties
		MultiColorsProperties multiColorsProperties = new MultiColorsProperties();
			
		// Graph properties should allow for bars and lines.
		// In this case, I only want lines.
		graphProperties.setGraphBarsExistence(false);
		graphProperties.setGraphLinesExistence(true);
		graphProperties.setGraphAllowComponentAlignment(true);
		graphProperties.setGraphLinesThicknessModel(2);
		graphProperties.setGraphLinesWithinCategoryOverlapRatio(1f);
		
		// Don't show colors list.
		legendProperties.setLegendExistence(false);
		
		// Generate new chart:
		LBChart2D lbChart2D = new LBChart2D();
			
		lbChart2D.setLegendProperties(legendProperties);
		
		// Add the properties to the chart object
		lbChart2D.addGraphProperties(graphProperties);
		
		// Add the multi colors properties to the chart object
		lbChart2D.addMultiColorsProperties(multiColorsProperties);
			
		long lBegTime = lines.get(0).getTime().getTime();
		long lEndTime = lines.get(lines.size()-1).getTime().getTime();
		// Width in seconds of each of the seven label slots, derived from the span of the data.
		// Example: a 7000 second span gives 7000000 / 7000 = 1000 seconds per label. A span under
		// 7 seconds gives slots of one second.
		int divider = Math.max(1, (int) ((lEndTime-lBegTime) / (1000*7)));
		
		Vector<String> labels = new Vector<String>();
		
		SimpleDateFormat df = new SimpleDateFormat("HH:mm M/d");
		for (long x = lBegTime; x <= lEndTime; x += (divider*1000))
		{
			// Each label is stamped at the middle of its slot (half the divider, in milliseconds).
			Date date = new Date( (x+(divider*500)) );
			String sDate = df.format(date);
			labels.add(sDate);			
		}
		
		graphChart2DProperties.setLabelsAxisLabelsTexts(labels.toArray(new String[0]));
		graphChart2DProperties.setLabelsAxisTicksAlignment(0);
		
		Dataset dataset = new Dataset(1,labels.size(),divider);
		
		int y = 0;
		long nextSpot = 0;
		long nextBox = 0;
		float lastScannedItem = -1;
		try {
			lastScannedItem = Float.parseFloat(lines.get(0).getGraphData());
		} catch (NumberFormatException e) { }
		
		// Fills every label slot second by second, carrying the last parsed value forward until
		// the clock reaches the next sample. A value that fails to parse leaves the previous value
		// in place, so a gap repeats the last good reading.
		for (int x = 0; x < labels.size(); x++)
		{
			for (int y2 = 0; y2 < divider; y2++)
			{
				if (x != nextSpot || y2 != nextBox)
				{
					dataset.set(0, x, y2, lastScannedItem);
				}
				else
				{	
					try {
						lastScannedItem = Float.parseFloat(lines.get(y).getGraphData());
					} catch (NumberFormatException e) { }					
					dataset.set(0, x, y2, lastScannedItem);
					y++;

					// Skip data points that share the same timestamp
					while (y < lines.size() && lines.get(y-1).getTime().getTime() == lines.get(y).getTime().getTime()) {
						y++;
					}
							
					// Make sure we haven't run out of graph data
					// Set the ( nextSpot || nextBox ) to -1 so we
					// no longer enter into this 'if' statement since
					// there is no more data necessary to go into the graph.
					// We will instead be able to exit the x-loop after the
					// remaining y2-loop has been filled.
					if ( y >= (lines.size()) )
					{
						// Using -1 for both means the equality test above can never match again,
						// so the rest of the grid is filled with the last value.
						nextBox = nextSpot = -1;
					}
					else
					{
						// Converts the next sample's time into a label index and a second offset
						// within that label. Example: with divider 1000, a sample 2500 s after the
						// start lands at nextSpot 2 and nextBox 500.
						nextSpot = (lines.get(y).getTime().getTime() - lBegTime) / (divider*1000);
						nextBox = ((lines.get(y).getTime().getTime() - lBegTime)/1000) - (nextSpot*divider);
					}
				}
			}
		}
		
		switch (lines.get(0).getType())
		{
			default:
			{
				object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() );
				graphChart2DProperties.setNumbersAxisTitleExistence(false);
					
				// Data labels get no decimals above 5, and more decimals for small values. The
				// precision is read from the greatest value after any rescaling above.
				if (dataset.getGreatest() > 5) {
					chart2DProperties.setChartDataLabelsPrecision(0);
				} else if (dataset.getGreatest() < 1) {
					chart2DProperties.setChartDataLabelsPrecision(-2);
				} else {
					chart2DProperties.setChartDataLabelsPrecision(-1);
				}
				
				break;
			}
			case 5:
			{
				chart2DProperties.setChartDataLabelsPrecision(0);
					
				object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (%)");
				graphChart2DProperties.setNumbersAxisTitleExistence(true);
				graphChart2DProperties.setNumbersAxisTitleText("Percent");
					
				break;
			}
			case 3:
			{
				// Figure out what kind of divider we need to use.
				double average = 0;
				int i = 0;
				for (int x = 0; x < labels.size(); x++)
				{
					float avgCurrent = dataset.getAverage(0, x, -1);
					if (avgCurrent > 0) {
						average += avgCurrent;
						i++;
					}
				}
				if (i>0) {
					average /= i;
				}
					
				// The mean of the nonzero per-label averages chooses the unit. Above 2048 the
				// values are divided by 1024 and the larger unit is shown. Labels whose average is
				// zero or negative are left out of the mean.
				if (average > 1024*2)
				{							
					for (int x = 0; x < labels.size(); x++)
						for (int y2 = 0; y2 < divider; y2++)
							dataset.set(0, x, y2, dataset.get(0, x, y2)/1024.0f);
						
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (GB)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Gigabytes");
				} 							
				else 
				{	
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (MB)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Megabytes");
				}
					
				if (dataset.getGreatest() > 5) {
					chart2DProperties.setChartDataLabelsPrecision(0);
				} else if (dataset.getGreatest() < 1) {
					chart2DProperties.setChartDataLabelsPrecision(-2);
				} else {
					chart2DProperties.setChartDataLabelsPrecision(-1);
				}
				
				break;
			}		
			case 4:
			{
				// Figure out what kind of divider we need to use.
				double average = 0;
				int i = 0;
				for (int x = 0; x < labels.size(); x++)
				{
					float avgCurrent = dataset.getAverage(0, x, -1);
					if (avgCurrent > 0) {
						average += avgCurrent;
						i++;
					}
				}
				if (i>0) {
					average /= i;
				}
					
				// Same 2048 threshold as above. Above it the byte values are divided by 1024 and
				// shown in kilobytes.
				if (average > 1024*2)
				{							
					for (int x = 0; x < labels.size(); x++)
						for (int y2 = 0; y2 < divider; y2++)
							dataset.set(0, x, y2, dataset.get(0, x, y2)/1024.0f);
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (kB)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Kilobytes");
				} 							
				else 
				{	
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (bytes)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Bytes");
				}
				
				if (dataset.getGreatest() > 5) {
					chart2DProperties.setChartDataLabelsPrecision(0);
				} else if (dataset.getGreatest() < 1) {
					chart2DProperties.setChartDataLabelsPrecision(-2);
				} else {
					chart2DProperties.setChartDataLabelsPrecision(-1);
				}
				
				break;
			}
			case 1:
			{
				// Figure out what kind of divider we need to use.
				double average = 0;
				int i = 0;
				for (int x = 0; x < labels.size(); x++)
				{
					float avgCurrent = dataset.getAverage(0, x, -1);
					if (avgCurrent > 0) {
						average += avgCurrent;
						i++;
					}
				}
				if (i>0) {
					average /= i;
				}
					
				// Seconds are rescaled once the mean passes 48 hours (to days), 2 hours (to hours)
				// or 120 seconds (to minutes). So the rescaled values are at least 2 of the new
				// unit.
				if (average > 60*60*48)
				{							
					for (int x = 0; x < labels.size(); x++)
						for (int y2 = 0; y2 < divider; y2++)
							dataset.set(0, x, y2, dataset.get(0, x, y2)/(60*60*24.0f));
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (days)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Days");
				}
				else if (average > 60*60*2) {
					for (int x = 0; x < labels.size(); x++)
						for (int y2 = 0; y2 < divider; y2++)
							dataset.set(0, x, y2, dataset.get(0, x, y2)/(60*60.0f));
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (hours)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Hours");
				}
				else if (average > 120)
				{
					for (int x = 0; x < labels.size(); x++)
						for (int y2 = 0; y2 < divider; y2++)
							dataset.set(0, x, y2, dataset.get(0, x, y2)/60.0f);
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (minutes)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Minutes");
				}	
				else {
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (seconds)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Seconds");
				}
							
				if (dataset.getGreatest() > 5) {
					chart2DProperties.setChartDataLabelsPrecision(0);
				} else if (dataset.getGreatest() < 1) {
					chart2DProperties.setChartDataLabelsPrecision(-2);
				} else {
					chart2DProperties.setChartDataLabelsPrecision(-1);
				}
				
				break;
			}
			case 2:
			{
				// Figure out what kind of divider we need to use.
				double average = 0;
				int i = 0;
				for (int x = 0; x < labels.size(); x++)
				{
					float avgCurrent = dataset.getAverage(0, x, -1);
					if (avgCurrent > 0) {
						average += avgCurrent;
						i++;
					}
				}
				if (i>0) {
					average /= i;
				}
					
				// Above 100 the values are divided by 1000 and shown in milliseconds. Otherwise
				// they stay in microseconds.
				if (average > 100)
				{							
					for (int x = 0; x < labels.size(); x++)
						for (int y2 = 0; y2 < divider; y2++)
							dataset.set(0, x, y2, dataset.get(0, x, y2)/1000.0f);
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (msec)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Milliseconds");
				} else {
					object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (usec)");
					graphChart2DProperties.setNumbersAxisTitleExistence(true);
					graphChart2DProperties.setNumbersAxisTitleText("Microseconds");
				}
					
				if (dataset.getGreatest() > 5) {
					chart2DProperties.setChartDataLabelsPrecision(0);
				} else if (dataset.getGreatest() < 1) {
					chart2DProperties.setChartDataLabelsPrecision(-2);
				} else {
					chart2DProperties.setChartDataLabelsPrecision(-1);
				}
				
				break;
			}					
			case 6:
			{								
				// Period graph data is always a 0 or a 1.
				graphChart2DProperties.setChartDatasetCustomizeGreatestValue(true);
				graphChart2DProperties.setChartDatasetCustomGreatestValue(1);
				graphChart2DProperties.setChartDatasetCustomizeLeastValue(true);
				graphChart2DProperties.setChartDatasetCustomLeastValue(0);
				
				chart2DProperties.setChartDataLabelsPrecision(-1);
				
				object2DProperties.setObjectTitleText(reportInfo.getModule() + " - " + reportInfo.getKey() + " (0 or 1)");
				graphChart2DProperties.setNumbersAxisTitleExistence(false);
				
				break;
			}
		}
			
		// Set chart object property and chart properties
		lbChart2D.setChart2DProperties(chart2DProperties);
		lbChart2D.setObject2DProperties(object2DProperties);
			
		// Set graph chart properties
		lbChart2D.setGraphChart2DProperties(graphChart2DProperties);
			
		// Add dataset to chart object:
		lbChart2D.addDataset(dataset);
			
		// Validate chart object:
		if(!lbChart2D.validate(false)) {
			lbChart2D.validate(true);
		} 
		
		// Set size
		lbChart2D.setSize(new Dimension(490,180));
		lbChart2D.setPreferredSize(new Dimension(490,180));
		
		String reportsPath = applicationContainer.getServletContext().getRealPath("/reports");
		File reportsDir = ( reportsPath != null ) ? new File( reportsPath ) : null;
		if ( reportsDir != null ) {
			
			double random = new SecureRandom().nextDouble();
			Double rand = new Double(random);
			// The file name is the digits of a random double, for example 0.123456 becomes
			// "123456.jpg".
			String fileName = rand.toString().substring(2) + ".jpg";
			String seperator = System.getProperty("file.separator");
			File file = new File(reportsDir+seperator+fileName);
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(file);
				JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fos);
				encoder.encode(lbChart2D.getImage());			
				fos.close();
				
				// Keep track of the files we create so we can remove them after a period of time
				Vector<Object> imageList = applicationContainer.getImageList();
				synchronized (imageList) {
					imageList.add(file);
					// The image list holds pairs, each file followed by its expiry time, set five
					// minutes after creation. Both entries are added under the list's lock so that
					// readers never see half a pair.
					imageList.add(Long.valueOf(Calendar.getInstance().getTimeInMillis() + (1000*60*5)));					
				}

				// The name is set only after the file is written and registered. Any failed step
				// leaves an error string instead.
				reportInfo.setImageFileName(fileName);
				
			}
			catch (IOException ex) {
				log.error("generateGraph: Error occured while saving chart to temporary file: " + ex.getMessage());
				reportInfo.setErrorString("Error occured while saving chart to temporary file: " + ex.getMessage());
				// A stream left open by a failed write is closed, and its partial file removed.
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) { }
					file.delete();
				}
			}
		}
		else {
			reportInfo.setErrorString("Error occured while saving chart: the reports folder has no path on disk.");
		}
	}
}
