package com.bravefen.rsplib;

/**
 * This class represents a threshold within a module.
 */
public class RspThreshold {
  /**
   * The value is the threshold key as sent by the server, and it is the key used to match
   * thresholds between polls.
   */
  private String value; //Crossed value
  private boolean crossed; //True if currently crossed
  private boolean lastCrossed; //Crossed in last check?
  /**
   * Crossing delay in ms, or -1 when the threshold has no timer.
   */
  private long crossTime; //Amount of time after crossed it will notify

  /**
   * This simple constructor allows you to set all of the required parameters for
   * a threshold
   * @param value Threshold value.
   * @param crossed True if threshold is met.
   * @param lastCrossed If threshold was met prior to this check.
   * @param crossTime Amount of time until notification.
   */
  public RspThreshold(String value, boolean crossed, boolean lastCrossed, long crossTime) {
    this.value = value;
    this.crossed = crossed;
    this.lastCrossed = lastCrossed;
    this.crossTime = crossTime;
  }

  /**
   * Returns this threshold's value.
   * @return Threshold value
   */
  public String getValue() {
    return value;
  }

  /**
   * Sets this threshold's value.
   * @param v Threshold value
   */
  public void setValue(String v) {
    value = v;
  }


  /**
   * Returns this threshold's crossed status.
   * @return True if currently crossed.
   */
  public boolean isCrossed() {
    return crossed;
  }


  /**
   * Sets this threshold's crossed status.
   * @param c True if currently crossed.
   */
  public void setCrossed(boolean c) {
    crossed = c;
  }


  /**
   * Returns this threshold's cross time in ms.
   * @return Threshold "millis till notify"
   */
  public long getCrossTime() {
    return crossTime;
  }


  /**
   * Sets this threshold's cross time in ms.
   * @param c Threshold "millis till notify"
   */
  public void setCrossTime(long c) {
    crossTime = c;
  }


  /**
   * Returns true if threshold was crossed last iteration.
   * @return True if threshold was crossed last
   */
  public boolean wasCrossedLast() {
    // Filled in from isCrossed of the threshold with the same value in the previous poll, or false
    // when there is none.
    return lastCrossed;
  }


  /**
   * Sets the last cross status.
   * @param i Whether threshold was crossed the last check
   */
  public void setCrossedLast(boolean i) {
    lastCrossed = i;
  }
}
