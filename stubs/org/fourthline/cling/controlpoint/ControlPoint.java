/*
 * Stand-in for the Cling UPnP library's ControlPoint (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * search makes the registered devices answer; execute runs an action on a registered renderer's
 * service and calls the callback back at once.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.registry.Registry;

public class ControlPoint {

    private final Registry registry;

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public void search() {
        registry.announceAll();
    }

    public void execute(ActionCallback callback) {
        callback.run();
    }
}
