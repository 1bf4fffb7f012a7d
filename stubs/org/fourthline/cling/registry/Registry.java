/*
 * Stand-in for the Cling UPnP library's Registry (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * The known devices, and the listeners told when one is added or removed.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class here; in Cling Registry is an interface.
 */
public class Registry {

    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public Collection<Device> getDevices() {
        return new ArrayList<>(devices);
    }

    public void addListener(DefaultRegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    public void addDevice(Device device) {
        if (devices.contains(device)) {
            return;
        }
        devices.add(device);
        // Listeners run synchronously on the caller's thread; Cling hands registry events to its
        // registry listener executor.
        for (DefaultRegistryListener listener : listeners) {
            listener.deviceAdded(this, device);
        }
    }

    public void removeDevice(Device device) {
        if (devices.remove(device)) {
            for (DefaultRegistryListener listener : listeners) {
                listener.deviceRemoved(this, device);
            }
        }
    }

    /**
     * Each known device answers a search again.
     */
    public void announceAll() {
        for (Device device : devices) {
            for (DefaultRegistryListener listener : listeners) {
                listener.deviceAdded(this, device);
            }
        }
    }
}
