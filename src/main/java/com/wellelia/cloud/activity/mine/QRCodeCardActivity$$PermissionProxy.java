package com.wellelia.cloud.activity.mine;

import com.zhy.m.permission.PermissionProxy;

/**
 * Routes MPermissions callbacks for request code 7 to onCameraGranted or onCameraDenied. A new
 * request code needs a case in both grant and denied.
 */
public class QRCodeCardActivity$$PermissionProxy implements PermissionProxy<QRCodeCardActivity> {


    @Override
    public void grant(QRCodeCardActivity target, int requestCode) {
        switch (requestCode) {

            case 7:
                target.onCameraGranted();
                break;
        }
    }

    @Override
    public void denied(QRCodeCardActivity target, int requestCode) {
        switch (requestCode) {

            case 7:
                target.onCameraDenied();
                break;
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        // Always false, so rationale is never requested for code 7.
        switch (requestCode) {
            case 7:
                return false;
        }

        return false;
    }

    @Override
    public void rationale(QRCodeCardActivity target, int requestCode) {

    }

}
