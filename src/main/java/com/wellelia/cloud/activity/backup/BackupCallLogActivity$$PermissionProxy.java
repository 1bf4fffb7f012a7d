package com.wellelia.cloud.activity.backup;

import com.zhy.m.permission.PermissionProxy;

/**
 * Routes request code 2 to onPermissionGranted on grant and to onPermissionDenied on denial. Any
 * other code is ignored.
 */
public class BackupCallLogActivity$$PermissionProxy implements PermissionProxy<BackupCallLogActivity>{
  @Override
  public void grant(BackupCallLogActivity source, int requestCode) {
    switch(requestCode) {
      case 2:
        source.onPermissionGranted();
        break;
    }
  }

  @Override
  public void denied(BackupCallLogActivity source, int requestCode) {
    switch(requestCode) {
      case 2:
        source.onPermissionDenied();
        break;
    }
  }

  @Override
  public boolean needShowRationale(int requestCode) {
    // Returns false for every code, so rationale below has nothing to do.
    return false;
  }

  @Override
  public void rationale(BackupCallLogActivity source, int requestCode) {
  }
}
