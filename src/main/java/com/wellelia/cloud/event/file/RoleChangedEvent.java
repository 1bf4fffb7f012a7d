/*
 * Holds two ints with getters only; role is the raw value, with no check against the status codes
 * that UsersGroup.DataBean lists.
 */
package com.wellelia.cloud.event.file;

/**
 * The user's role in a circle changed. Group id and role are set only in the constructor.
 */
public class RoleChangedEvent {

    private int groupId;
    private int role;

    public RoleChangedEvent(int groupId, int role) {
        this.groupId = groupId;
        this.role = role;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getRole() {
        return role;
    }
}
