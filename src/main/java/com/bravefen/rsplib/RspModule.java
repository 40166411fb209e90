package com.bravefen.rsplib;

import java.util.Vector;

/**
 * A C struct return type
 */
public class RspModule {
    private String name;
    private String data;
    private boolean thresh;
    /**
     * Neither constructor sets thresholds or graphData, so both stay null until the package calls
     * their setters.
     */
    private Vector thresholds;
    private Vector graphData;

    protected void setThresholds(Vector t) { thresholds = t; }
    /**
     * Returns the stored Vector itself, so changes made through it also change this module.
     */
    public Vector getThresholds() { return thresholds; }

    protected void setGraphData(Vector g) { graphData = g; }
    public Vector getGraphData() { return graphData; }

    protected void setName(String n) { name = n; }
    public String getName() { return name; }

    protected void setData(String d) { data = d; }
    public String getData() { return data; }

    protected void setThresh(boolean b) { thresh = b; }
    public boolean threshCrossed() { return thresh; }

    /**
     * Default constructor creates a blank RspModule with no name, no data,
     * and thresh is false.
     */
    RspModule() {
        data = null;
        name = null;
        thresh = false;
    }

    /**
     * @param module  name of the module
     * @param result  module's data
     * @param t       thresh value
     */
    RspModule(String module, String result, boolean t) {
        name = module;
        data = result;
        thresh = t;
    }
}
