/*
 * Stand-in for the Cling UPnP library's ActionInvocation (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 */
package org.fourthline.cling.model.action;

/**
 * Holds only the failure, no action or argument values.
 */
public class ActionInvocation {

    private ActionException failure;

    public ActionException getFailure() {
        return failure;
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }
}
