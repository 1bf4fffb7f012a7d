/*
 * Exposes one private volume value through a getter.
 */
package com.wellelia.cloud.event;

public class Volume {
    private int volume;

    public int getVolume() {
        return volume;
    }
}
