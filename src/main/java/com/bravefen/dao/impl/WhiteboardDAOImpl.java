/*
 * Loads and saves one whiteboard record through Hibernate: getWhiteboard takes the lowest-id row,
 * and saveWhiteboard inserts or updates it.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.WhiteboardDAO;
import com.bravefen.model.Whiteboard;

import java.util.List;

import org.springframework.orm.hibernate.support.HibernateDaoSupport;

public class WhiteboardDAOImpl extends HibernateDaoSupport implements
		WhiteboardDAO {
	/**
	 * @see com.bravefen.dao.WhiteboardDAO#getWhiteboard()
	 */
	public Whiteboard getWhiteboard() {
		Whiteboard whiteboard;

		List results = getHibernateTemplate().find(
				"from Whiteboard order by id");

		// An empty table yields a new, unsaved Whiteboard so callers never get null; saving it
		// later creates the first row.
		if (results.size() < 1) {
			whiteboard = new Whiteboard();
		} else {
			whiteboard = (Whiteboard) results.get(0);
		}

		return whiteboard;
	}

	/**
	 * @see com.bravefen.dao.WhiteboardDAO#saveWhiteboard(com.bravefen.model.Whiteboard)
	 */
	public void saveWhiteboard(Whiteboard whiteboard) {
		getHibernateTemplate().saveOrUpdate(whiteboard);
	}
}
