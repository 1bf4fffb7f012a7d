/*
 * Keeps one process-wide list of media renderers fed by cling's AndroidUpnpService. On connect,
 * the registry's current devices are taken over, a registry listener is added and a search is
 * sent; registry callbacks then add or remove devices. Only devices with an AVTransport service
 * are listed. Losing the selected device, or the whole service, clears the selection. Every change
 * is posted to the main looper, where a snapshot of the DeviceListeners is told. The devices and
 * listeners lists each lock on themselves, because registry callbacks need not arrive on the main
 * thread.
 */
package com.wellelia.cloud.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.wellelia.cloud.util.Logger2;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * UPnP discovery of media renderers (devices with an AVTransport service) through cling's Android
 * service, the device the user picked, and the control point that DLNAService sends its actions
 * through. Listeners hear of device changes on the main thread.
 */
public class DlnaManager {

    private static DlnaManager instance;

    /**
     * Holds only renderers with an AVTransport service, without duplicates; it is guarded by
     * synchronizing on the list itself.
     */
    private final List<Device> devices = new ArrayList<Device>();
    private final List<DeviceListener> listeners = new ArrayList<DeviceListener>();
    /**
     * Tied to the main looper, so posted notifications reach listeners on the main thread whatever
     * thread made the change.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Matched with findService in addDevice; devices without this service type are never listed.
     */
    private final UDAServiceType avTransportType = new UDAServiceType("AVTransport");

    /**
     * Set on connect; null before binding, after unbinding and after a disconnect. getControlPoint
     * reads it.
     */
    private AndroidUpnpService upnpService;
    /**
     * Cleared when that device is removed or the list is cleared. It is not checked against the
     * list when set.
     */
    private Device selectedDevice;

    public interface DeviceListener {
        void onDevicesChanged();
    }

    private final DefaultRegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void deviceAdded(Registry registry, Device device) {
            addDevice(device);
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            removeDevice(device);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            upnpService = (AndroidUpnpService) service;
            Logger2.debug("=== DLNA === upnp service connected");
            // Devices known before the listener was added are taken over, then a search is sent.
            for (Device device : upnpService.getRegistry().getDevices()) {
                addDevice(device);
            }
            upnpService.getRegistry().addListener(registryListener);
            // The search asks renderers on the network to announce themselves; their answers
            // arrive through registryListener.
            upnpService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            upnpService = null;
            clearDevices();
        }
    };

    private DlnaManager() {
    }

    public static synchronized DlnaManager getInstance() {
        if (instance == null) {
            instance = new DlnaManager();
        }
        return instance;
    }

    public void bindUpnpService(Context context) {
        // BIND_AUTO_CREATE starts the cling service if it is not running; the connection callbacks
        // then set upnpService.
        context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void unbindUpnpService(Context context) {
        if (upnpService != null) {
            // The registry listener is removed before the reference is dropped, so later registry
            // events no longer reach this manager.
            upnpService.getRegistry().removeListener(registryListener);
            upnpService = null;
        }
        context.unbindService(serviceConnection);
        // The list is cleared here too, because unbindService does not trigger
        // onServiceDisconnected.
        clearDevices();
    }

    /**
     * Null while the upnp service is not bound.
     */
    public ControlPoint getControlPoint() {
        return upnpService == null ? null : upnpService.getControlPoint();
    }

    /**
     * A copy of the renderers found so far.
     */
    public List<Device> getDeviceList() {
        synchronized (devices) {
            // A copy taken under the lock, so callers can iterate it while devices are being added
            // or removed.
            return new ArrayList<Device>(devices);
        }
    }

    /**
     * The renderer shown under this name, or null.
     */
    public Device getDevice(String deviceName) {
        synchronized (devices) {
            for (Device device : devices) {
                // Matched by display name, so if two devices share a name, the first one in the
                // list wins.
                if (DlnaDeviceUtils.getDeviceName(device).equals(deviceName)) {
                    return device;
                }
            }
        }
        return null;
    }

    public Device getSelectedDevice() {
        return selectedDevice;
    }

    public void setSelectedDevice(Device device) {
        this.selectedDevice = device;
    }

    /**
     * With notifyNow the listener hears at once of the devices already found.
     */
    public void addListener(DeviceListener listener, boolean notifyNow) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        if (notifyNow) {
            // Called directly on the caller's thread, unlike the posted notifications.
            listener.onDevicesChanged();
        }
    }

    public void removeListener(DeviceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void addDevice(Device device) {
        // Devices without an AVTransport service are dropped here, so removeDevice never finds
        // them either.
        if (device.findService(avTransportType) == null) {
            return;
        }
        synchronized (devices) {
            // The take-over in onServiceConnected and the registry callbacks can report the same
            // device; this check keeps it listed once.
            if (devices.contains(device)) {
                return;
            }
            devices.add(device);
        }
        Logger2.debug("=== DLNA === device added: " + DlnaDeviceUtils.getDeviceName(device));
        notifyListeners();
    }

    private void removeDevice(Device device) {
        boolean removed;
        synchronized (devices) {
            removed = devices.remove(device);
        }
        if (removed) {
            // The selection is dropped along with its device, so a renderer that left the network
            // does not stay selected.
            if (device.equals(selectedDevice)) {
                selectedDevice = null;
            }
            notifyListeners();
        }
    }

    private void clearDevices() {
        synchronized (devices) {
            devices.clear();
        }
        selectedDevice = null;
        notifyListeners();
    }

    private void notifyListeners() {
        // Posted rather than called, so listeners run on the main thread even when a registry
        // thread made the change.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DeviceListener> copy;
                synchronized (listeners) {
                    // Copied under the lock and iterated outside it, so a listener may add or
                    // remove listeners inside onDevicesChanged without breaking the loop.
                    copy = new ArrayList<DeviceListener>(listeners);
                }
                for (DeviceListener listener : copy) {
                    listener.onDevicesChanged();
                }
            }
        });
    }
}
