/*
 * Stand-in for the Cling UPnP library's GetVolume (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {

    private int volume;

    public GetVolume(Service service) {
        super(service);
    }

    @Override
    protected void invoke(ActionInvocation invocation) {
        // Reads the stored volume, 50 until a SetVolume succeeds.
        volume = service.getVolume();
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, volume);
    }

    public abstract void received(ActionInvocation invocation, int volume);
}
