/*
 * Builds an explicit intent for a fixed activity in a fixed package. The intent is flagged to
 * start in a new task and carries this app's package name under the "package" extra.
 */
package com.wellelia.cloud.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class VivoPermissionIntent implements PermissionIntentProvider {

    private final Context context;
    private final String settingsActivity;
    private final String settingsPackage;

    public VivoPermissionIntent(Context context) {
        this.settingsActivity = "com.iqoo.secure.MainActivity";
        this.settingsPackage = "com.iqoo.secure";
        this.context = context;
    }

    @Override
    public Intent createIntent() throws Exception {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("package", context.getPackageName());
        // Targeting by ComponentName makes the intent explicit, so it resolves only when that
        // exact activity is installed.
        ComponentName comp = new ComponentName(settingsPackage, settingsActivity);
        intent.setComponent(comp);
        return intent;
    }
}
