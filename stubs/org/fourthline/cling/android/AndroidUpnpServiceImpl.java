/*
 * Stand-in for the Cling UPnP library's AndroidUpnpServiceImpl (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * The Android service whose binder is the AndroidUpnpService; the registry and control point
 * live as long as the process, so renderers can be registered before the service is bound.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class AndroidUpnpServiceImpl extends Service {

    /**
     * Static, so shared by every instance and never shut down; Cling creates the UpnpService in
     * onCreate and shuts it down in onDestroy.
     */
    private static final Registry registry = new Registry();
    private static final ControlPoint controlPoint = new ControlPoint(registry);

    private final IBinder binder = new UpnpBinder();

    /**
     * The process-wide registry, where renderers are registered.
     */
    public static Registry registry() {
        return registry;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static class UpnpBinder extends Binder implements AndroidUpnpService {
        @Override
        public Registry getRegistry() {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint() {
            return controlPoint;
        }
    }
}
