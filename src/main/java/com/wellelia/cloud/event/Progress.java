/*
 * Exposes one private percent through a getter.
 */
package com.wellelia.cloud.event;

public class Progress {

    private int percent;

    public int getPercent() {
        return percent;
    }
}
