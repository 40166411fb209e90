/*
 * Recent history service that keeps the injected RecentHistoryDAO in the inherited dao field.
 * Every history method casts it back and forwards its arguments unchanged, so filtering, ordering
 * and time bounds are whatever the DAO applies.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.RecentHistoryDAO;
import com.bravefen.service.RecentHistoryManager;

import java.util.Calendar;
import java.util.List;

public class RecentHistoryManagerImpl extends BaseManagerImpl implements
		RecentHistoryManager {
	public void setRecentHistoryDAO(RecentHistoryDAO recentHistoryDAO) {
		this.dao = recentHistoryDAO;
	}

	public List getHosts() {
		return ((RecentHistoryDAO) dao).getHosts();
	}

	public List getModules() {
		return ((RecentHistoryDAO) dao).getModules();
	}

	public List getKeys(String host, String module) {
		return ((RecentHistoryDAO) dao).getKeys(host, module);
	}

	public int removeOldData(Calendar calendar) {
		return ((RecentHistoryDAO) dao).removeOldData(calendar);
	}

	/**
	 * The start and end Calendars pass straight through; nothing here checks that start precedes
	 * end or that either is non-null.
	 */
	public List getDataBetween(String host, String module, String key,
			Calendar start, Calendar end) {
		return ((RecentHistoryDAO) dao).getDataBetween(host, module, key,
				start, end);
	}

	public List getDataAfter(String host, String module, String key,
			Calendar start) {
		return ((RecentHistoryDAO) dao).getDataAfter(host, module, key, start);
	}
}
