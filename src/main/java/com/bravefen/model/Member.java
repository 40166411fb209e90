/*
 * Describes a member account that Acegi Security reads through UserDetails. getUsername returns
 * the login, getPassword the stored password, and getAuthorities turns the set of granted
 * authorities into an array. Each of the four account status checks returns a constant true, so
 * nothing in this class marks an account as expired, locked or disabled. The remaining fields are
 * preferences: a refresh interval and a grid of booleans that choose which ticket changes the
 * member wants to be emailed about.
 */
package com.bravefen.model;

import java.util.HashSet;
import java.util.Set;

import net.sf.acegisecurity.GrantedAuthority;
import net.sf.acegisecurity.UserDetails;

/**
 * A user account: its login, password, authorities and preferences.
 */
public class Member extends BaseObject implements UserDetails {
    private String login;
    private String password;
    private String email;
    /**
     * New members start at 60; setAutoRefreshInterval stores any int without checking its range.
     */
    private int autoRefreshInterval = 60;
    /**
     * Raw Set that starts empty. addGrantedAuthority adds to it, while setGrantedAuthorities
     * replaces it outright, so after a replacement, adds go into the caller's set, and
     * getGrantedAuthorities hands out the live set rather than a copy.
     */
    private Set grantedAuthorities = new HashSet();

    /**
     * Stands apart from the grid below. Like every boolean preference here, it starts false until
     * a setter changes it.
     */
    private boolean onlyEmailOthersChanges;
    /**
     * The twelve flags from here on form a grid: ticket kind (created, assigned, other) by change
     * (creation, comments, state, severity), each with a plain getter and setter.
     */
    private boolean createdTicketsEmailOnCreation;
    private boolean createdTicketsEmailOnComments;
    private boolean createdTicketsEmailOnState;
    private boolean createdTicketsEmailOnSeverity;
    private boolean assignedTicketsEmailOnCreation;
    private boolean assignedTicketsEmailOnComments;
    private boolean assignedTicketsEmailOnState;
    private boolean assignedTicketsEmailOnSeverity;
    private boolean otherTicketsEmailOnCreation;
    private boolean otherTicketsEmailOnComments;
    private boolean otherTicketsEmailOnState;
    private boolean otherTicketsEmailOnSeverity;

    /**
     * Builds a new array sized to the set on each call; an empty set gives an empty array. toArray
     * throws ArrayStoreException if the set holds an element that is not a GrantedAuthority.
     */
    public GrantedAuthority[] getAuthorities() {
        return (GrantedAuthority[])grantedAuthorities.toArray(
                new GrantedAuthority[grantedAuthorities.size()]);
    }

    public Set getGrantedAuthorities() {
        return grantedAuthorities;
    }

    public void setGrantedAuthorities(Set grantedAuthorities) {
        this.grantedAuthorities = grantedAuthorities;
    }

    public void addGrantedAuthority(Authority authority) {
        grantedAuthorities.add(authority);
    }

    /**
     * Returns the login field, the same value as getLogin, so the login is the name Acegi Security
     * sees for this account.
     */
    public String getUsername() {
        return login;
    }

    public boolean isAccountNonExpired() {
        return true;
    }

    public boolean isAccountNonLocked() {
        return true;
    }

    public boolean isCredentialsNonExpired() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getAutoRefreshInterval() {
        return autoRefreshInterval;
    }

    public void setAutoRefreshInterval(int autoRefreshInterval) {
        this.autoRefreshInterval = autoRefreshInterval;
    }

    /**
     * Boolean preferences use get rather than is as their getter prefix; both spellings fit the
     * JavaBeans naming for boolean properties.
     */
    public boolean getOnlyEmailOthersChanges() {
        return onlyEmailOthersChanges;
    }

    public void setOnlyEmailOthersChanges(boolean b) {
        onlyEmailOthersChanges = b;
    }

    public boolean getCreatedTicketsEmailOnCreation() {
        return createdTicketsEmailOnCreation;
    }

    public void setCreatedTicketsEmailOnCreation(boolean b) {
        createdTicketsEmailOnCreation = b;
    }

    public boolean getCreatedTicketsEmailOnComments() {
        return createdTicketsEmailOnComments;
    }

    public void setCreatedTicketsEmailOnComments(boolean b) {
        createdTicketsEmailOnComments = b;
    }

    public boolean getCreatedTicketsEmailOnState() {
        return createdTicketsEmailOnState;
    }

    public void setCreatedTicketsEmailOnState(boolean b) {
        createdTicketsEmailOnState = b;
    }

    public boolean getCreatedTicketsEmailOnSeverity() {
        return createdTicketsEmailOnSeverity;
    }

    public void setCreatedTicketsEmailOnSeverity(boolean b) {
        createdTicketsEmailOnSeverity = b;
    }

    public boolean getAssignedTicketsEmailOnCreation() {
        return assignedTicketsEmailOnCreation;
    }

    public void setAssignedTicketsEmailOnCreation(boolean b) {
        assignedTicketsEmailOnCreation = b;
    }

    public boolean getAssignedTicketsEmailOnComments() {
        return assignedTicketsEmailOnComments;
    }

    public void setAssignedTicketsEmailOnComments(boolean b) {
        assignedTicketsEmailOnComments = b;
    }

    public boolean getAssignedTicketsEmailOnState() {
        return assignedTicketsEmailOnState;
    }

    public void setAssignedTicketsEmailOnState(boolean b) {
        assignedTicketsEmailOnState = b;
    }

    public boolean getAssignedTicketsEmailOnSeverity() {
        return assignedTicketsEmailOnSeverity;
    }

    public void setAssignedTicketsEmailOnSeverity(boolean b) {
        assignedTicketsEmailOnSeverity = b;
    }

    public boolean getOtherTicketsEmailOnCreation() {
        return otherTicketsEmailOnCreation;
    }

    public void setOtherTicketsEmailOnCreation(boolean b) {
        otherTicketsEmailOnCreation = b;
    }

    public boolean getOtherTicketsEmailOnComments() {
        return otherTicketsEmailOnComments;
    }

    public void setOtherTicketsEmailOnComments(boolean b) {
        otherTicketsEmailOnComments = b;
    }

    public boolean getOtherTicketsEmailOnState() {
        return otherTicketsEmailOnState;
    }

    public void setOtherTicketsEmailOnState(boolean b) {
        otherTicketsEmailOnState = b;
    }

    public boolean getOtherTicketsEmailOnSeverity() {
        return otherTicketsEmailOnSeverity;
    }

    public void setOtherTicketsEmailOnSeverity(boolean b) {
        otherTicketsEmailOnSeverity = b;
    }
}
