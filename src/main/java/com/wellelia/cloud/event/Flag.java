/*
 * Wraps one boolean, set at construction and read through isEnabled.
 */
package com.wellelia.cloud.event;

public class Flag {
    private boolean enabled;

    public Flag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
