package com.bravefen.module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Back-end class for a RSPwatch module.
 * 
 * This class is to be used on the module side of the binary-pipe protocols.
 * 
 * The first step is to create a new RspModuleBackend instance. The constructor requires one parameter,
 * which is a String specifying the name of the module.
 */
public class RspModuleBackend {
	/** Log level NOTE value. */
	public static final int NOTE = 0;
	
	/** Log level WARN value. */
	public static final int WARN = 1;
	
	/** Log level ERROR value. */
	public static final int ERROR = 2;

	/** The command line argument passed to the module. */
	private String argument;
	
	/** The data that will be sent back to rspd, set via giveData(). */
	private String dataToSend;
	
	/** The polltime given by rspd. */
	private int polltime;
	
	/** The timeout value. */
	private int timeout;
	
	/** A list of RspGraphReturnData objects to send to rspd. */
	private Vector graphDataToSend;
	
	/** A list of threshold Strings, with a status. */
	private Vector thresholds;
	
	/** A list of ConfigElement objects. */
	private Vector configList;
	
	/** The maximum number of characters of the module name. */
	private static int MAX_MODULE_NAME = 256;
	
	/** The maximum number of characters of module data to send when postMessage() is called. */
	private static int MAX_MODULE_DATA = 1024;
	
	/** The maximum number of characters of graph key data to send when postMessage() is called. */
	private static int MAX_GRAPH_KEY = 256;
	
	/** The maximum number of characters of graph data to send when postMessage() is called. */
	private static int MAX_GRAPH_DATA = 256;
	
	/**
	 * Private class used by RspModuleBackend to store thresholds.
	 *
	 * Each threshold has an internal boolean as to whether it was set or not.
	 * If the threshold is set twice in a row, that data is lost.
	 * 
	 * Each threshold also has a boolean as to the status of this threshold.  This means
	 * whether the module developer wants to force an alert or not.
	 */
	private class Threshold {
		/** The text of the threshold. */
		private String threshold;
		
		/** Whether this threshold was set or not. Since the default value is not set, it is initialized to false. */
		private boolean crossed;
	
		/** Whether this threshold should force an alert or not. Since the default value is no alert, it is initialized to false. */
		private boolean forceAlert;
		
		/**
		 * Creates a new Threshold instance.
		 * 
		 * @param threshold The text of the threshold.
		 */
		public Threshold(String threshold) {
			this.threshold = threshold;
			crossed = false;
			forceAlert = false;
		}
		
		/**
		 * Accessor methods.
		 */
		public boolean isCrossed() { return crossed; }
		public void setCrossed(boolean b) { crossed = b; }
		public boolean isForceAlert() { return forceAlert; }
		public void setForceAlert(boolean b) { forceAlert = b; }
		public String getThreshold() { return threshold; }
	}
	
	/**
	 * Private class that encapsulates a list of Strings of configuration data from rspd.
	 */
	private class ConfigElement {
		/** The name of the configuration item. */
		public String name;
		
		/** A list of Strings of the data for the name above. */
		public Vector dataList;
		
		/**
		 * Creates a new ConfigElement instance.
		 * 
		 * @param name The name of the configuration item.
		 */
		public ConfigElement(String name) {
			this.name = name;
			dataList = new Vector();
		}
	}
	
