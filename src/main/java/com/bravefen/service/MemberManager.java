/*
 * Service contract adding a lookup of a Member by username.
 */
package com.bravefen.service;

import com.bravefen.model.Member;

public interface MemberManager extends BaseManager {
	public Member getByUsername(String username);
}
