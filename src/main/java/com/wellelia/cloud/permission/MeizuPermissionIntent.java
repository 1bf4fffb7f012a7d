/*
 * Builds an explicit intent for one of two activities in a fixed settings package, choosing the
 * activity from the running SDK level. The intent has a new-task flag and this app's package name
 * as the "package" extra.
 */
package com.wellelia.cloud.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MeizuPermissionIntent implements PermissionIntentProvider {

    private final String settingsPackage;
    private final String permissionActivity;
    private final String securityActivity;
    private final Context context;

    public MeizuPermissionIntent(Context context) {
        this.permissionActivity = "com.meizu.safe.permission.PermissionMainActivity";
        this.securityActivity = "com.meizu.safe.SecurityMainActivity";
        this.settingsPackage = "com.meizu.safe";
        this.context = context;
    }

    /**
     * True only for SDK levels 21 and 22; for example, 22 gives true, while 19 or 23 gives false.
     */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < 23;
    }

    /**
     * Levels 21 and 22 get the security activity, and every other level gets the permission
     * activity.
     */
    private String getActivityName() {
        if (isLollipop())
            return securityActivity;
        else return permissionActivity;
    }

    @Override
    public Intent createIntent() throws Exception {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("package", context.getPackageName());
        ComponentName comp = new ComponentName(settingsPackage, getActivityName());
        intent.setComponent(comp);
        return intent;
    }

}
