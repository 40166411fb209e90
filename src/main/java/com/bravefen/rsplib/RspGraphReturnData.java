package com.bravefen.rsplib;

/**
 * One graph value of a module: its type (1 seconds, 2 microseconds, 3 MB,
 * 4 bytes, 5 percent, 6 boolean), its key and its value.
 */
public class RspGraphReturnData {
  private int type;
  private String key;
  private String data;

  /**
   * The type code is not checked; any int is stored, and key and data may be null.
   */
  public RspGraphReturnData(int type, String key, String data) {
    this.type = type;
    this.key = key;
    this.data = data;
  }

  public int getType() {
    return type;
  }

  public String getKey() {
    return key;
  }

  public String getData() {
    return data;
  }
}
