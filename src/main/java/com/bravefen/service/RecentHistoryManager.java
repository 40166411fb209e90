/*
 * Service contract for recent history data keyed by host, module and key: listing those values,
 * reading data after a time or between two times, and removing data by a Calendar, which returns
 * an int.
 */
package com.bravefen.service;

import java.util.Calendar;
import java.util.List;

public interface RecentHistoryManager extends BaseManager {
	public List getHosts();

	public List getModules();

	public List getKeys(String host, String module);

	public int removeOldData(Calendar calendar);

	public List getDataBetween(String host, String module, String key,
			Calendar start, Calendar end);

	public List getDataAfter(String host, String module, String key,
			Calendar start);
}
