/*
 * Builds an explicit intent for a fixed settings activity in another package. The intent carries
 * this app's package name under the "package" extra and is flagged to start in a new task.
 */
package com.wellelia.cloud.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ColorOsPermissionIntent implements PermissionIntentProvider {

    private final Context context;
    private final String settingsPackage;
    private final String settingsActivity;

    public ColorOsPermissionIntent(Context context) {
        this.settingsPackage = "com.coloros.safecenter";
        this.settingsActivity = "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity";
        this.context = context;
    }

    @Override
    public Intent createIntent() throws Exception {
        Intent intent = new Intent();
        // The new-task flag lets the intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("package", context.getPackageName());
        ComponentName comp = new ComponentName(settingsPackage, settingsActivity);
        intent.setComponent(comp);
        return intent;
    }

}
