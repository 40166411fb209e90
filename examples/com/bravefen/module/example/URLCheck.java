/*
 * Example module for the RSP agent, built on the module library com.bravefen.module: it checks one
 * URL the way com.bravefen.IntegCheck.ICURL describes it and reports through
 * com.bravefen.module.RspModuleBackend.
 *
 * The agent runs it once per poll (e.g. location = java com.bravefen.module.example.URLCheck,
 * with CLASSPATH holding the project's classes) and gives it this config:
 *   name     a name for the check (default: the URL)
 *   url      the URL to fetch
 *   error    comma-separated keywords; one of them in the page is an error
 *   require  comma-separated keywords the page must hold
 *   retries  how many more times to try a URL that can't be fetched (default 0)
 *   timeout  seconds to wait for the page (default 10)
 * It reports the response time in microseconds as the graph value "response time", and crosses
 * every threshold it is given while the check fails.
 */
package com.bravefen.module.example;

import com.bravefen.IntegCheck.ICURL;
import com.bravefen.module.RspGraphReturnData;
import com.bravefen.module.RspModuleBackend;
import com.bravefen.module.RspModuleException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one check per process: read config, fetch, judge, report. Only RspModuleException is caught
 * here, so any other exception ends the run without posting a message.
 */
public class URLCheck {

  public static void main(String[] args) {
    try {
      RspModuleBackend rsp = new RspModuleBackend("URLCheck");
      String url = rsp.getConfigValue("url");
      if (url == null) {
        rsp.log(RspModuleBackend.ERROR, "No url in the module's config");
        rsp.giveData("No url configured");
        rsp.postMessage();
        return;
      }
      String name = rsp.getConfigValue("name");
      // Unset or unparsable retries and timeout become 0 and 10. No user ID or password is passed,
      // and fetch sends none.
      ICURL check = new ICURL(name == null ? url : name, url, rsp.getConfigValue("error"),
        rsp.getConfigValue("require"), number(rsp.getConfigValue("retries"), 0),
        number(rsp.getConfigValue("timeout"), 10), null, null);

      long start = System.nanoTime();
      String page = fetch(check, rsp);
      // The time covers every attempt, retries included. For example, 1,234,567 ns becomes 1234
      // microseconds and shows as "1 ms".
      long micros = (System.nanoTime() - start) / 1000;
      check.setLastChecked();
      judge(check, page);

      String result;
      if (check.getErrorType() == ICURL.ERROR_NONE)
        result = "OK: " + check.getURL() + " answered in " + micros / 1000 + " ms";
      else
        result = "FAILED: " + check.getURL() + " " + check.getErrorCode();

      String[] thresholds = rsp.getThresholds();
      // The check is new on each run, so a threshold is crossed only when this run failed; after a
      // success none is set.
      for (int i = 0; i < thresholds.length; i++) {
        if (check.getErrorType() != ICURL.ERROR_NONE)
          check.crossedThresh(thresholds[i]);
        if (check.isThreshCrossed(thresholds[i]))
          rsp.setThreshold(thresholds[i], false);
      }
      rsp.giveData(check.getName() + " - " + result);
      rsp.giveGraphData(new RspGraphReturnData(2, "response time", Long.toString(micros)));
      rsp.postMessage();
    } catch (RspModuleException e) {
      System.err.println("URLCheck: " + e.getMessage());
      System.exit(1);
    }
  }

  /** The page's text, trying again while retries remain; null when it can't be fetched. */
  private static String fetch(ICURL check, RspModuleBackend rsp) {
    while (true) {
      try {
        HttpURLConnection c = (HttpURLConnection)new URL(check.getURL()).openConnection();
        c.setConnectTimeout(check.getTimeout().intValue() * 1000);
        c.setReadTimeout(check.getTimeout().intValue() * 1000);
        // A status of 400 or above becomes an IOException, so it is retried and reported like a
        // network failure.
        if (c.getResponseCode() >= 400)
          throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reading stops once 1048576 bytes are held. The last chunk can add up to 8191 bytes more,
        // and keywords past that point are never seen.
        for (int n = in.read(buf); n != -1 && page.size() < (1 << 20); n = in.read(buf))
          page.write(buf, 0, n);
        in.close();
        return page.toString("ISO-8859-1");
      } catch (IOException | RuntimeException e) {
        check.setErrorCode("could not be fetched (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")");
        // Total attempts are retries + 1. Each failure overwrites the error code, so the report
        // shows the last one.
        if (check.getRemainingRetries() <= 0)
          return null;
        check.decreaseRemainingRetries();
        rsp.log(RspModuleBackend.NOTE, check.getName() + ": trying again, " + check.getErrorCode());
      }
    }
  }

  /** Sets the check's error type and code from the page. */
  private static void judge(ICURL check, String page) {
    if (page == null) {
      check.setErrorType(ICURL.ERROR_RETRIEVE);
      return;
    }
    // Error keywords are checked before required ones, so a page with both reports the error
    // keyword. Empty keywords, such as the one "a,,b" yields, are skipped.
    String[] errors = check.getErrorKeywords();
    for (int i = 0; errors != null && i < errors.length; i++) {
      if (errors[i].length() > 0 && page.contains(errors[i])) {
        check.setErrorType(ICURL.ERROR_ERROR_KEYWORDS);
        check.setErrorCode("holds the error keyword \"" + errors[i] + "\"");
        return;
      }
    }
    String[] required = check.getRequireKeywords();
    for (int i = 0; required != null && i < required.length; i++) {
      if (required[i].length() > 0 && !page.contains(required[i])) {
        check.setErrorType(ICURL.ERROR_REQUIRE_KEYWORDS);
        check.setErrorCode("lacks the required keyword \"" + required[i] + "\"");
        return;
      }
    }
    check.setErrorType(ICURL.ERROR_NONE);
  }

  private static Integer number(String s, int dflt) {
    try {
      // Null or non-numeric text, e.g. "ten", yields the default; surrounding spaces are trimmed
      // first.
      return Integer.valueOf(s.trim());
    } catch (RuntimeException e) {
      return Integer.valueOf(dflt);
    }
  }
}
