/*
 * Relays runtime permission results to BackupSmsActivity. For request code 4, grant calls
 * onSmsPermissionGranted and denied calls onSmsPermissionDenied, and any other code is ignored.
 * needShowRationale always answers false, and the rationale hook does nothing.
 */
package com.wellelia.cloud.activity.backup;

import com.zhy.m.permission.PermissionProxy;

public class BackupSmsActivity$$PermissionProxy implements PermissionProxy<BackupSmsActivity> {

    @Override
    public void grant(BackupSmsActivity source, int requestCode) {
        switch (requestCode) {
            case 4: {
                source.onSmsPermissionGranted();
                break;
            }
        }
    }

    @Override
    public void denied(BackupSmsActivity source, int requestCode) {
        switch (requestCode) {
            case 4: {
                source.onSmsPermissionDenied();
                break;
            }
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }

    @Override
    public void rationale(BackupSmsActivity source, int requestCode) {
    }

}
