/*
 * Click listener that triggers the back action of the activity passed in, and does nothing when
 * that activity is null.
 */
package com.wellelia.cloud.callback;

import android.app.Activity;
import android.view.View;

public class BackClickListener implements View.OnClickListener {

    private Activity activity;

    public BackClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
