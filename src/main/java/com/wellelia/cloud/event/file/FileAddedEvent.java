/*
 * One value set in the constructor and read through getCircleId; with no setter it can't change
 * after posting.
 */
package com.wellelia.cloud.event.file;

/**
 * Files were added to a circle; the file list of that circle reloads.
 */
public class FileAddedEvent {

    private int circleId;

    public FileAddedEvent(int circleId) {
        this.circleId = circleId;
    }

    public int getCircleId() {
        return circleId;
    }
}
