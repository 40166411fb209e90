/*
 * Member service: setMemberDAO fills the inherited dao field, and getByUsername casts it back to
 * MemberDAO and delegates the lookup.
 */
package com.bravefen.service.impl;

import com.bravefen.dao.MemberDAO;
import com.bravefen.model.Member;
import com.bravefen.service.MemberManager;

public class MemberManagerImpl extends BaseManagerImpl implements MemberManager {
	public void setMemberDAO(MemberDAO memberDAO) {
		this.dao = memberDAO;
	}

	public Member getByUsername(String username) {
		return ((MemberDAO) dao).getByUsername(username);
	}
}
