/*
 * Stand-in for the Cling UPnP library's GetPositionInfo (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * The track's length is the one the renderer has read (00:00:00 while it is not known).
 */
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {

    private PositionInfo positionInfo;

    public GetPositionInfo(Service service) {
        super(service);
    }

    @Override
    protected void invoke(ActionInvocation invocation) {
        // Read when the action runs, after the answer delay, and truncated to whole seconds, e.g.
        // 12999 ms gives 00:00:12.
        positionInfo = new PositionInfo(ModelUtil.toTimeString(service.getPositionMillis() / 1000),
                ModelUtil.toTimeString(service.getTrackDurationMillis() / 1000));
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, positionInfo);
    }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
