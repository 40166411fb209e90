/*
 * Service contract for hardware lookups by server or criteria list, plus column and server name
 * lists.
 */
package com.bravefen.service;

import com.bravefen.model.Server;

import java.util.List;

public interface HardwareManager extends BaseManager {
	public List getHardwareByServer(Server server);

	public List getHardwareByCriteria(List criteria);

	public List getColumnNames();

	public List getServerNames();
}
