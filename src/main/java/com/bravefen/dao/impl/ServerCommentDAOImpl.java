/*
 * Lists ServerComment rows whose parent is the given server, matched by binding the server's id.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.ServerCommentDAO;
import com.bravefen.model.Server;

import java.util.List;

public class ServerCommentDAOImpl extends BaseDAOImpl implements ServerCommentDAO {
    public List getCommentsByServer(final Server s) {
        Object args[] = { s.getId() };
        
        return this.getHibernateTemplate().find(
                "from ServerComment sc where sc.parent=?", args);
    }
}
