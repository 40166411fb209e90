/*
 * Reads a configuration file and uses it to start a Jetty web server. The constructor registers
 * the expected keys with a ConfigList and parses the file from /etc/rsp or else the working
 * directory. It turns each setting into a typed value, keeping a default when the value is blank
 * or will not parse. Those values set up log4j (console, plus an optional rolling event file), a
 * single SocketListener and an optional NCSA request log before the server starts. The order
 * matters: parsing must finish before any get, and a stop thread on stopPort is created before
 * logging and the server are set up. Setup failures end the process with status -1.
 */
package BridaNo;

import com.bravefen.application.util.ConfigList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.mortbay.http.NCSARequestLog;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;

public class RSPWeb
{
	/**
	 * The same bare name is tried under /etc/rsp and then in the working directory, and it is
	 * shown in the not-found message.
	 */
	public static final String configFile = "rspweb.conf";
   
   /**
    * Assigned in the constructor and then started there, so it stays null until construction
    * reaches the server setup.
    */
   public static Server server;

   // event log verbosity levels
   private static final int LOG_LOUD   = 0;
   private static final int LOG_NORMAL = 1;
   /**
    * Lower numbers mean more output: these map to log4j file thresholds INFO, WARN and ERROR.
    */
   private static final int LOG_QUIET  = 2;

