/*
 * Plain bean with setters and getters only. Nothing here checks that name and real_path agree with
 * each other.
 */
package com.wellelia.cloud.domain.sharecircle;

/**
 * One box file to share into a family circle: its name, category type and real path on the box.
 */
public class Share {

    private String name;
    /**
     * type is a raw int whose meaning is set by the code that fills it; unset, it reads 0.
     */
    private int type;
    private String real_path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getReal_path() {
        return real_path;
    }

    public void setReal_path(String real_path) {
        this.real_path = real_path;
    }
}
