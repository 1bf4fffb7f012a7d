/*
 * Holds a remembered login entry whose identity is its phone number alone. equals and hashCode
 * both use only account, so a set or list lookup treats two entries with different passwords or
 * avatars as one.
 */
package com.wellelia.cloud.domain;

/**
 * An account remembered on the login screen: the phone number, the password when the user asked
 * to remember it (else null) and the avatar. Two entries are the same account when the numbers
 * match.
 */
public class PreferenceAccount {
    public String account;
    public String pwd;
    public String avatar;

    public PreferenceAccount(String account, String pwd, String avatar) {
        this.account = account;
        this.pwd = pwd;
        this.avatar = avatar;
    }

    public String getPwd() {
        return pwd;
    }

    /**
     * Ignores pwd and avatar: ("138", "x", a) equals ("138", null, b), so replacing an entry in a
     * collection matches it by number.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PreferenceAccount))
            return false;
        PreferenceAccount other = (PreferenceAccount) obj;
        // A null account equals only another null account, with no exception.
        return account == null ? other.account == null : account.equals(other.account);
    }

    /**
     * Must stay consistent with equals so hash-based collections find the entry; a null account
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return account == null ? 0 : account.hashCode();
    }
}
