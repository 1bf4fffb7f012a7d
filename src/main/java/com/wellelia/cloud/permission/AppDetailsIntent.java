/*
 * Builds the intent for the system's application details screen of this app.
 */
package com.wellelia.cloud.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The system's app details screen for this app; every device has it, so it is the fallback of the
 * vendor permission screens.
 */
public class AppDetailsIntent implements PermissionIntentProvider {

    private final Context context;

    public AppDetailsIntent(Context context) {
        this.context = context;
    }

    @Override
    public Intent createIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Needed to start an activity from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Gives a "package:" URI naming this app, which the details action uses to pick the app.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }
}
