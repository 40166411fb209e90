/*
 * Service contract resolving a Server from host name, IP and port.
 */
package com.bravefen.service;

import com.bravefen.model.Server;

public interface RSPManager extends BaseManager {
	public Server getServerByNameAndIp(String host, String ip, int port);
}
