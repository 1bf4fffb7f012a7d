/*
 * Wraps one name string, set at construction and read through getName.
 */
package com.wellelia.cloud.event;

public class NamedItem {

    private String name;

    public NamedItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
