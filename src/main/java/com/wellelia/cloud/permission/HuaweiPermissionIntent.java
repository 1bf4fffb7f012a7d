/*
 * Starts from the intent returned by AppDetailsIntent and adds a new-task flag and this app's
 * package name. It retargets that intent at a fixed activity only when the installed package lists
 * that activity; otherwise the intent keeps whatever component it came with.
 */
package com.wellelia.cloud.permission;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class HuaweiPermissionIntent implements PermissionIntentProvider {

    private final Context context;
    private final String settingsPackage;
    private final String settingsActivity;

    public HuaweiPermissionIntent(Context context) {
        this.settingsPackage = "com.huawei.systemmanager";
        this.settingsActivity = "com.huawei.permissionmanager.ui.MainActivity";
        this.context = context;
    }

    @Override
    public Intent createIntent() throws ActivityNotFoundException {
        ComponentName componentName = null;
        AppDetailsIntent details = new AppDetailsIntent(context);
        Intent intent = details.createIntent();
        // setFlags replaces any flags the base intent already had rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("package", context.getPackageName());
        try {
            // GET_ACTIVITIES asks the package manager to fill in the activities array that the
            // loop below scans.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.huawei.systemmanager", PackageManager.GET_ACTIVITIES);

            ActivityInfo[] activityInfos = packageInfo.activities;
            for (ActivityInfo activityInfo : activityInfos) {
                if (activityInfo.name.equals(settingsActivity)) {
                    componentName = new ComponentName(settingsPackage, settingsActivity);
                }
            }
            // If no listed activity matches, or the lookup throws because the package is absent,
            // the base intent comes back changed only by the flag and extra.
            if (componentName != null) {
                intent.setComponent(componentName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return intent;
    }

}
