/*
 * Delivers permission results to AvatarActivity by request code. Code 7, which AvatarActivity uses
 * for its camera request, goes to onCameraPermissionGranted or onCameraPermissionDenied. Every
 * other code is ignored, rationale does nothing, and needShowRationale returns false for all
 * codes.
 */
package com.wellelia.cloud.activity.mine;

import com.zhy.m.permission.PermissionProxy;

public class AvatarActivity$$PermissionProxy implements PermissionProxy<AvatarActivity> {

  @Override
  public void grant(AvatarActivity target, int requestCode) {
    switch (requestCode) {
      case 7:
        target.onCameraPermissionGranted();
        break;
      default:
        break;
    }
  }

  @Override
  public void denied(AvatarActivity target, int requestCode) {
    switch (requestCode) {
      case 7:
        target.onCameraPermissionDenied();
        break;
      default:
        break;
    }
  }

  @Override
  public void rationale(AvatarActivity target, int requestCode) {
    switch (requestCode) {
      default:
        break;
    }
  }

  @Override
  public boolean needShowRationale(int requestCode) {
    switch (requestCode) {
      default:
        return false;
    }
  }
}
