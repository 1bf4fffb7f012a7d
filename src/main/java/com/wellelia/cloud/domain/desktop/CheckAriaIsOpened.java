/*
 * One int flag behind a getter and setter, with no logic.
 */
package com.wellelia.cloud.domain.desktop;

/**
 * Whether the box's download service (aria2) runs: status 0 when it is off.
 */
public class CheckAriaIsOpened {

    /**
     * An unset int is 0, so a reply without status reads as off.
     */
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
