package com.bravefen.rsplib;

import java.util.Date;

/**
 * One history record read by RspParser: its time, its data line or its graph
 * value, and the graph value's type.
 */
public class RspParseLine {
  private Date time;
  private String data;
  private String graphData;
  private int type;

  /**
   * For data records graphData is null and type is -1; for graph records data is null, as
   * RspParser fills them.
   */
  public RspParseLine(Date time, String data, String graphData, int type) {
    this.time = time;
    this.data = data;
    this.graphData = graphData;
    this.type = type;
  }

  public Date getTime() {
    return time;
  }

  public String getData() {
    return data;
  }

  public String getGraphData() {
    return graphData;
  }

  public int getType() {
    return type;
  }
}
