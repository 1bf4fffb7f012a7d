/*
 * Welcome screen that moves on to WaitDiskActivity, either when the button is tapped or by itself
 * after five seconds. The activity is its own Runnable, posted to `handler`. Tapping and onDestroy
 * both remove the pending post, so the automatic jump cannot follow a tap or the screen being
 * destroyed.
 */
package com.wellelia.cloud.activity.initialize;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.ViewUtil;

public class InitializePCSActivity extends BaseActivity implements View.OnClickListener, Runnable {

    private final long delayMillis = 5000;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_welcome);
        View btn = findView(R.id.into_tv);
        btn.setOnClickListener(this);
        ViewUtil.setSelectableBorderlessBackground(btn);
        // Schedules run, and with it the move to the next screen, five seconds after creation.
        handler.postDelayed(this, delayMillis);
    }

    private void openWaitDiskActivity() {
        startActivity(new Intent(this, WaitDiskActivity.class));
        // Finishing removes the welcome screen, so it is not shown again when returning.
        finish();
    }

    @Override
    public void onBackPressed() {
        PcsLoginNavigator.launchPcsList(this);
    }

    @Override
    public void onClick(View v) {
        // Removing the pending post first stops run from starting a second WaitDiskActivity later.
        handler.removeCallbacks(this);
        openWaitDiskActivity();
    }

    @Override
    public void run() {
        openWaitDiskActivity();
    }

    @Override
    protected void onDestroy() {
        // Leaving by back (launchPcsList) or any other way leaves no delayed start behind.
        handler.removeCallbacks(this);
        super.onDestroy();
    }
}
