/*
 * Plain bean: three private fields, each read and written only through its getter and setter with
 * no checks, so any value, null included, passes through unchanged.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * One answer of the circle service to an invitation: the invited user and the outcome text.
 */
public class InviteGroup {

    private String user_id;
    /**
     * Nothing here limits the range of code; until setCode runs it reads 0, the Java default for
     * an int field.
     */
    private int code;
    private String description;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
