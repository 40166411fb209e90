/*
 * Service contract adding retrieval of the comments attached to a Server.
 */
package com.bravefen.service;

import com.bravefen.model.Server;

import java.util.List;

public interface ServerCommentManager extends BaseManager {
	public List getCommentsByServer(Server server);
}
