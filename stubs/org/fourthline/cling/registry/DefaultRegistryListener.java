/*
 * Stand-in for the Cling UPnP library's DefaultRegistryListener (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

/**
 * Keeps only these two of Cling's listener hooks.
 */
public class DefaultRegistryListener {

    public void deviceAdded(Registry registry, Device device) {
    }

    public void deviceRemoved(Registry registry, Device device) {
    }
}
