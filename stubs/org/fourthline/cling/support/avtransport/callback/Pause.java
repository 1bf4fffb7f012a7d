/*
 * Stand-in for the Cling UPnP library's Pause (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Pause extends ActionCallback {

    public Pause(Service service) {
        super(service);
    }

    @Override
    protected void invoke(ActionInvocation invocation) throws ActionException {
        // Only a missing URI fails (701); from any other state, STOPPED included, it pauses.
        if (service.getTransportUri() == null) {
            throw new ActionException(701, "Transition not available: no media");
        }
        service.setTransportState("PAUSED_PLAYBACK");
    }
}
