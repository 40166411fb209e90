/*
 * Holds a server's name, address and port along with index and lastRecentHistory, which stays null
 * until it is set.
 */
package com.bravefen.model;

import java.util.Calendar;

/**
 * A monitored RSP server as stored in the database; index is its place in the
 * application's server tree.
 */
public class Server extends BaseObject {
    private String name;
    private String ip;
    private int port;
    private int index;
    private Calendar lastRecentHistory;

    public Server() {
    }

    /**
     * Sets only the id, parsing it as a decimal Long with new Long(String). A null or non-numeric
     * string throws NumberFormatException, so this constructor suits ids that are already numbers.
     */
    public Server(String id) {
        setId(new Long(id));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Calendar getLastRecentHistory() {
        return lastRecentHistory;
    }

    public void setLastRecentHistory(Calendar lastRecentHistory) {
        this.lastRecentHistory = lastRecentHistory;
    }
}
