/*
 * Queries Hardware rows, which carry a key, a value and a parent server. Rows can be found by
 * parent or by a list of search terms joined with OR, and the class also lists distinct keys and
 * server names.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.HardwareDAO;
import com.bravefen.model.Server;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HardwareDAOImpl extends BaseDAOImpl implements HardwareDAO {
    private static Log log = 
        LogFactory.getLog(HardwareDAOImpl.class);


    public List getHardwareByServer(final Server s) {
        // The server's id is bound against the parent association.
        Object[] args = { s.getId() };
        
        return this.getHibernateTemplate().find(
                "from Hardware i where i.parent=?", args);
    }
    
    public List getHardwareByCriteria(final List searches) {
        // assemble our query
        Iterator it;
        List lst;
        StringBuffer sb = new StringBuffer("from Hardware i where ");
        Vector vec = new Vector();
        boolean first = true;
        
        it = searches.iterator();
        while (it.hasNext()) {
            if (first)
                first = false;
            else
                sb.append("or ");
            
            lst = (List)it.next();
            
            // Each search element is a List. With one entry it matches the key exactly; otherwise
            // the key must equal entry 0 and the value must contain entry 1. For example,
            // [[cpu],[mem,512]] builds "i.key=? or (i.key=? and i.value like ?)" with the
            // parameters cpu, mem and %512%.
            if (lst.size() == 1) {
                sb.append("i.key=? ");
                vec.add((String)lst.get(0));
            } else {
                sb.append("(i.key=? and i.value like ?) ");
                vec.add((String)lst.get(0));
                vec.add("%" + (String)lst.get(1) + "%");
            }
        }
        
        return this.getHibernateTemplate().find(sb.toString(), vec.toArray());
    }
    
    public List getColumnNames() {
        return this.getHibernateTemplate().find("select distinct i.key from Hardware i");
    }

    public List getServerNames() {
        return this.getHibernateTemplate().find("select distinct i.parent.name from Hardware i");
    }

}
