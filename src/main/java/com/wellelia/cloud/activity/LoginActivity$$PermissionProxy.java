/*
 * Routes permission results for request code 2 to LoginActivity's phone-state granted or denied
 * handlers, ignores every other code and never asks for a rationale.
 */
package com.wellelia.cloud.activity;

import com.zhy.m.permission.PermissionProxy;

public class LoginActivity$$PermissionProxy implements PermissionProxy<LoginActivity> {

  @Override
  public void grant(LoginActivity o, int requestCode) {
    switch (requestCode) {
      case 2:
      o.onPhoneStatePermissionGranted();
      return;
    }
  }

  @Override
  public void denied(LoginActivity o, int requestCode) {
    switch (requestCode) {
      case 2:
      o.onPhoneStatePermissionDenied();
      return;
    }
  }

  @Override
  public void rationale(LoginActivity o, int requestCode) {
    switch (requestCode) {
    }
  }

  @Override
  public boolean needShowRationale(int requestCode) {
    // With no cases, every request code reports that no rationale is needed.
    switch (requestCode) {
    }
    return false;
  }


}
