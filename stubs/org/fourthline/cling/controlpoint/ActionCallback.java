/*
 * Stand-in for the Cling UPnP library's ActionCallback (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * The base of every action: run performs it on the service, then calls success, or failure with
 * the error as a UPnP response.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;

public abstract class ActionCallback {

    protected final Service service;

    protected ActionCallback(Service service) {
        this.service = service;
    }

    /**
     * Does the action on the service.
     */
    protected abstract void invoke(ActionInvocation invocation) throws ActionException;

    public void run() {
        ActionInvocation invocation = new ActionInvocation();
        try {
            if (service == null) {
                throw new ActionException(401, "Invalid Action: no such service");
            }
            invoke(invocation);
        } catch (ActionException e) {
            invocation.setFailure(e);
            failure(invocation, new UpnpResponse(500, e.getMessage()), e.getMessage());
            return;
        }
        success(invocation);
    }

    /**
     * Empty default here, so subclasses may skip it; in Cling success is abstract.
     */
    public void success(ActionInvocation invocation) {
    }

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);
}
