/*
 * Routes permission results for BackupContactActivity by request code: 5 goes to the read-contacts
 * callbacks, 6 to the write-contacts callbacks, and any other code is ignored.
 */
package com.wellelia.cloud.activity.backup;

import com.zhy.m.permission.PermissionProxy;

public class BackupContactActivity$$PermissionProxy implements PermissionProxy<BackupContactActivity>{
  @Override
  public boolean needShowRationale(int requestCode) {
    return false;
  }

  @Override
  public void grant(BackupContactActivity target, int requestCode) {
    switch(requestCode) {
      case 5:
        target.onReadContactsGranted();
        break;
      case 6:
        target.onWriteContactsGranted();
        break;
      default:
        break;
    }
  }

  @Override
  public void denied(BackupContactActivity target, int requestCode) {
    switch(requestCode) {
      case 5:
        target.onReadContactsDenied();
        break;
      case 6:
        target.onWriteContactsDenied();
        break;
      default:
        break;
    }
  }

  @Override
  public void rationale(BackupContactActivity target, int requestCode) {
  }
}
