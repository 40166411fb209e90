/*
 * Server service: setServerDAO fills the inherited dao field, and getServerByNameAndIp casts it
 * back to ServerDAO and passes host, ip and port through.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.ServerDAO;
import com.bravefen.model.Server;
import com.bravefen.service.RSPManager;

public class RSPManagerImpl extends BaseManagerImpl implements RSPManager {
	public void setServerDAO(ServerDAO serverDAO) {
		this.dao = serverDAO;
	}

	public Server getServerByNameAndIp(String host, String ip, int port) {
		return ((ServerDAO) dao).getServerByNameAndIp(host, ip, port);
	}
}
