/*
 * Adds ticket search by TicketSearch criteria, with an integer sort method and a reverse flag.
 */
package com.bravefen.dao;

import com.bravefen.application.util.TicketSearch;

import java.util.List;

public interface TicketDAO extends DAO {
    public List search(TicketSearch search, int sortMethod, boolean reverse);
}
