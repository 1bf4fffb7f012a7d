/*
 * Stand-in for the Cling UPnP library's SetAVTransportURI (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class SetAVTransportURI extends ActionCallback {

    private final String uri;
    private final String metadata;

    public SetAVTransportURI(Service service, String uri, String metadata) {
        super(service);
        this.uri = uri;
        this.metadata = metadata;
    }

    @Override
    protected void invoke(ActionInvocation invocation) {
        // Never fails; a null URI makes later Play, Pause and Seek fail with 701.
        service.setTransportUri(uri, metadata);
    }
}
