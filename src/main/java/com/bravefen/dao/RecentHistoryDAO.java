/*
 * Queries time-stamped history rows by host, module and key, lists distinct hosts, modules and
 * keys, and purges rows older than a given date.
 */
package com.bravefen.dao;

import java.util.Calendar;
import java.util.List;

public interface RecentHistoryDAO extends DAO {
    public List getHosts();
    
    public List getModules();
    
    public List getKeys(String host, String module);
    
    public int removeOldData(Calendar oldestDate);
    
    public List getDataBetween(String host, String module, String key, Calendar start, Calendar end);
    
    public List getDataAfter(String host, String module, String key, Calendar start);
}
