/*
 * Carries only the id the circle service gives a new circle.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * The circle service's answer to creating a family circle: the new circle's id.
 */
public class CreateGroup {

    /**
     * Stays 0 when the reply has no id.
     */
    private int group_id;

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }
}
