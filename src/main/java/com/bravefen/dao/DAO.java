/*
 * Declares generic persistence operations on BaseObject entities, which every other DAO interface
 * here except WhiteboardDAO extends.
 */
package com.bravefen.dao;

import com.bravefen.model.BaseObject;

import java.util.List;

import net.sf.hibernate.LockMode;

/**
 * Common interface for all database accessors.
 */
public interface DAO {

    List list(BaseObject o);
    
    BaseObject get(BaseObject o);
    
    void save(BaseObject o);
    
    void remove(BaseObject o);
    
    void lock(BaseObject o, LockMode m);
}
