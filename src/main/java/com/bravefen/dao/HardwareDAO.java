/*
 * Adds hardware lookups by owning server or by key/value criteria, plus listings of distinct keys
 * and server names.
 */
package com.bravefen.dao;

import com.bravefen.model.Server;

import java.util.List;

public interface HardwareDAO extends DAO {
    List getHardwareByServer(Server s);
    
    List getHardwareByCriteria(List searches);
    
    List getColumnNames();
    
    List getServerNames();
}
