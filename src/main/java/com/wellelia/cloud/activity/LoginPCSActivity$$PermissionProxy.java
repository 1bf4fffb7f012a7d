package com.wellelia.cloud.activity;

import com.zhy.m.permission.PermissionProxy;

/**
 * Routes permission results for LoginPCSActivity. Code 7 calls onCameraGranted when granted and
 * onCameraDenied when denied. Other codes do nothing, and no rationale is ever shown.
 */
public class LoginPCSActivity$$PermissionProxy implements PermissionProxy<LoginPCSActivity> {

    @Override
    public void denied(LoginPCSActivity target, int requestCode) {
        switch (requestCode) {
            case 7:
                target.onCameraDenied(); break;

            default:
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }

    @Override
    public void rationale(LoginPCSActivity target, int requestCode) {
    }

    @Override
    public void grant(LoginPCSActivity target, int requestCode) {
        switch (requestCode) {
            case 7:
                target.onCameraGranted(); break;

            default:
        }
    }
}
