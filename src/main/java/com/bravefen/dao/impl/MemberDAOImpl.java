/*
 * Looks up Member rows by their login field, both for Acegi authentication and for application
 * code. The two lookups run the same query and take the first match. They differ in the cast they
 * apply and in what happens on a miss: one throws, the other returns null. Three setters accept
 * configuration values and discard them.
 */
package com.bravefen.dao.impl;

import com.bravefen.dao.MemberDAO;
import com.bravefen.model.Member;

import java.util.ArrayList;

import javax.sql.DataSource;

import net.sf.acegisecurity.UserDetails;
import net.sf.acegisecurity.providers.dao.UsernameNotFoundException;

import org.springframework.dao.DataAccessException;

public class MemberDAOImpl extends BaseDAOImpl implements MemberDAO{
    /**
     * Implementation of the Acegi Security Authentication method.
     * 
     * {@inheritDoc}
     * @see net.sf.acegisecurity.providers.dao.AuthenticationDao#
     *      loadUserByUsername(java.lang.String)
     */
    public UserDetails loadUserByUsername(String username)
            throws UsernameNotFoundException, DataAccessException {
        Object[] args = { username };
        ArrayList a = (ArrayList)this.getHibernateTemplate().find(
            "from Member m where m.login=?", args);
        
        if (a.size() > 0) {
            // If several rows share a login, only the first is used, and it is cast to
            // UserDetails.
            return (UserDetails)a.get(0);
        }
        
        throw new UsernameNotFoundException("Username Not Found");
    }
    
    /**
     * These three setters store nothing. Any DataSource or query string passed in is discarded,
     * and lookups always use the HQL query by login.
     */
    @SuppressWarnings("unused")
    public void setDataSource(DataSource dataSource) {
        
    }
    
    @SuppressWarnings("unused")
    public void setUsersByUsernameQuery(String usersByUsernameQuery) {
        
    }
    
    @SuppressWarnings("unused")
    public void setAuthoritiesByUsernameQuery(String authoritiesByUsernameQuery) {
        
    }
    
    /**
     * Get a Member object by username.
     *
     * @param username
     * @return Member
     */
    public Member getByUsername(final String username) {
        Object[] args = { username };
        ArrayList a = (ArrayList)this.getHibernateTemplate().find(
            "from Member m where m.login=?", args);
        
        if (a.size() > 0) {
            return (Member)a.get(0);
        }
        
        return null;
    }
}
