/*
 * Stand-in for the Cling UPnP library's SetVolume (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class SetVolume extends ActionCallback {

    private final long volume;

    public SetVolume(Service service, long volume) {
        super(service);
        this.volume = volume;
    }

    @Override
    protected void invoke(ActionInvocation invocation) throws ActionException {
        // The 0 to 100 range is fixed here; a real renderer reports its own allowed range.
        if (volume < 0 || volume > 100) {
            throw new ActionException(402, "Invalid Args: volume " + volume);
        }
        service.setVolume((int) volume);
    }
}
