/*
 * Serves time series of RecentHistory rows, each identified by host, module and graph key, and
 * prunes old rows. The distinct-value queries list what can be requested, and getDataBetween and
 * getDataAfter return one series in time order. removeOldData deletes each expired row through the
 * inherited remove before flushing the session.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.RecentHistoryDAO;
import com.bravefen.model.RecentHistory;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecentHistoryDAOImpl extends BaseDAOImpl implements RecentHistoryDAO {
    private static Log log = 
        LogFactory.getLog(RecentHistoryDAOImpl.class);

    public List getHosts() {
        return this.getHibernateTemplate().find("select distinct rh.host from RecentHistory rh");
    }

    public List getModules() {
        return this.getHibernateTemplate().find("select distinct rh.module from RecentHistory rh");
    }

    /**
     * Keys are the distinct graphkey values recorded for this host and module pair.
     */
    public List getKeys(final String host, final String module) {
        Object[] args = { host, module };
        return this.getHibernateTemplate().find("select distinct rh.graphkey from RecentHistory rh" +
                " where rh.host=? and rh.module=?", args);
    }

    public int removeOldData(final Calendar oldestDate) {
        Object[] args = { oldestDate };
        // Loads every row strictly older than oldestDate into memory before deleting them one at a
        // time.
        List l = this.getHibernateTemplate().find("from RecentHistory rh where rh.time<?",
                args);
        if (l == null)
            return 0;
        
        Iterator it = l.iterator();
        while (it.hasNext()) {
            // Each call reloads the row by class and id and deletes that instance.
            this.remove((RecentHistory)it.next());
        }
        
        // force a flush of the removals
        try {
            // Sends the deletes now instead of at session end. A flush failure is logged as an
            // error, and 0 is returned since no removal is confirmed.
            this.getSession().flush();
        } catch (HibernateException e) {
            log.error("Caught exception while flushing the database: " + e.getMessage());
            return 0;
        }
        
        // The count is the number of rows found, so 40 expired rows return 40 after a successful
        // flush.
        return l.size();
    }

    public List getDataBetween(final String host, final String module, final String key,
            final Calendar start, final Calendar end) {
        Object[] args = { host, module, key, start, end };
        // Both bounds are exclusive, so a row stamped exactly at start or end is left out.
        return this.getHibernateTemplate().find("from RecentHistory rh where rh.host=?" +
                " and rh.module=? and rh.graphkey=? and rh.time>? and rh.time<? order by time", args);
    }

    public List getDataAfter(final String host, final String module, final String key,
            final Calendar start) {
        Object[] args = { host, module, key, start};
        return this.getHibernateTemplate().find("from RecentHistory rh where rh.host=?" +
                " and rh.module=? and rh.graphkey=? and rh.time>? order by time",
                args);
    }

}
