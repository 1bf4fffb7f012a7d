/*
 * Records whether something is LOCAL or REMOTE, fixed at construction.
 */
package com.wellelia.cloud.event;

public class LocationHolder {

    private Location location;

    public enum Location {
        LOCAL, REMOTE
    }

    /**
     * A null location is stored as given, and getLocation returns it.
     */
    public LocationHolder(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
