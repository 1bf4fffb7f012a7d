/*
 * Lets the user pick how long the app lock waits, as a whole number from 0 to 5, where 0 is the
 * immediate option. initViews marks the stored choice with a check icon. A tap on any of the six
 * rows saves both the number and that row's own label to AccountPreferences, then returns
 * RESULT_OK so the caller can reread the label.
 */
package com.wellelia.cloud.activity.mine.settings.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;

public class AppLockTimeoutSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView immediatelyTv;
    private TextView oneMinuteTv;
    private TextView twoMinuteTv;
    private TextView threeMinuteTv;
    private TextView fourMinuteTv;
    private TextView fiveMinuteTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_timeout_setting);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(getTitle());
        initViews();
    }

    private void initViews() {
        immediatelyTv = (TextView) findView(R.id.immediately_tv);
        oneMinuteTv = (TextView) findView(R.id.one_minute_tv);
        twoMinuteTv = (TextView) findView(R.id.two_minute_tv);
        threeMinuteTv = (TextView) findView(R.id.three_minute_tv);
        fourMinuteTv = (TextView) findView(R.id.four_minute_tv);
        fiveMinuteTv = (TextView) findView(R.id.five_minute_tv);

        immediatelyTv.setOnClickListener(this);
        oneMinuteTv.setOnClickListener(this);
        twoMinuteTv.setOnClickListener(this);
        threeMinuteTv.setOnClickListener(this);
        fourMinuteTv.setOnClickListener(this);
        fiveMinuteTv.setOnClickListener(this);

        ViewUtil.setSelectableBackground(immediatelyTv, oneMinuteTv, twoMinuteTv, threeMinuteTv, fourMinuteTv, fiveMinuteTv);

        // Only stored values 0 to 5 map to a row. Any other value, such as the Integer.MAX_VALUE
        // written when the lock is turned off, leaves current null, so no row is checked.
        int timeout = AccountPreferences.getInstance().getAppLockTimeout();
        TextView current = null;
        switch (timeout) {
            case 0:
                current = immediatelyTv;
                break;
            case 1:
                current = oneMinuteTv;
                break;
            case 2:
                current = twoMinuteTv;
                break;
            case 3:
                current = threeMinuteTv;
                break;
            case 4:
                current = fourMinuteTv;
                break;
            case 5:
                current = fiveMinuteTv;
                break;
        }
        if (current == null) {
            return;
        }
        // The check icon goes in the right-hand compound drawable slot, and the zeros clear any
        // other compound drawables on that row.
        current.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check_blue, 0);
    }

    @Override
    public void onClick(View v) {
        // The result intent carries no extras; callers read the choice back from
        // AccountPreferences.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.immediately_tv:
                // The saved label is the row's displayed text, so the manage screen shows exactly
                // what was tapped; for example, tapping the two-minute row stores its text
                // together with the number 2.
                AccountPreferences.getInstance().setAppLockTimeoutText(immediatelyTv.getText().toString());
                AccountPreferences.getInstance().setAppLockTimeout(0);
                break;
            case R.id.one_minute_tv:
                AccountPreferences.getInstance().setAppLockTimeoutText(oneMinuteTv.getText().toString());
                AccountPreferences.getInstance().setAppLockTimeout(1);
                break;
            case R.id.two_minute_tv:
                AccountPreferences.getInstance().setAppLockTimeoutText(twoMinuteTv.getText().toString());
                AccountPreferences.getInstance().setAppLockTimeout(2);
                break;
            case R.id.three_minute_tv:
                AccountPreferences.getInstance().setAppLockTimeoutText(threeMinuteTv.getText().toString());
                AccountPreferences.getInstance().setAppLockTimeout(3);
                break;
            case R.id.four_minute_tv:
                AccountPreferences.getInstance().setAppLockTimeoutText(fourMinuteTv.getText().toString());
                AccountPreferences.getInstance().setAppLockTimeout(4);
                break;
            case R.id.five_minute_tv:
                AccountPreferences.getInstance().setAppLockTimeoutText(fiveMinuteTv.getText().toString());
                AccountPreferences.getInstance().setAppLockTimeout(5);
                break;
        }
        // Only the six rows have this listener, so every click saves a choice before the screen
        // closes.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
