/*
 * Stand-in for the Cling UPnP library's Device (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete and standalone here; in Cling Device is abstract, with LocalDevice and RemoteDevice as
 * subclasses.
 */
public class Device {

    private final DeviceDetails details;
    private final String displayString;
    private final List<Service> services = new ArrayList<>();

    public Device(String friendlyName, String displayString, UDAServiceType... serviceTypes) {
        this.details = new DeviceDetails(friendlyName);
        this.displayString = displayString;
        for (UDAServiceType type : serviceTypes) {
            services.add(new Service(type));
        }
    }

    /**
     * The device's service of this type, or null.
     */
    public Service findService(UDAServiceType type) {
        for (Service service : services) {
            if (service.getServiceType().equals(type)) {
                return service;
            }
        }
        return null;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public String getDisplayString() {
        return displayString;
    }
}
