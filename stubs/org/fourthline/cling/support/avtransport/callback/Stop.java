/*
 * Stand-in for the Cling UPnP library's Stop (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * A renderer without media is stopped already: Stop succeeds and leaves it so.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        super(service);
    }

    @Override
    protected void invoke(ActionInvocation invocation) throws ActionException {
        if (service.getTransportUri() == null) {
            return;
        }
        // Also resets the position to 0 and keeps the URI, so Play restarts from the beginning.
        service.setTransportState("STOPPED");
    }
}
