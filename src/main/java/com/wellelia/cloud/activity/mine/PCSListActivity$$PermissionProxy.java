/*
 * Routes runtime-permission results for PCSListActivity by request code. Code 7 calls
 * onCameraGranted or onCameraDenied, any other code is ignored, and no rationale is ever
 * requested.
 */
package com.wellelia.cloud.activity.mine;

import com.zhy.m.permission.PermissionProxy;

public class PCSListActivity$$PermissionProxy implements PermissionProxy<PCSListActivity> {

    @Override
    public void grant(PCSListActivity source, int requestCode) {
        switch (requestCode) {
            // 7 must match the code passed to MPermissions.requestPermissions in PCSListActivity.
            case 7:
                source.onCameraGranted();
                break;
            default:
                break;
        }
    }

    @Override
    public void denied(PCSListActivity source, int requestCode) {
        switch (requestCode) {
            case 7:
                source.onCameraDenied();
                break;
            default:
                break;
        }
    }

    @Override
    public void rationale(PCSListActivity source, int requestCode) {
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }

}
