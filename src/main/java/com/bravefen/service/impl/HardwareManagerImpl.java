/*
 * Hardware service that stores the injected HardwareDAO in the inherited dao field. The generic
 * operations and the hardware queries therefore share one DAO, and each hardware method casts it
 * back and delegates unchanged.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.HardwareDAO;
import com.bravefen.model.Server;
import com.bravefen.service.HardwareManager;

import java.util.List;

public class HardwareManagerImpl extends BaseManagerImpl implements
		HardwareManager {
	public void setHardwareDAO(HardwareDAO hardwareDAO) {
		this.dao = hardwareDAO;
	}

	public List getHardwareByServer(Server server) {
		// The cast relies on dao holding a HardwareDAO; any other DAO type there throws
		// ClassCastException.
		return ((HardwareDAO) dao).getHardwareByServer(server);
	}

	public List getHardwareByCriteria(List criteria) {
		return ((HardwareDAO) dao).getHardwareByCriteria(criteria);
	}

	public List getColumnNames() {
		return ((HardwareDAO) dao).getColumnNames();
	}

	public List getServerNames() {
		return ((HardwareDAO) dao).getServerNames();
	}
}
