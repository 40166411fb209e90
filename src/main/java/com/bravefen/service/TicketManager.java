/*
 * Service contract adding ticket search by TicketSearch criteria, sort key and direction.
 */
package com.bravefen.service;

import com.bravefen.application.util.TicketSearch;

import java.util.List;

public interface TicketManager extends BaseManager {
	public List search(TicketSearch ts, int sortBy, boolean sortAscending);
}
