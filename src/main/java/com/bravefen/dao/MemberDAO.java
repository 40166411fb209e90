/*
 * Combines generic persistence with Acegi authentication lookup, and fetches a Member by username.
 */
package com.bravefen.dao;

import com.bravefen.model.Member;

import net.sf.acegisecurity.providers.dao.AuthenticationDao;

public interface MemberDAO extends DAO, AuthenticationDao {
    public Member getByUsername(String username);
}
