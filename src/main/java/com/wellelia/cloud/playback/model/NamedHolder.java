/*
 * Wraps one name string, set at construction and read through getName.
 */
package com.wellelia.cloud.playback.model;

public class NamedHolder {

    private String name;

    public NamedHolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
