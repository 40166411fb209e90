/*
 * Implements the generic DAO operations through Spring's HibernateTemplate, and subclasses inherit
 * them alongside their own entity-specific queries. list, get and remove pick the mapped entity
 * from the argument's runtime class. get and remove also need only its id, so a bare instance with
 * just the id set is enough for them.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.DAO;
import com.bravefen.model.BaseObject;

import java.util.List;

import net.sf.hibernate.LockMode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * Implementation of DAO utilizing Hibernate.
 */
public class BaseDAOImpl extends HibernateDaoSupport implements DAO {
    private static Log log = LogFactory.getLog(BaseDAOImpl.class);


    /**
     * {@inheritDoc}
     * @see com.bravefen.dao.DAO#
     *      list(com.bravefen.model.BaseObject)
     */
    public List list(final BaseObject o) {
        // The HQL entity name is the argument's fully qualified class name, so passing any Ticket
        // returns all tickets ordered by id.
        return this.getHibernateTemplate().find(
                "from " + o.getClass().getName() + " order by id");
    }

    /**
     * {@inheritDoc}
     * @see com.bravefen.dao.DAO#
     *      get(com.bravefen.model.BaseObject)
     */
    public BaseObject get(final BaseObject o) {
        // Hibernate's get returns null when no row has this id.
        return (BaseObject) this.getHibernateTemplate().get(
                o.getClass(), o.getId());
    }

    /**
     * {@inheritDoc}
     * @see com.bravefen.dao.DAO#
     *      save(com.bravefen.model.BaseObject)
     */
    public void save(final BaseObject o) {
        this.getHibernateTemplate().saveOrUpdate(o);
    }
    
    /**
     * {@inheritDoc}
     * @see com.bravefen.dao.DAO#
     *      remove(com.bravefen.model.BaseObject)
     */
    public void remove(final BaseObject o) {
        // Deletes the instance loaded by class and id rather than the argument, so a detached copy
        // carrying only an id can be removed.
        BaseObject object = (BaseObject) this.getHibernateTemplate().load(o.getClass(), o.getId());
        
        this.getHibernateTemplate().delete(object);
    }

    /**
     * {@inheritDoc}
     * @see com.bravefen.dao.DAO#
     *      lock(com.bravefen.model.BaseObject,
     *           net.sf.hibernate.LockMode)
     */
    public void lock(final BaseObject o, final LockMode m) {
        this.getHibernateTemplate().lock(o, m);
    }
}
