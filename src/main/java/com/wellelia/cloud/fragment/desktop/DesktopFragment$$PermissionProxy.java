/*
 * Routes the outcome of permission request 7 to DesktopFragment, matching the @PermissionGrant(7)
 * and @PermissionDenied(7) methods there: a grant calls openScanner and a denial calls
 * onCameraPermissionDenied. Other request codes do nothing, and no rationale is ever requested,
 * since needShowRationale returns false for every code.
 */
package com.wellelia.cloud.fragment.desktop;

import com.zhy.m.permission.PermissionProxy;

public class DesktopFragment$$PermissionProxy implements PermissionProxy<DesktopFragment> {

    @Override
    public void grant(DesktopFragment source, int requestCode) {
        switch (requestCode) {
            case 7:
                source.openScanner();
                break;
            default:
                break;
        }
    }

    @Override
    public void denied(DesktopFragment source, int requestCode) {
        switch (requestCode) {
            case 7:
                source.onCameraPermissionDenied();
                break;
            default:
                break;
        }
    }

    @Override
    public void rationale(DesktopFragment source, int requestCode) {
        switch (requestCode) {
            case 7:
                break;
            default:
                break;
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        switch (requestCode) {
            case 7:
                return false;
            default:
                return false;
        }
    }
}