	/**
	 * Creates a new RspModuleBackend instance.
	 * 
	 * On construction, the polltime, thresholds and configuration data are read from rspd
	 * on standard input.
	 * 
	 * @param name The name of the module.
	 * @throws RspModuleException Thrown when an error communicating with rspd occurs.
	 */
	public RspModuleBackend(String name) throws RspModuleException {
		if(name == null) {
			throw new RspModuleException("A module name must be given.");
		} else {
			dataToSend = null;
			graphDataToSend = new Vector();
			thresholds = new Vector();
			configList = new Vector();
			
			// Stays -1 if the polltime line cannot be read.
			polltime = -1;

			String stringRead = "";
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

			try {
				// Read in the polltime.
				polltime = Integer.parseInt(stdin.readLine());
				
				// Read in the thresholds and configuration data.
				// The end of input ends the read like an empty line.
				while((stringRead = stdin.readLine()) != null && stringRead.length() > 0) {
					// Lines starting with any other character are skipped.
					if(stringRead.charAt(0) == '0') {
						thresholds.add(new Threshold(stringRead.substring(1)));
					} else if(stringRead.charAt(0) == '1') {
						String stringName = stringRead.substring(1);
						
						// An empty value line, or the end of input, ends the whole read early, and
						// the pending name is dropped.
						if((stringRead = stdin.readLine()) == null || stringRead.length() < 1) {
							return;
						}
					
						String stringData = stringRead;
							
						if(configList.isEmpty()) {
							ConfigElement elem = new ConfigElement(stringName);
							elem.dataList.add(stringData);
							configList.add(elem);
						} else {
							Enumeration e = configList.elements();
							boolean foundData = false;
							ConfigElement elem = null;
							
							// Values for a repeated name are appended in arrival order, so
							// getConfigValue() returns the first one.
							while(e.hasMoreElements()) {
								elem = (ConfigElement) e.nextElement();
								
								if(elem.name.equals(stringName)) {
									foundData = true;
									break;
								}
							}
							
							if(foundData) {
								elem.dataList.add(stringData);
							} else {
								elem = new ConfigElement(stringName);
								elem.dataList.add(stringData);
								configList.add(elem);
							}
						}
					}
				}
			} catch(IOException e) {
				throw new RspModuleException("Error while communicating with rspd: " + e.getMessage());
			} catch(NumberFormatException e) {
				throw new RspModuleException("Invalid polltime from rspd: " + e.getMessage());
			} 
		}	// Else ends here.
	}
	
	/**
	 * Sends a log message to rspd, with the specified level.
	 * 
	 * @see #NOTE
	 * @see #WARN
	 * @see #ERROR
	 * @param level The log level - NOTE, WARN, or ERROR.
	 * @param message The message to send.
	 */
	public void log(int level, String message) {
		// Out-of-range levels are logged as NOTE. The line sent is "1<level>:<message>".
		if(level < RspModuleBackend.NOTE || level > RspModuleBackend.ERROR) level = RspModuleBackend.NOTE;
		
		System.out.println("1" + level + ":" + message);
	}
	
	/**
	 * Waits up to the specified number of seconds, checking each second whether
	 * the output to rspd has failed.
	 * 
	 * @param seconds The number of seconds to wait.
	 * @throws RspModuleException Thrown when the number of seconds is less than 1.
	 * @return True, if the output to rspd failed within the given time limit, else false.
	 */
	public boolean waitNextEvent(int seconds) throws RspModuleException {
		if(seconds < 1) {
			throw new RspModuleException("Invalid argument " + seconds);
		} else {
			int i = 0;
			boolean outputFailed = false;
			
			while(i < seconds) {
				try {
					// Returns early only if stdout has gone into an error state; otherwise it
					// sleeps the full number of seconds and returns false.
					if(System.out.checkError()) {
						outputFailed = true;
						break;
					} else {
						Thread.sleep(1000);
						i++;
					}
				} catch(InterruptedException e) {
					throw new RspModuleException("Unable to sleep: " + e.getMessage());
				}
			}
			
			return outputFailed;
		}
	}
	
