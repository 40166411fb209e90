package com.bravefen.IntegCheck;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a URL defined in the IntegCheck configuration.
 */
public class ICURL {
	/** No error was found from processing the URL. */
	public static final int ERROR_NONE = 0;
	
	/** The URL could not be retrieved. */
	public static final int ERROR_RETRIEVE = 1;
	
	/** An "error keyword" was found in the URL page. */
	public static final int ERROR_ERROR_KEYWORDS = 2;
	
	/** A "require keyword" was not found in the retrieved page. */
	public static final int ERROR_REQUIRE_KEYWORDS = 3;
	
	/** The name associated with the URL. */
	private String name;
	
	/** The actual URL to process. */
	private String url;
	
	/** An array of Strings specifying URL error keywords. */
	private String[] error_keywords;
	
	/** An array of Strings specifying URL require keywords. */
	private String[] require_keywords;
	
	/** Number of retries for this URL. */
	private Integer retries;
	
	/** Timeout for this URL (seconds). */
	private Integer timeout;
	
	/** User ID for password protected URLs. */
	private String userID;
	
	/** Password for password protected URLs. */
	private String userPW;
	
	/** The type of error encountered from processing this URL. */
	private int errorType;
	
	/** The error type before the most recent one was set. */
	private int lastErrorType;
	
	/** The number of retries remaining for this URL. */
	private int remainingRetries;
	
	/** The error code from processing this URL. */
	private String errorCode;
	
	/** The date of the last time that this URL was processed. */
	private Date lastChecked;
	
	/** List of threshold names that have been crossed. */
	private Vector crossedThresholds;
	
	/**
	 * Creates a new ICURL instance.
	 * 
	 * @param name The name of the URL.
	 * @param url The URL itself.
	 * @param errorKeywordsText A comma-delimited list of keywords that specify an error on the URL.
	 * @param requireKeywordsText A comma-delimited list of keywords that are required on the page.
	 * @param retries The number of retries.
	 * @param timeout The number of seconds before timing out.
	 * @param userID The ID to log in with.
	 * @param userPW The password to log in with.
	 */
	public ICURL(String name, String url, String errorKeywordsText, String requireKeywordsText, Integer retries, Integer timeout, String userID, String userPW) {
		this.name = name;
		this.url = url;
		this.retries = retries;
		this.timeout = timeout;
		this.userID = userID;
		this.userPW = userPW;
		// Unboxes retries, so a null retries throws NullPointerException here; the same holds for
		// resetRemainingRetries().
		remainingRetries = retries;

		errorType = ERROR_NONE;
		lastErrorType = ERROR_NONE;
		errorCode = null;
		
		lastChecked = null;
		crossedThresholds = new Vector();

		// Build the array of error keywords.
		if(errorKeywordsText != null && errorKeywordsText.length() > 0) {
			Vector keywords = new Vector();
			// Quotes are stripped and each piece is trimmed, so "\"a\", b" yields {"a", "b"}.
			// Empty pieces between commas are kept as empty keywords.
			String[] result = errorKeywordsText.split(",");
			
			for(int i = 0; i < result.length; i++) {
				keywords.add(result[i].replaceAll("\"", "").trim());
			}
			
			int i = 0;
			// Stays null when the text is null or empty, so callers must handle a null array
			// rather than an empty one.
			error_keywords = new String[keywords.size()];
			Enumeration e = keywords.elements();
			while(e.hasMoreElements()) {
				error_keywords[i] = (String) e.nextElement();
				i++;
			}
		}

		// Build the array of require keywords.
		if(requireKeywordsText != null && requireKeywordsText.length() > 0) {
			Vector keywords = new Vector();
			String[] result = requireKeywordsText.split(",");
			
			for(int i = 0; i < result.length; i++) {
				keywords.add(result[i].replaceAll("\"", "").trim());
			}
			
			int i = 0;
			// Stays null when the text is null or empty, so callers must handle a null array
			// rather than an empty one.
			require_keywords = new String[keywords.size()];
			
			Enumeration e = keywords.elements();
			while(e.hasMoreElements()) {
				require_keywords[i] = (String) e.nextElement();
				i++;
			}
		}
	}

	/** Accessor methods. */
	public String getName() { return name; }
	public String getURL() { return url; }
	public String[] getErrorKeywords() { return error_keywords; }
	public String[] getRequireKeywords() { return require_keywords; }
	public Integer getRetries() { return retries; }
	public Integer getTimeout() { return timeout; }
	public String getUserID() { return userID; }
	public String getUserPW() { return userPW; }
	public void setLastChecked(Date lastChecked) { this.lastChecked = lastChecked; }
	public Date getLastChecked() { return lastChecked; }	
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
	public String getErrorCode() { return errorCode; }
	
	/**
	 * Decreases the remaining number of retries by 1.
	 */
	public void decreaseRemainingRetries() {
		// Not bounded below; repeated calls drive the count negative.
		remainingRetries--;
	}
	
	/**
	 * Accessor for the remaining retries value.
	 * 
	 * @return The number of remaining retries.
	 */
	public int getRemainingRetries() {
		return remainingRetries;
	}
	
	/**
	 * Set the number of remaining retries equal to the total number of retries.
	 */
	public void resetRemainingRetries() {
		remainingRetries = retries;
	}
	
	/**
	 * Set the type of error.
	 * 
	 * @param error The type of error.
	 */
	public void setErrorType(int error) {
		// Keeps exactly one step of history, so two identical calls leave both values equal.
		lastErrorType = errorType;
		errorType = error;
	}
	
	/**
	 * Get the type of error.
	 * 
	 * @return The type of error.
	 */
	public int getErrorType() {
		return errorType;
	}
	
	/**
	 * Get the last error type.
	 * 
	 * @return The last error type.
	 */
	public int getLastErrorType() {
		return lastErrorType;
	}
	
	/**
	 * Sets the date to now.
	 */
	public void setLastChecked() {
		lastChecked = new Date();
	}
	
	/**
	 * Notes that a threshold has been crossed.
	 * 
	 * @param thresh The name of the threshold.
	 */
	public void crossedThresh(String thresh) {
		// Keeps each name at most once, so a single removeThresh() call fully clears it.
		if(!crossedThresholds.contains(thresh)) {
			crossedThresholds.add(thresh);
		}
	}
	
	/**
	 * Sets the specified threshold name as "not crossed".
	 * 
	 * @param thresh The name of the threshold.
	 */
	public void removeThresh(String thresh) {
		crossedThresholds.remove(thresh);
	}
	
	/**
	 * Queries if this IntegCheck URL has the specified threshold name
	 * marked as "crossed".
	 * 
	 * @param thresh The name of the threshold to look for.
	 * @return True, if the specified threshold is marked as crossed.
	 */
	public boolean isThreshCrossed(String thresh) { 
		return crossedThresholds.contains(thresh);
	}
}
