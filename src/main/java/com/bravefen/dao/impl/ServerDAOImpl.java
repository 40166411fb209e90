/*
 * Finds one server whose name, IP and port all match exactly.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.ServerDAO;
import com.bravefen.model.Server;

import java.util.ArrayList;

public class ServerDAOImpl extends BaseDAOImpl implements ServerDAO {

    public Server getServerByNameAndIp(final String name, final String ip, final int port) {
        // The port is bound as its decimal string, so 8080 becomes "8080".
        Object args[] = { name, ip, Integer.toString(port) };
        
        ArrayList a = (ArrayList)this.getHibernateTemplate().find(
                "from Server s where s.name=? and s.ip=? and s.port=?", args);
        
        // The first match wins, and null means no server matched.
        if (a.size() > 0)
            return (Server)a.get(0);
        
        return null;
    }

}