	/**
	 * Returns the configuration data associated with the specified String.
	 * Returns the first value, if more than one value was specified.
	 * 
	 * @param configName The option in the configuration file to search for.
	 * @return The data associated with that variable, or null if none. 
	 */
	public String getConfigValue(String configName) {
		if(configList.isEmpty()) {
			return null;
		} else {
			Enumeration e = configList.elements();
			ConfigElement elem = null;
			
			while(e.hasMoreElements()) {
				elem = (ConfigElement) e.nextElement();
				
				if(elem.name.equals(configName)) {
					if(elem.dataList.isEmpty()) {
						return null;
					} else {
						return (String) elem.dataList.firstElement();
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Returns the list of configuration names specified to the module.
	 * If no configuration was given, then an empty list will be returned.
	 * 
	 * @return A list of names from the configuration.
	 */
	public String[] getConfigNames() {
		if(configList.isEmpty()) {
			return new String[0];
		} else {
			Vector v = new Vector();
			Enumeration e = configList.elements();
			
			while(e.hasMoreElements()) {
				v.add(((ConfigElement) e.nextElement()).name);
			}

			return (String[]) v.toArray(new String[0]);
		}
	}
	
	/**
	 * Retrieves the configuration data for the specified configuration name.
	 * 
	 * @param configName The configuration name to search for.
	 * @return a list of data associated with that configuration name.
	 */
	public String[] getConfigData(String configName) {
		if(configList.isEmpty()) {
			return new String[0];
		} else {
			Enumeration e = configList.elements();
			ConfigElement elem = null;
			
			while(e.hasMoreElements()) {
				elem = (ConfigElement) e.nextElement();
				
				if(elem.name.equals(configName)) {
					return (String[]) elem.dataList.toArray(new String[0]);
				}
			}
			
			return new String[0];
		}
	}
	
	/**
	 * Returns a list of thresholds for this module.  If no thresholds were specified,
	 * then an empty list is returned.
	 * 
	 * @return A list of threshold Strings.
	 */
	public String[] getThresholds() {
		if(thresholds.isEmpty()) {
			return new String[0];
		} else {
			Vector v = new Vector();
			Enumeration e = thresholds.elements();
			
			while(e.hasMoreElements()) {
				v.add(((Threshold) e.nextElement()).getThreshold());
			}

			return (String[]) v.toArray(new String[0]);
		}		
	}
	
	/**
	 * Sets the data that will be sent to rspd on the next call to postMessage().
	 * A null value is ignored.
	 * 
	 * @param dataToSend The data to send to rspd.
	 */
	public void giveData(String dataToSend) {
		if(dataToSend == null) return;
		this.dataToSend = new String(dataToSend);
	}
	
	/**
	 * Marks the specified threshold String as "crossed".
	 * 
	 * The thresholdToCross will be compared to the threshold list that was given to
	 * the module (via the constructor).
	 * 
	 * @param thresholdToCross The threshold that is to be marked as "crossed".
	 * @param forceAlert Whether this threshold should force an alert.
	 * 
	 * @throws RspModuleException Thrown when the given threshold String could not be found
	 * in the threshold list.
	 */
	public void setThreshold(String thresholdToCross, boolean forceAlert) throws RspModuleException {
		// The vector is created in the constructor, so this is never null after construction.
		if(thresholds == null) return;
		
		Enumeration e = thresholds.elements();
		boolean foundThreshold = false;
		
		while(e.hasMoreElements()) {
			Threshold t = (Threshold) e.nextElement();
			
			// Only the first threshold with matching text is marked. The crossed state lasts until
			// the next postMessage().
			if(t.getThreshold().equals(thresholdToCross)) {
				t.setCrossed(true);
				t.setForceAlert(forceAlert);
				foundThreshold = true;
				break;
			}
		}
		
		if(!foundThreshold) {
			throw new RspModuleException("Invalid threshold " + thresholdToCross);
		}
	}
	
	/**
	 * Adds a RspGraphReturnData to the list of graph data to send to rspd.
	 * 
	 * @param data The RspGraphReturnData to add to the list.
	 */
	public void giveGraphData(RspGraphReturnData data) {
		// Stores a new object built from the given one's type, key and data, so the caller may
		// reuse its own object.
		graphDataToSend.add(new RspGraphReturnData(data.getType(), data.getKey(), data.getData()));
	}
	
	/**
	 * All of the data from the previous "give" methods has been added to the
	 * final data and is send back to rspd as one message, with a delimiter.
	 * 
	 * @return True if there were no errors, else false if the pipe was broken.
	 */
	public boolean postMessage() throws RspModuleException {
		// Without data nothing is sent, and the pending graph data and threshold flags are kept
		// for a later call.
		if(dataToSend == null) {
			return true;
		}
			
		StringBuffer messageBuffer = new StringBuffer("");
		
		// Header - bit 0 is 0.
		messageBuffer.append("0");
		messageBuffer.append('\r');	// Delimiter

		if(dataToSend.length() >= MAX_MODULE_DATA) {
			// Keeps MAX_MODULE_DATA - 1 characters, so a 1024-character string is cut to 1023. The
			// same rule applies to graph key and data below.
			messageBuffer.append(dataToSend.substring(0,MAX_MODULE_DATA - 1) + "\r");
		} else {
			messageBuffer.append(dataToSend + "\r");	// Delimiter
		}

		// Add all of the threshold values.
		// The individual bits set represent the thresholds "crossed". 
		int sendValue = 0;
		if(thresholds != null) {
			// Bit n stands for the nth threshold in the order received; with three thresholds
			// where the first and third are crossed, the value is 1 + 4 = 5. An int mask covers
			// only the first 31 thresholds correctly.
			int i = 1;
			Enumeration e = thresholds.elements();
			while(e.hasMoreElements()) {
				if(((Threshold) e.nextElement()).isCrossed()) {
					sendValue += i;
				}

				i *= 2;
			}
		}
		messageBuffer.append(Integer.toString(sendValue) + "\r");	// Delimiter
		
		// Add all of the threshold values.
		// The individual bits set represent the thresholds for "force alert". 
		sendValue = 0;
		if(thresholds != null) {
			int i = 1;
			Enumeration e = thresholds.elements();
			while(e.hasMoreElements()) {
				if(((Threshold) e.nextElement()).isForceAlert()) {
					sendValue += i;
				}

				i *= 2;
			}
		}

		messageBuffer.append(Integer.toString(sendValue) + "\r");	// Delimiter
		
		if(graphDataToSend == null) {
			messageBuffer.append("0\r");	// Delimiter for 0 elements.
		} else {
			messageBuffer.append(Integer.toString(graphDataToSend.size()) + "\r");	// Delimiter
			Enumeration e = graphDataToSend.elements();
			RspGraphReturnData elem = null;
			
			while(e.hasMoreElements()) {
				elem = (RspGraphReturnData) e.nextElement(); 
				messageBuffer.append(Integer.toString(elem.getType()) + "\r");	// Delimiter.
				if(elem.getKey().length() >= MAX_GRAPH_KEY) {
					messageBuffer.append(elem.getKey().substring(0,MAX_GRAPH_KEY - 1) + "\r");
				} else {
					messageBuffer.append(elem.getKey() + "\r");	// Delimiter.
				}

				if(elem.getData().length() >= MAX_GRAPH_DATA) {
					messageBuffer.append(elem.getData().substring(0,MAX_GRAPH_DATA - 1) + "\r");
				} else {
					messageBuffer.append(elem.getData() + "\r");	// Delimiter.
				}
			}
			
			// Graph data is sent only once.
			graphDataToSend.clear();
		}

		// Loop through all the threshold's originally given, and set them to false.
		if(thresholds != null) {
			Enumeration e = thresholds.elements();
			
			while(e.hasMoreElements()) {
				Threshold t = (Threshold) e.nextElement();
				
				// Indicate the threshold has not been crossed (yet).
				t.setCrossed(false);
				
				// Reset the "forceAlert" value as well.
				t.setForceAlert(false);
			}
		}
		
		// Send the message.
		byte[] messageBytes = messageBuffer.toString().getBytes();
		System.out.write(messageBytes,0,messageBytes.length);
		System.out.print('\n');

		if(System.out.checkError()) {
			return false;
		} else {
			return true;
		}
	}

	/** Getter for polltime. */
	public int getPolltime() {
		return polltime;
	}
	
	/**
	 * Converts a time String into seconds.  This String can contain the following values:
	 * "year(s)", "week(s)", "day(s)", "hour(s)", "min(s)", "sec(s)".  The order does not matter, but each
	 * must be delimited by a comma.
	 * 
	 * For example: "1 year, 3 weeks, 5 minutes" would convert to 33372300, while
	 * "5 sec" would convert to 5.
	 * 
	 * @param timeFormat A formatted String to convert to seconds.
	 * @throws RspModuleException When a numerical value was not able to be parsed.
	 * 
	 * @return The String value converted to seconds.
	 */
	public static String timeConvert(String timeFormat) throws RspModuleException {
		long years = 0, weeks = 0, days = 0, hours = 0, mins = 0, secs = 0;
		
		if(timeFormat == null) {
			throw new RspModuleException("No data given to convert.");
		} else {
			String[] result = timeFormat.split(",");
			int positionFound = -1;
			
			for(int i = 0; i < result.length; i++) {
				// Each piece is tested in this order, and the first unit word found wins. A piece
				// with no known unit is ignored, and a repeated unit overwrites the earlier value.
				if((positionFound = result[i].indexOf("year")) != -1) {
					try {
						years = Long.parseLong(result[i].substring(0,positionFound).trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + result[i].substring(0,positionFound).trim());
					}
				} else if((positionFound = result[i].indexOf("week")) != -1) {
					try { 
						weeks = Long.parseLong(result[i].substring(0,positionFound).trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + result[i].substring(0,positionFound).trim());
					}
				} else if((positionFound = result[i].indexOf("day")) != -1) {
					try {
						days = Long.parseLong(result[i].substring(0,positionFound).trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + result[i].substring(0,positionFound).trim());
					}
				} else if((positionFound = result[i].indexOf("hour")) != -1) {
					try {
						hours = Long.parseLong(result[i].substring(0,positionFound).trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + result[i].substring(0,positionFound).trim());
					}
				} else if((positionFound = result[i].indexOf("min")) != -1) {
					try {
						mins = Long.parseLong(result[i].substring(0,positionFound).trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + result[i].substring(0,positionFound).trim());
					}
				} else if((positionFound = result[i].indexOf("sec")) != -1) {
					try {
						secs = Long.parseLong(result[i].substring(0,positionFound).trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + result[i].substring(0,positionFound).trim());
					}
				}
			} // End of for loop.

			// One year is 365.25 days (31557600 s). So "1 year, 3 weeks, 5 minutes" = 31557600 +
			// 1814400 + 300 = 33372300.
			return Long.toString((years * 31557600) + (weeks * 604800) + (days * 86400) + (hours * 3600) + (mins * 60) + secs);
		}
	}
	
	/**
	 * Converts a small (1 second or less) time String into microseconds.  See below for possible
	 * values processed by this method.  This conversion is meant for units of 1 second or less.
	 * If the String time unit should represent more, the timeConvert(String) method
	 * should be used instead.
	 * <br />
	 * The following initial Strings are handled by this method:<br />
	 * "millisecond", "msec"<br />
	 * "microsecond", "usec"<br />
	 * "nanosecond", "nsec"<br />
	 * "sec"<br />
	 * <br />
	 * For example: "1 msec" would convert to "1000.0", while
	 * "5 sec" would convert to "5000000.0".
	 * 
	 * @see #timeConvert(String)
	 * @param timeFormat A String to convert to microseconds.
	 * @return The String value converted to microseconds.
	 * @throws RspModuleException When an invalid number format or unit is specified.
	 */
	public static String smallTimeConvert(String timeFormat) throws RspModuleException {
		double time = 0;
		
		if(timeFormat == null) {
			throw new RspModuleException("No data given to convert.");
		} else {
			String unit = null;
			String numberText = null;
			double number = 0;
			// The number and the unit must be split by the first space; "5sec" has no space and is
			// rejected.
			int positionFound = timeFormat.indexOf(" ");
			
			if(positionFound == -1) {
				throw new RspModuleException("No unit given:" + timeFormat.trim());
			} else {
				unit = timeFormat.substring(positionFound).trim();
				numberText = timeFormat.substring(0,positionFound).trim();
				
				try {
					number = Double.parseDouble(numberText);
				} catch(NumberFormatException e) {
					throw new RspModuleException("Unable to parse into number: " + numberText);
				}
				
				// The more specific units are tested before plain "sec", because "sec" also
				// matches every one of them.
				if(unit.indexOf("millisec") != -1 || unit.indexOf("msec") != -1) {
					time = number * 1000; 
				} else if(unit.indexOf("microsec") != -1 || unit.indexOf("usec") != -1) {
					time = number;
				} else if(unit.indexOf("nanosec") != -1 || unit.indexOf("nsec") != -1) {
					time = number / 1000;
				} else if(unit.indexOf("sec") != -1) {
					time = number * 1000000;
				} else {
					throw new RspModuleException("Invalid unit: " + unit);
				}
				
				// Now truncate the size.
				String result = Double.toString(time);

				// Keep at most 3 digits after the decimal point.
				if(result.indexOf(".") != -1) {
					// Truncates rather than rounds; for example 0.0015 usec becomes "0.001". In
					// exponent form, such as "1.0E10", the exponent can be cut off.
					int availableChars = result.indexOf(".") + 4;
					
					if(availableChars < result.length()) {
						result = result.substring(0,availableChars);
					}
				}
				
				return result;
			}
		}		
	}
	
	/**
	 * Converts the given String from megabytes, gigabytes, or terabytes to megabytes.
	 * 
	 * If the String size is kilobytes, or lower, the smallSizeConvert(String) method
	 * should be used instead.
	 * 
	 * The following initial Strings are handled by this method:<br />
	 * "megabyte", "MB"<br />
	 * "gigabyte", "GB"<br />
	 * "terabyte", "TB"<br />
	 * 
	 * Decimals are allowed before conversion to the final String result.
	 * For example: "1 terabyte" would convert to "1048576", "1.5 gigabytes" would convert to "1536",
	 * and "50 MB" would convert into "50".
	 * 
	 * @see #smallSizeConvert(String)
	 * @param sizeFormat A String to convert to megabytes.
	 * @throws RspModuleException When an invalid number format is specified, or if there is an
	 * invalid byte unit.
	 * 
	 * @return The String value converted to megabytes.
	 */
	public static String bigSizeConvert(String sizeFormat) throws RspModuleException {
		double size = 0;
		
		if(sizeFormat == null) {
			throw new RspModuleException("No data given to convert.");
		} else {
			String unit = null;
			String numberText = null;
			double number = 0;
			int positionFound = sizeFormat.indexOf(" ");
			
			if(positionFound == -1) {
				throw new RspModuleException("No unit given: " + sizeFormat.trim());
			} else {
				unit = sizeFormat.substring(positionFound).trim();
				numberText = sizeFormat.substring(0,positionFound).trim();
				
				try {
					number = Double.parseDouble(numberText);
				} catch(NumberFormatException e) {
					throw new RspModuleException("Unable to parse into number: " + numberText);
				}
				
				if(unit.indexOf("megabyte") != -1 || unit.indexOf("MB") != -1) {
					size = number;
				} else if(unit.indexOf("gigabyte") != -1 || unit.indexOf("GB") != -1) {
					size = number * 1024;
				} else if(unit.indexOf("terabyte") != -1 || unit.indexOf("TB") != -1) {
					size = number * 1024 * 1024;
				} else {
					throw new RspModuleException("Invalid unit: " + unit);
				}
				
				// Now truncate the size to a whole number.
				String result = Double.toString(size);
				
				// Drop everything from the decimal point on.
				if(result.indexOf(".") != -1) {
					// Also cuts exponent form. For example, 1e7 TB gives "1.048576E13", which
					// becomes "1".
					result = result.substring(0,result.indexOf("."));
				}
				
				return result;
			}
		}
	}
	
	/**
	 * Converts the given String from megabytes, kilobytes or bytes to bytes.
	 * 
	 * If the String size is larger than megabytes, the bigSizeConvert(String) method
	 * should be used instead.
	 * 
	 * The following initial Strings are handled by this method:<br />
	 * "kilobyte", "KB"<br />
	 * "megabyte", "MB"<br />
	 * "byte", "b"<br />
	 * 
	 * Decimals are allowed before conversion to the final String result.
	 * For example: "4 KB" would convert to "4096", and "4000 bytes" would convert to "4000".
	 * 
	 * @see #bigSizeConvert(String)
	 * @param sizeFormat A String to convert to bytes.
	 * @throws RspModuleException When no unit or an invalid number format is specified, or if there is an
	 * invalid byte unit.
	 * 
	 * @return The String value converted to bytes.
	 */
	public static String smallSizeConvert(String sizeFormat) throws RspModuleException {
		double size = 0;
		
		if(sizeFormat == null) {
			throw new RspModuleException("No data given to convert.");
		} else {
			String unit = null;
			String numberText = null;
			double number = 0;
			int positionFound = sizeFormat.indexOf(" ");
			
			if(positionFound == -1) {
				throw new RspModuleException("No unit given: " + sizeFormat.trim());
			} else {
				unit = sizeFormat.substring(positionFound).trim();
				numberText = sizeFormat.substring(0,positionFound).trim();
				
				try {
					number = Double.parseDouble(numberText);
				} catch(NumberFormatException e) {
					throw new RspModuleException("Unable to parse into number: " + numberText);
				}
				
				if(unit.indexOf("kilobyte") != -1 || unit.indexOf("KB") != -1) {
					size = number * 1024;
				} else if(unit.indexOf("megabyte") != -1 || unit.indexOf("MB") != -1) {
					size = number * 1024 * 1024;
				} else if(unit.indexOf("byte") != -1 || unit.indexOf("b") != -1) {
					size = number; 
				} else {
					throw new RspModuleException("Invalid unit: " + unit);
				}
				
				// Now truncate the size.
				String result = Double.toString(size);
				
				// Drop the fractional part, unless the result is in exponent form.
				if(result.indexOf(".") != -1 && result.indexOf("E") == -1) {
					// Exponent-form results, at 1e7 and above, are returned unchanged, such as
					// "1.048576E7".
					result = result.substring(0,result.indexOf("."));
				}
				
				return result;
			}
		}
	}
	
	/**
	 * Converts a percent String to a percent value.  This String can contain the following units:
	 * "percent", "%"
	 * 
	 * If no unit is given, the String is taken as the value itself.  All values returned by this
	 * method are truncated to at most three decimal places.  For example, "99.9%" would convert
	 * to "0.999", while "100.0%" would be "1.0".
	 * 
	 * @param percentFormat A formatted String to convert to a percent value.
	 * @throws RspModuleException When a numerical value was not able to be parsed.
	 * 
	 * @return The String value converted to a percent value.
	 */
	public static String percentConvert(String percentFormat) throws RspModuleException {
		double percent = 0;
		
		if(percentFormat == null) {
			throw new RspModuleException("No data given to convert.");
		} else {
			// "%" is checked before "percent". A value with no unit is returned as it is, so "0.5"
			// stays 0.5 and is not divided by 100.
			int positionFound = percentFormat.trim().indexOf("%");
			
			if(positionFound == -1) {
				positionFound = percentFormat.trim().indexOf("percent");
				
				if(positionFound == -1) {
					// No "%" found, so assume this is already given as a value.
					try {
						percent = Double.parseDouble(percentFormat.trim());
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + percentFormat.trim());
					}						
				} else {
					try {
						percent = Double.parseDouble(percentFormat.trim().substring(0,positionFound).trim()) / 100; 
					} catch(NumberFormatException e) {
						throw new RspModuleException("Unable to parse into number: " + percentFormat.trim().substring(0,positionFound).trim());
					}
				}
			} else {
				try {
					percent = Double.parseDouble(percentFormat.trim().substring(0,positionFound).trim()) / 100; 
				} catch(NumberFormatException e) {
					throw new RspModuleException("Unable to parse into number: " + percentFormat.trim().substring(0,positionFound).trim());
				}
			}

			// Now truncate the percentage.
			String result = Double.toString(percent);
				
			// Keep at most 3 digits after the decimal point.
			if(result.indexOf(".") != -1) {
				// Truncation can hide digits; "99.99%" gives 0.9999, which is cut to "0.999".
				int availableChars = result.indexOf(".") + 4;
					
				if(availableChars < result.length()) {
					result = result.substring(0,availableChars);
				}
			}
			
			return result;
		} // percentFormat check ends here.
	}
	
	/**
	 * Returns a "1" if the _value_ is true, else "0" if false.  Case is not important.
	 * 
	 * The following values are handled:<br />
	 * True: "1", "up", "true", "on", "enabled"<br />
	 * False: "0", "down", "false", "off", "disabled"<br />
	 * 
	 * @param value A String containing boolean text.
	 * @throws RspModuleException Thrown if the value could not be parsed into a boolean.
	 */
	public static String boolConvert(String value) throws RspModuleException {
		// A null value throws NullPointerException, not RspModuleException.
		String bool = value.trim();
		
		if(bool.equalsIgnoreCase("1") || bool.equalsIgnoreCase("up") || bool.equalsIgnoreCase("on") || bool.equalsIgnoreCase("true") || bool.equalsIgnoreCase("enabled")) {
			return new String("1");
		} else if(bool.equalsIgnoreCase("0") || bool.equalsIgnoreCase("down") || bool.equalsIgnoreCase("off") || bool.equalsIgnoreCase("false") || bool.equalsIgnoreCase("disabled")) {
			return new String("0");		
		} else {
			throw new RspModuleException("Unable to parse data: " + bool);
		}		
	}
}
