/*
 * Wraps one text flag behind a getter and setter, with no logic; it stays null until set.
 */
package com.wellelia.cloud.domain;

/**
 * The box's answer to the online probe: on "1" when it is reachable.
 */
public class PcsIsOnLineBean {

    private String on;

    public String getOn() {
        return on;
    }

    public void setOn(String on) {
        this.on = on;
    }
}
