/*
 * Pairs an attempt count with an enabled flag, both fixed at construction.
 */
package com.wellelia.cloud.event;

public class RetryPolicy {

    private int attempts;
    private boolean enabled;

    /**
     * The attempt count is not range-checked, so zero or negative values are stored as given.
     */
    public RetryPolicy(int attempts, boolean enabled) {
        this.attempts = attempts;
        this.enabled = enabled;
    }

    public int getAttempts() {
        return attempts;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
