/*
 * Stand-in for the Cling UPnP library's AndroidUpnpService (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.android;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * Cling's version also declares getConfiguration and get.
 */
public interface AndroidUpnpService {
    Registry getRegistry();

    ControlPoint getControlPoint();
}
