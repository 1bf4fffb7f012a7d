/*
 * Routes the permission library's results for request code 9 back to SplashActivity: a grant calls
 * onStoragePermissionGranted, a denial calls onStoragePermissionDenied, and any other request code
 * is ignored. No rationale step is ever shown, because needShowRationale always returns false and
 * rationale does nothing.
 */
package com.wellelia.cloud.activity;

import com.zhy.m.permission.PermissionProxy;

public class SplashActivity$$PermissionProxy implements PermissionProxy<SplashActivity> {
    public SplashActivity$$PermissionProxy() {
    }

    @Override
    public void grant(SplashActivity target, int requestCode) {
        switch(requestCode) {
            case 9:
                target.onStoragePermissionGranted();
                return;
            default:
        }
    }

    @Override
    public void denied(SplashActivity target, int requestCode) {
        switch(requestCode) {
            case 9:
                target.onStoragePermissionDenied();
            default:
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }

    @Override
    public void rationale(SplashActivity target, int requestCode) {
    }
}
