/*
 * A mutable name-and-number pair with value equality. equals and hashCode both use the two fields,
 * so equal contacts collapse to one entry in hash-based sets.
 */
package com.wellelia.cloud.domain;

/**
 * One phone contact as backed up: a name and a number. Two contacts are equal when both match.
 */
public class ContactBean {
    private String name;
    private String number;

    public ContactBean() {
    }

    public ContactBean(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContactBean))
            return false;
        ContactBean other = (ContactBean) obj;
        // Null-aware: two null names (or two null numbers) count as equal, and a null against a
        // non-null counts as different.
        return (name == null ? other.name == null : name.equals(other.name))
                && (number == null ? other.number == null : number.equals(other.number));
    }

    @Override
    public int hashCode() {
        // Consistent with equals, with null fields hashing as 0. For example, name null and number
        // null give 31*0+0 = 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (number == null ? 0 : number.hashCode());
    }
}
