/*
 * Identity of a box user for this list rests on id alone. equals and hashCode agree, so list
 * removal, contains and sets match entries by id.
 */
package com.wellelia.cloud.domain;

/**
 * A user of a box as its admin sees it (members and applicants): id, accout (phone number),
 * nick_name and avatar. Two entries are the same user when their ids match.
 */
public class UserInfo {
    public String id;
    public String accout;
    public String nick_name;
    public String avatar;

    /**
     * An entry with the same id but a different nick_name or avatar counts as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof UserInfo))
            return false;
        UserInfo other = (UserInfo) obj;
        // A null id equals only another null id.
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals; a null id gives 0.
        return id == null ? 0 : id.hashCode();
    }
}
