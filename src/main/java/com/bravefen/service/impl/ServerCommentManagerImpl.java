/*
 * Server comment service: setServerCommentDAO fills the inherited dao field, and
 * getCommentsByServer casts it back and delegates. The generic save and remove come from the base
 * class.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.ServerCommentDAO;
import com.bravefen.model.Server;
import com.bravefen.service.ServerCommentManager;

import java.util.List;

public class ServerCommentManagerImpl extends BaseManagerImpl implements
		ServerCommentManager {
	public void setServerCommentDAO(ServerCommentDAO serverCommentDAO) {
		this.dao = serverCommentDAO;
	}

	public List getCommentsByServer(Server server) {
		return ((ServerCommentDAO) dao).getCommentsByServer(server);
	}
}
