/*
 * Routes permission results for request code 2 to BackupCenterActivity: a grant calls
 * onBackupPermissionGranted and a denial calls onBackupPermissionDenied, while any other request
 * code is ignored.
 */
package com.wellelia.cloud.activity.backup;

import com.zhy.m.permission.PermissionProxy;

public class BackupCenterActivity$$PermissionProxy implements PermissionProxy<BackupCenterActivity> {

    @Override
    public void grant(BackupCenterActivity target, int request) {
        switch (request) {
            case 2:
                target.onBackupPermissionGranted();
                break;
        }
    }

    @Override
    public void denied(BackupCenterActivity target, int request) {
        switch (request) {
            case 2:
                target.onBackupPermissionDenied();
                break;
        }
    }

    @Override
    public boolean needShowRationale(int request) {
        // No rationale is ever asked for, whatever the code, so rationale below has nothing to do
        // for request 2.
        switch (request) {
            case 2:
                return false;
        }
        return false;
    }

    @Override
    public void rationale(BackupCenterActivity target, int request) {
        switch (request) {
            case 2:
                break;
        }
    }
}
