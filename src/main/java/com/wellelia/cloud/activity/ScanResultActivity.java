/*
 * Shows the "result" intent extra as plain text in one TextView, under a navigation bar titled
 * with the activity title and with no right button.
 */
package com.wellelia.cloud.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;

public class ScanResultActivity extends BaseActivity {

    private void showResult() {
        // If there is no intent or no extra, the view is set to null text.
        String result = null;
        if (getIntent() != null) {
            result = getIntent().getStringExtra("result");
        }
        TextView tvResult = findView(R.id.tv_result);
        tvResult.setText(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        showResult();
    }
}
