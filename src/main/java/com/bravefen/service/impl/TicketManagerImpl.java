package com.bravefen.service.impl;

import com.bravefen.application.util.TicketSearch;
import com.bravefen.dao.TicketDAO;
import com.bravefen.service.TicketManager;

import java.util.List;

/**
 * Search returns every ticket when no criteria are set, as the DAO does.
 */
public class TicketManagerImpl extends BaseManagerImpl implements TicketManager {
	public void setTicketDAO(TicketDAO ticketDAO) {
		this.dao = ticketDAO;
	}

	public List search(TicketSearch ts, int sortBy, boolean sortAscending) {
		return ((TicketDAO) dao).search(ts, sortBy, sortAscending);
	}
}
