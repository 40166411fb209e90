/*
 * Adds retrieval of the comments attached to a given server.
 */
package com.bravefen.dao;

import com.bravefen.model.Server;

import java.util.List;

public interface ServerCommentDAO extends DAO {
    public List getCommentsByServer(Server server);
}
