/*
 * Wraps one authority string so that a Member's set can hand it to Acegi Security as a
 * GrantedAuthority; toString gives the same string.
 */
package com.bravefen.model;

import net.sf.acegisecurity.GrantedAuthority;

/**
 * One authority (see Constants) granted to a member.
 */
public class Authority extends BaseObject implements GrantedAuthority {
    private String authority;

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String toString() {
        return authority;
    }
}
