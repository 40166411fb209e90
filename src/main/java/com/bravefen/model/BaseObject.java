package com.bravefen.model;

import java.io.Serializable;

/**
 * Base class of the persistent model objects: holds the database id.
 */
public class BaseObject implements Serializable {
    /**
     * Null until setId is called; subclasses with a String constructor fill it by parsing that
     * text.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
