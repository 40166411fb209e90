/*
 * Holds one key and value of a server's hardware inventory; parent points back to the owning
 * Server, and the id comes from BaseObject.
 */
package com.bravefen.model;

/**
 * One hardware inventory entry (key and value) of a server.
 */
public class Hardware extends BaseObject {
    private String key;
    private String value;
    private Server parent;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Server getParent() {
        return parent;
    }

    public void setParent(Server parent) {
        this.parent = parent;
    }
}
