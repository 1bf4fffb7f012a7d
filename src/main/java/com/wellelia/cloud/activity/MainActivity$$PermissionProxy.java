/*
 * Routes MPermissions results to MainActivity. For request code 2, a grant calls
 * onBackupPermissionGranted and a denial calls onBackupPermissionDenied, and any other code is
 * ignored. needShowRationale always returns false, so rationale is never reached and does nothing.
 */
package com.wellelia.cloud.activity;

import com.zhy.m.permission.PermissionProxy;

public class MainActivity$$PermissionProxy implements PermissionProxy<MainActivity> {
    @Override
    public void denied(MainActivity host, int requestCode) {
        switch(requestCode) {
            case 2:
                host.onBackupPermissionDenied();
                break;
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }

    @Override
    public void rationale(MainActivity host, int requestCode) {
    }

    @Override
    public void grant(MainActivity host, int requestCode) {
        switch(requestCode) {
            case 2:
                host.onBackupPermissionGranted();
                break;
        }
    }
}
