/*
 * Builds a Hibernate query over Ticket from whichever TicketSearch fields are set, runs it through
 * the inherited Hibernate template, then can narrow the hits by comment text with one extra query
 * per ticket. Each criterion adds an "and"-joined clause. The positional values in params are kept
 * in the same order as their ? placeholders.
 */
package com.bravefen.dao.impl;

import com.bravefen.application.util.TicketSearch;
import com.bravefen.dao.TicketDAO;
import com.bravefen.model.Ticket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TicketDAOImpl extends BaseDAOImpl implements TicketDAO {
	private static Log log = LogFactory.getLog(TicketDAOImpl.class);

	/**
	 * @see com.bravefen.dao.TicketDAO#search(com.bravefen.application
	 *      .util.TicketSearch, int, boolean)
	 */
	public List search(TicketSearch ts, int sortBy, boolean sortAscending) {
		// A null search returns null; with no criteria set, every ticket is returned.
		if (ts == null) {
			return null;
		}
		
		final StringBuffer sb = new StringBuffer("from Ticket t where ");
		final List params = new ArrayList();
		if (ts.getUserEquals() != null) {
			sb.append("t.assigned like ? and ");
			// Text fields are substring matches: a user of "bob" binds "%bob%", which also matches
			// "jbobs".
			params.add("%" + ts.getUserEquals() + "%");
		}
		if (ts.getHostEquals() != null) {
			sb.append("t.host like ? and ");
			params.add("%" + ts.getHostEquals() + "%");
		}
		if (ts.getEventEquals() != null) {
			sb.append("t.event like ? and ");
			params.add("%" + ts.getEventEquals() + "%");
		}
		if (ts.getTimeBefore() != null && ts.getTimeAfter() != null) {
			// Values go in the same order as the clauses below (before, then after) because
			// placeholders bind by position.
			params.add(ts.getTimeBefore());
			params.add(ts.getTimeAfter());
			sb.append("t.time < ? and ");
			sb.append("t.time > ? and ");
		} else if (ts.getTimeBefore() != null) {
			params.add(ts.getTimeBefore());
			sb.append("t.time < ? and ");
		} else if (ts.getTimeAfter() != null) {
			params.add(ts.getTimeAfter());
			sb.append("t.time > ? and ");
		}
		if (ts.getSeverityEquals() != null) {
			// Severity and open state are written into the query text, not bound, so they add
			// nothing to params.
			sb.append("t.severity=" + ts.getSeverityEquals().toString()
					+ " and ");
		}
		if (ts.getOpenEquals() != null) {
			if (ts.getOpenEquals().booleanValue()) {
				sb.append("t.open=1 and ");
			} else {
				sb.append("t.open=0 and ");
			}
		}
		// drop the trailing "and ", or "where " when no criteria are set
		sb.setLength(sb.length() - (sb.toString().endsWith("where ") ? 6 : 4));
		// Example: host "web", open true, SORT_HOST ascending gives "from Ticket t where t.host
		// like ? and t.open=1 order by host asc, id desc" with params ["%web%"].
		switch (sortBy) {
		case TicketSearch.SORT_ID:
			sb.append(" order by id ");
			break;
		case TicketSearch.SORT_TIME:
			sb.append(" order by time ");
			break;
		case TicketSearch.SORT_HOST:
			sb.append(" order by host ");
			break;
		case TicketSearch.SORT_THRESHOLD:
			sb.append(" order by threshold ");
			break;
		case TicketSearch.SORT_VALUE:
			sb.append(" order by value ");
			break;
		case TicketSearch.SORT_SEVERITY:
			sb.append(" order by severity ");
			break;
		case TicketSearch.SORT_USER:
			sb.append(" order by assigned ");
			break;
		}
		if (sortAscending) {
			sb.append("asc, ");
		} else {
			sb.append("desc, ");
		}
		sb.append("id desc");

		List results;
		// An empty params list uses the no-argument find, as when only severity or open is set.
		if (!params.isEmpty()) {
			results = getHibernateTemplate().find(sb.toString(),
					params.toArray());
		} else {
			results = getHibernateTemplate().find(sb.toString());
		}

		// Each ticket gets one TicketComment query and stays only if some comment contains the
		// text; the sorted order is kept.
		if (results.size() > 0 && ts.getCommentEquals() != null) {
			// search by comment
			Iterator it = results.iterator();
			List newResults = new ArrayList();
			while (it.hasNext()) {
				final Ticket t = (Ticket) it.next();
				final Object[] args2 = new Object[2];
				args2[0] = t.getId();
				args2[1] = "%" + ts.getCommentEquals() + "%";
				List results2 = getHibernateTemplate().find(
						"from TicketComment tc where tc.parent=?"
								+ " and tc.comment like ?", args2);
				if (results2.size() > 0) {
					newResults.add(t);
				}
			}
			results = newResults;
		}

		return results;
	}
}