	/**
	 * All startup happens here, in sequence, and any fatal error calls System.exit(-1) rather than
	 * throwing.
	 */
	RSPWeb()
	{
      final ConfigList config;
      config = new ConfigList(new configLogger());

	   // Every key read below with config.get is registered in this list before parse is called;
	   // checkDelay, connectionTimeout, transmissionTimeout, recentHistory, recentHistoryTime,
	   // emailFrom, smtpServer, useSSL and persistent are registered but not read in this class.
	   config.add(ConfigList.CONFIG_SCALAR, "checkDelay"             );
	   config.add(ConfigList.CONFIG_SCALAR, "connectionTimeout"      );
	   config.add(ConfigList.CONFIG_SCALAR, "transmissionTimeout"    );
	   config.add(ConfigList.CONFIG_SCALAR, "port"                   );
	   config.add(ConfigList.CONFIG_SCALAR, "stopPort"               );
	   config.add(ConfigList.CONFIG_SCALAR, "minThreads"             );
	   config.add(ConfigList.CONFIG_SCALAR, "maxThreads"             );
	   config.add(ConfigList.CONFIG_SCALAR, "maxIdleTime"            );
	   config.add(ConfigList.CONFIG_SCALAR, "recentHistory"          );
	   config.add(ConfigList.CONFIG_SCALAR, "recentHistoryTime"      ); 
	   config.add(ConfigList.CONFIG_SCALAR, "emailFrom"              );
	   config.add(ConfigList.CONFIG_SCALAR, "smtpServer"             );
	   config.add(ConfigList.CONFIG_SCALAR, "logsDir"                );
	   config.add(ConfigList.CONFIG_SCALAR, "logRequests"            );
	   config.add(ConfigList.CONFIG_SCALAR, "logEvents"              );
	   config.add(ConfigList.CONFIG_SCALAR, "requestLogNameFormat"   );
	   config.add(ConfigList.CONFIG_SCALAR, "requestLogRetainDays"   );
	   config.add(ConfigList.CONFIG_SCALAR, "requestLogExtended"     );
	   config.add(ConfigList.CONFIG_SCALAR, "eventLogName"           );
	   config.add(ConfigList.CONFIG_SCALAR, "eventLogRetain"         );
	   config.add(ConfigList.CONFIG_SCALAR, "eventLogMaxFileSize"    );
	   config.add(ConfigList.CONFIG_SCALAR, "eventLogVerbose"        );
	   config.add(ConfigList.CONFIG_SCALAR, "useSSL"                 );
	   config.add(ConfigList.CONFIG_SCALAR, "persistent"             );
	   // The only tree-valued key; it is not read in this class.
	   config.add(ConfigList.CONFIG_TREE, "servergroup"              );

      File configFileObj = null;
      
		// A readable copy in /etc/rsp takes priority, so a file in the working directory is
		// ignored whenever that one exists.
		configFileObj = new File("/etc/rsp/" + configFile);
      if (!configFileObj.canRead())
      {
         configFileObj = new File(configFile);
         if (!configFileObj.canRead())
         {
            System.err.println("Configuration file not found (" + configFile + ")");
            System.exit(-1);
         }
      }
      
      // parse reports failure by returning false, which is treated as fatal.
      if (!config.parse(configFileObj.getPath()))
      {
         System.out.println("There was an error reading the configuration file.  Exiting.");
			System.exit(-1);
      }
      
      // 
      // --- get the configuration data, fall back to defaults if necessary ---
      //

      int port = 8080;
      String portStr = null;
      try
		{
         // An empty value keeps the default, and an unparsable one prints a message and also keeps
         // it, because the assignment only happens after parseInt succeeds; for example "80x"
         // leaves port at 8080. The same pattern is used for every numeric setting below.
         portStr = (String)config.get("port");
		   if (!portStr.equals(""))
            port = Integer.parseInt(portStr);
		}
      catch (NumberFormatException e)
		{
   		System.err.println(
            "Invalid format for port value " +portStr+ ".  Reverting to default value " + port);
		}
      
      // The stop port is handed to RSPWebStopThread, separately from the HTTP listener port.
      int stopPort = 8081;
      String stopPortStr = null;
      try
		{
         stopPortStr = (String)config.get("stopPort");
         if (!stopPortStr.equals(""))
            stopPort = Integer.parseInt(stopPortStr);
		}
      catch (NumberFormatException e)
		{
			System.err.println("Invalid format for stopPort value " +stopPortStr+ ".  Reverting to default value " + stopPort);
		}

      // minThreads and maxThreads go straight to the listener's thread pool; this code does not
      // check them against each other.
      int minThreads = 1;
      String minThreadsStr = null;
      try
		{
         minThreadsStr = (String)config.get("minThreads");
         if (!minThreadsStr.equals(""))
            minThreads = Integer.parseInt(minThreadsStr);
		}
      catch (NumberFormatException e)
		{
            System.err.println(
            "Invalid format for minThreads value " +minThreadsStr+ ".  Reverting to default value " + minThreads);
		}

      int maxThreads = 10;
      String maxThreadsStr = null;
      try
		{
         maxThreadsStr = (String)config.get("maxThreads");
         if (!maxThreadsStr.equals(""))
            maxThreads = Integer.parseInt(maxThreadsStr);
		}
      catch (NumberFormatException e)
		{
            System.err.println(
            "Invalid format for maxThreads value " +maxThreadsStr+ ".  Reverting to default value " + maxThreads);
		}

      // Given in seconds and multiplied by 1000 when applied, so the default of 10 becomes 10000
      // ms.
      int maxIdleTime = 10;
      String maxIdleTimeStr = null;
      try
		{
         maxIdleTimeStr = (String)config.get("maxIdleTime");
         if (!maxIdleTimeStr.equals(""))
            maxIdleTime = Integer.parseInt(maxIdleTimeStr);
		}
      catch (NumberFormatException e)
		{
            System.err.println(
            "Invalid format for maxIdleTime value " +maxIdleTimeStr+ ".  Reverting to default value " + maxIdleTime);
		}

		String logsDirValue;
		File logsDirectory;
		// A logs directory must exist, be a directory and be writable. The configured value is
		// tried first, then ./logs, then ".". For example, an unusable /var/log/rsp with a
		// writable ./logs gives ./logs and a message.
		logsDirValue = (String)config.get("logsDir");
      if(logsDirValue.equals(""))
      {
         // if no logsDir setting, default to <workingdir>/logs or <workingdir>
         logsDirectory = new File("./logs");
         if (!logsDirectory.exists() || !logsDirectory.isDirectory() || !logsDirectory.canWrite())
            logsDirectory = new File(".");
      }
      else
      {
         // else logsDir was set.  If it's not valid then fall back to defaults
         logsDirectory = new File(logsDirValue);
         if (!logsDirectory.exists() || !logsDirectory.isDirectory() || !logsDirectory.canWrite())
			{
            logsDirectory = new File("./logs");
            if (!logsDirectory.exists() || !logsDirectory.isDirectory() || !logsDirectory.canWrite())
				{
               logsDirectory = new File(".");
               System.err.println(
                  "Unable to access logsDir " +logsDirValue+ ".  Revering to default value of current directory.");
				}
            else
               System.err.println(
                  "Unable to access logsDir " +logsDirValue+ ".  Revering to default value \"./logs\".");
			}
		}

		// Flags kept as 0 or 1; non-zero turns the matching log on.
		int logRequests, logEvents;

      // The JVM default zone's id, so the request log follows its daylight saving; "EST" is only
      // used if the id comes back empty.
      String timeZoneName = Calendar.getInstance().getTimeZone().getID();
            if (timeZoneName.equals(""))
               timeZoneName = "EST";

      // Only "yes" in any case or exactly "1" turns this on, so "YES" gives 1 while "true" or "on"
      // gives 0. logEvents and requestLogExtended follow the same rule.
      if (((String)config.get("logRequests")).compareToIgnoreCase("yes") == 0 || ((String)config.get("logRequests")).compareTo("1") == 0)
         logRequests = 1;
      else
         logRequests = 0;
      if (((String)config.get("logEvents")).compareToIgnoreCase("yes") == 0 || ((String)config.get("logEvents")).compareTo("1") == 0)
         logEvents = 1;
      else
         logEvents = 0;
		String requestLogFileName;
		// The name is joined to the logs directory when the request log is built.
		requestLogFileName = (String)config.get("requestLogNameFormat");
		if(requestLogFileName.equals(""))
         requestLogFileName = "yyyy_mm_dd.request.log";

      // Passed to NCSARequestLog.setRetainDays.
      int requestLogRetainDays = 14;
      String requestLogRetainDaysStr = null;
      try
		{
   		requestLogRetainDaysStr = (String)config.get("requestLogRetainDays");
		   if(!requestLogRetainDaysStr.equals(""))
            requestLogRetainDays = Integer.parseInt(requestLogRetainDaysStr);
		}
      catch (NumberFormatException e)
		{
            System.err.println(
            "Invalid format for requestLogRetainDays value " +requestLogRetainDaysStr+ ".  Reverting to default value " + requestLogRetainDays);
		}
      boolean requestLogExtended;
		if (((String)config.get("requestLogExtended")).compareToIgnoreCase("yes") == 0 || ((String)config.get("requestLogExtended")).compareTo("1") == 0)
         requestLogExtended = true;
      else
         requestLogExtended = false;

		String eventLogName;
      eventLogName = (String)config.get("eventLogName");
		if(eventLogName.equals(""))
         eventLogName = "rspweb.log";
		String eventLogMaxFileSize;
      eventLogMaxFileSize = (String)config.get("eventLogMaxFileSize");
		// Kept as text and passed unchanged to log4j's MaxFileSize, so it keeps log4j's size
		// format, such as "1MB".
		if(eventLogMaxFileSize.equals(""))
         eventLogMaxFileSize = "1MB";

      // Becomes MaxBackupIndex, so the default 3 keeps up to three rolled files besides the
      // current one.
      int eventLogRetain = 3;
      String eventLogRetainStr = null;
      try
		{
         eventLogRetainStr = (String)config.get("eventLogRetain");
		   if (!eventLogRetainStr.equals(""))
            eventLogRetain = Integer.parseInt(eventLogRetainStr);
		}
      catch (NumberFormatException e)
		{
            System.err.println(
            "Invalid format for eventLogRetain value " +eventLogRetainStr+ ".  Reverting to default value " + eventLogRetain);
		}

      int eventLogVerbose;
		String verboseTextValue = (String)config.get("eventLogVerbose");
		// A blank value means normal, but an unrecognised one falls back to loud; for example
		// "verbose" logs a message and yields LOG_LOUD.
		if (verboseTextValue.compareTo("") == 0)
		   eventLogVerbose = LOG_NORMAL;
		else if (verboseTextValue.compareToIgnoreCase("quiet") == 0)
		   eventLogVerbose = LOG_QUIET;
		else if (verboseTextValue.compareToIgnoreCase("normal") == 0)
		   eventLogVerbose = LOG_NORMAL;
		else if (verboseTextValue.compareToIgnoreCase("loud") == 0)
		   eventLogVerbose = LOG_LOUD;
		else
        {
          System.err.println(
            "Invalid setting for eventLogVerbose value " +verboseTextValue+ ".  Reverting to default value loud.");
		  eventLogVerbose = LOG_LOUD;
		}
      
      //
      // --- on Windows, record the port in rspweb.port ---
      //
      if (System.getProperty("os.name").indexOf("Windows") > -1)
      {
         // Only on Windows, the HTTP port is written as plain text into rspweb.port in the working
         // directory. Any existing file is deleted first.
         File f = new File("rspweb.port");
         if (f.exists())
            f.delete();
         try
				{
            FileWriter fw = new FileWriter(f);
            fw.write(Integer.toString(port));
            fw.close();
      		}
         catch (IOException e)
      		{
      		}
      }

      //
      // --- start up the RSPWebStopThread ---
      //
      new RSPWebStopThread(stopPort);

      //
      // --- configure the log4j logging system ---
      //

		// programmatically setup the logging parameters
		Properties rspWebConfig = new Properties();
      // The console appender always receives INFO and above; the logfile appender is only attached
      // when event logging is on.
      if (logEvents != 0)
      {
	      rspWebConfig.setProperty("log4j.rootLogger", "INFO, stdout, logfile");
      }
      else
      {
	      rspWebConfig.setProperty("log4j.rootLogger", "INFO, stdout");
      }
      rspWebConfig.setProperty("log4j.appender.stdout",              "org.apache.log4j.ConsoleAppender");
      rspWebConfig.setProperty("log4j.appender.stdout.layout",       "org.apache.log4j.PatternLayout");
      rspWebConfig.setProperty("log4j.appender.stdout.layout.ConversionPattern", "[%d{EEE MMMMM d HH:mm:ss yyyy}] [%p] %c - <%m>%n");
      // The threshold applies only to the file appender, so verbosity changes what reaches the
      // event file but not what reaches the console.
      if (logEvents != 0)
      {
         // determine eventLogVerbose level (set log4j limit to some message type, messages
         //   logged of lesser types will not be logged to the log file)
			if (eventLogVerbose == LOG_LOUD)
			   rspWebConfig.setProperty("log4j.appender.logfile.Threshold", "INFO");
			else if (eventLogVerbose == LOG_NORMAL)
			   rspWebConfig.setProperty("log4j.appender.logfile.Threshold", "WARN");
			else if (eventLogVerbose == LOG_QUIET)
			   rspWebConfig.setProperty("log4j.appender.logfile.Threshold", "ERROR");
         //
         // setup to log messages to a rolling event log file
         rspWebConfig.setProperty("log4j.appender.logfile",             "org.apache.log4j.RollingFileAppender");
         // The event file sits in the chosen logs directory; with the defaults and ./logs usable
         // this is ./logs/rspweb.log.
         rspWebConfig.setProperty("log4j.appender.logfile.File",
            logsDirectory.getPath() + File.separator + eventLogName);
         rspWebConfig.setProperty("log4j.appender.logfile.MaxFileSize", eventLogMaxFileSize);
         rspWebConfig.setProperty("log4j.appender.logfile.MaxBackupIndex", Integer.toString(eventLogRetain));
         rspWebConfig.setProperty("log4j.appender.logfile.layout",      "org.apache.log4j.PatternLayout");
         rspWebConfig.setProperty("log4j.appender.logfile.layout.ConversionPattern", "[%d{EEE MMMMM d HH:mm:ss yyyy}] [%p] %c - <%m>%n");
      }

      // Limit spring and hibernate logging to errors
      rspWebConfig.setProperty("log4j.logger.org.springframework", "error");
      rspWebConfig.setProperty("log4j.logger.net.sf.hibernate", "error");

      // Puts the configuration into effect
      PropertyConfigurator.configure(rspWebConfig);


      //
      // --- now configure the web application and start the webserver ---
      //

      server = new Server();
      
      // One listener serves the HTTP port; its thread bounds and idle time come from the values
      // parsed above.
      SocketListener listener = new SocketListener();
      listener.setPort(port);
      listener.setMinThreads(minThreads);
      listener.setMaxThreads(maxThreads);
      listener.setMaxIdleTimeMs(maxIdleTime * 1000);
      server.addListener(listener);
      
      try
      {
         // A failure to add the web application ends the process, like the config failures above.
         server.addWebApplication("/", "rspweb");
      }
      catch(java.io.IOException e)
      {
		   System.err.println("Error: " + e.getMessage());
         System.exit(-1);
      }
      
      // 
      // --- configure the request logging ---
      //
      if(logRequests != 0)
      {
         // The request log appends to any existing file and stamps entries in the zone chosen
         // above.
         NCSARequestLog requestLog = new NCSARequestLog();
         requestLog.setFilename(logsDirectory.getPath() + File.separator + requestLogFileName);
         requestLog.setRetainDays(requestLogRetainDays);
         requestLog.setAppend(true);
         requestLog.setExtended(requestLogExtended);
         requestLog.setLogTimeZone(timeZoneName);
         server.setRequestLog(requestLog);
      }
      
		try
		{
         // Called last so the listener, web application and request log are all in place when
         // serving begins.
         server.start();
		}
      catch (Exception e)
		{
         System.err.println(e.toString());
         // A startup failure exits with status -1, like the config failures above.
         System.exit(-1);
		}
	}
   
   /**
    * Command-line arguments are ignored; every setting comes from the configuration file.
    */
   public static void main(String[] cmdline)
   {
		new RSPWeb();
	}

   
}
