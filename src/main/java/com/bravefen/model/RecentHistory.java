/*
 * Holds one timed graph value reported for a host and module, with its id coming from BaseObject.
 * type and graphkey name the graph, and data holds the number as a float. The empty constructor
 * leaves every field at its default, while the six-argument constructor fills every field except
 * the id.
 */
package com.bravefen.model;

import java.util.Calendar;

/**
 * One graph value a module reported, kept for the recent history charts.
 */
public class RecentHistory extends BaseObject {
    private String host;
    private String module;
    private Calendar time;
    private int type;
    private String graphkey;
    /**
     * A float keeps only about seven significant digits, so large readings such as microsecond
     * counts can be rounded when stored here.
     */
    private float data;

    public RecentHistory() {
    }

    public RecentHistory(String host, String module, Calendar time, int type,
            String graphkey, float data) {
        this.host = host;
        this.module = module;
        this.time = time;
        this.type = type;
        this.graphkey = graphkey;
        this.data = data;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Calendar getTime() {
        return time;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getGraphkey() {
        return graphkey;
    }

    public void setGraphkey(String graphkey) {
        this.graphkey = graphkey;
    }

    public float getData() {
        return data;
    }

    public void setData(float data) {
        this.data = data;
    }
}
