/*
 * Builds an explicit intent for one vendor security app's permission editor, passing this app's
 * package name as an extra.
 */
package com.wellelia.cloud.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class XiaomiPermissionIntent implements PermissionIntentProvider {

    private final Context context;
    private final String settingsPackage;
    private final String settingsActivity;

    /**
     * Targets the MIUI security center's permission editor for this app.
     */
    public XiaomiPermissionIntent(Context context) {
        // Fixed package and activity names of that editor; the intent below names them directly,
        // so it works only where that activity exists.
        this.settingsPackage = "com.miui.securitycenter";
        this.settingsActivity = "com.miui.permcenter.permissions.PermissionsEditorActivity";
        this.context = context;
    }

    /**
     * Component existence is not checked here; the caller resolves it.
     */
    @Override
    public Intent createIntent() throws Exception {
        // The action, the extra_pkgname extra and the component together name the screen and the
        // app to edit.
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // Needed when the given context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_pkgname", context.getPackageName());
        intent.setComponent(new ComponentName(settingsPackage, settingsActivity));
        return intent;
    }
}
