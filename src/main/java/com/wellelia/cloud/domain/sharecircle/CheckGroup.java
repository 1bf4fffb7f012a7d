/*
 * Maps one circle's details onto four fields with getters and setters, with no logic.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * A family circle as the circle service describes it: its name, cover icon and member count.
 */
public class CheckGroup {

    /**
     * A number here, so it stays 0 when the reply has no id.
     */
    private int group_id;
    private String name;
    private String icon;
    /**
     * The member count; it stays 0 when the reply omits it.
     */
    private int total;

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
