/*
 * Forwards each generic DAO operation to the dao field, which subclasses fill through their own
 * setters with a specific DAO. Any call made before a DAO is set throws a NullPointerException on
 * the null field. get also logs a warning when the lookup returns null.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.DAO;
import com.bravefen.model.BaseObject;
import com.bravefen.service.BaseManager;

import java.util.List;

import net.sf.hibernate.LockMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseManagerImpl implements BaseManager {
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Shared by all subclasses: each setter stores its specific DAO here, and the subclass casts
	 * it back for type-specific calls.
	 */
	protected DAO dao;

	/**
	 * @see com.bravefen.dao.DAO#get(com.bravefen.model.BaseObject)
	 */
	public BaseObject get(BaseObject o) {
		// The id is read before the lookup so the warning can report it; o must be non-null, since
		// getId is called on it directly.
		String id = "" + o.getId();
		BaseObject object = dao.get(o);
		if (object == null) {
			log.warn("Id '" + id + "' not found in database.");
		}
		return object;
	}

	/**
	 * @see com.bravefen.dao.DAO#list(com.bravefen.model.BaseObject)
	 */
	public List list(BaseObject object) {
		return dao.list(object);
	}

	/**
	 * @see com.bravefen.dao.DAO#save(com.bravefen.model.BaseObject)
	 */
	public void save(BaseObject object) {
		dao.save(object);
	}

	/**
	 * @see com.bravefen.dao.DAO#remove(com.bravefen.model.BaseObject)
	 */
	public void remove(BaseObject object) {
		dao.remove(object);
	}

	/**
	 * @see com.bravefen.dao.DAO#lock(com.bravefen.model.BaseObject,
	 *      net.sf.hibernate.LockMode)
	 */
	public void lock(BaseObject object, LockMode lockMode) {
		dao.lock(object, lockMode);
	}
}
