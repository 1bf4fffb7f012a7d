/*
 * Lets the user turn the app lock on or off, change its pattern and open the timeout chooser,
 * while keeping the switch and the two extra rows in step with the lock flag in
 * AccountPreferences. Switch toggles and row clicks start other screens for a result.
 * onActivityResult then either writes the new lock state or, on cancel, puts the switch back. The
 * checked listener and onActivityResult share checkedListener and pendingEnable; pendingEnable
 * separates a cancelled pattern setup begun from the switch from one begun from the modify row.
 */
package com.wellelia.cloud.activity.mine.settings.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AppLockVerifyActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.IOSSwitchView;

public class AppLockManageActivity extends BaseActivity implements View.OnClickListener {
    private IOSSwitchView switchView;
    private RelativeLayout timeoutLayout;
    private TextView timeoutText;
    private TextView modifyLayout;
    private CheckedChangeListener checkedListener;
    /**
     * True only while a pattern setup started by turning the switch on is pending; the modify row
     * clears it, so cancelling a pattern change leaves the switch on.
     */
    private boolean pendingEnable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock_manage);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(getTitle());
        setFlagEnabled(false);
        initViews();
    }

    private void initViews() {
        switchView = (IOSSwitchView) findView(R.id.lock_switch);
        timeoutLayout = (RelativeLayout) findView(R.id.lock_timeout_layout);
        timeoutText = (TextView) findView(R.id.lock_timeout_txt);
        modifyLayout = (TextView) findView(R.id.lock_modify_layout);

        // The timeout and modify rows are shown only while the lock is enabled, and the timeout
        // label is read back from the saved text rather than derived from the stored number.
        boolean isEnable = AccountPreferences.getInstance().isAppLockEnabled();
        switchView.set(isEnable);
        if (isEnable) {
            timeoutLayout.setVisibility(View.VISIBLE);
            modifyLayout.setVisibility(View.VISIBLE);
            timeoutText.setText(AccountPreferences.getInstance().getAppLockTimeoutText());
        } else {
            timeoutLayout.setVisibility(View.GONE);
            modifyLayout.setVisibility(View.GONE);
        }

        checkedListener = new CheckedChangeListener();
        // The listener is attached after set(isEnable), so restoring the stored state does not
        // start any screen.
        switchView.setOnCheckedChangeListener(checkedListener);
        timeoutLayout.setOnClickListener(this);
        modifyLayout.setOnClickListener(this);

        ViewUtil.setSelectableBackground(timeoutLayout, modifyLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 4102 comes from AppLockSettingActivity, started either by the switch or by
            // the modify row. On success it enables the lock and resets the timeout to 0 with the
            // immediate label, so changing the pattern also resets any chosen timeout.
            case 4102:
                if (resultCode == RESULT_OK) {
                    timeoutLayout.setVisibility(View.VISIBLE);
                    modifyLayout.setVisibility(View.VISIBLE);
                    AccountPreferences.getInstance().setAppLockEnabled(true);
                    AccountPreferences.getInstance().setAppLockTimeout(0);
                    AccountPreferences.getInstance().setAppLockTimeoutText(getString(R.string.app_lock_time_immediately));
                    timeoutText.setText(AccountPreferences.getInstance().getAppLockTimeoutText());
                } else {
                    if (pendingEnable) {
                        // The revert runs 250 ms later on the switch's own queue. The listener is
                        // detached during set(false) so the programmatic change cannot start
                        // another setup.
                        switchView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switchView.setOnCheckedChangeListener(null);
                                switchView.set(false);
                                switchView.setOnCheckedChangeListener(checkedListener);
                            }
                        }, 250);
                    }
                }
                break;
            // Request 4101 comes from AppLockVerifyActivity when the switch is turned off. On
            // success it wipes the password, flags the lock off and parks the timeout at
            // Integer.MAX_VALUE with empty text, a value that matches no row in the timeout
            // screen.
            case 4101:
                if (resultCode == RESULT_OK) {
                    timeoutLayout.setVisibility(View.GONE);
                    modifyLayout.setVisibility(View.GONE);
                    AccountPreferences.getInstance().setAppLockEnabled(false);
                    AccountPreferences.getInstance().setAppLockPassword(null);
                    AccountPreferences.getInstance().setAppLockTimeout(Integer.MAX_VALUE);
                    AccountPreferences.getInstance().setAppLockTimeoutText("");
                } else {
                    // A cancelled verification turns the switch back on, again with the listener
                    // detached.
                    switchView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchView.setOnCheckedChangeListener(null);
                            switchView.set(true);
                            switchView.setOnCheckedChangeListener(checkedListener);
                        }
                    }, 250);
                }
                break;
            // The timeout screen writes its choice straight into AccountPreferences, so only the
            // label needs refreshing here; a cancelled result leaves it untouched.
            case 4119:
                if (resultCode != RESULT_OK) {
                    return;
                }
                timeoutText.setText(AccountPreferences.getInstance().getAppLockTimeoutText());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int requestCode;
        switch (v.getId()) {
            case R.id.lock_timeout_layout:
                intent = new Intent(asFragmentActivity(), AppLockTimeoutSettingActivity.class);
                requestCode = 4119;
                break;
            case R.id.lock_modify_layout:
                intent = new Intent(asFragmentActivity(), AppLockSettingActivity.class);
                requestCode = 4102;
                pendingEnable = false;
                break;
            // Clicks from any other view start nothing.
            default:
                return;
        }
        startActivityForResult(intent, requestCode);
    }

    private class CheckedChangeListener implements IOSSwitchView.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(IOSSwitchView view, boolean isOn) {
            // Ignores changes that already match the saved flag, so a switch moved to the stored
            // value never starts a screen.
            if (isOn == AccountPreferences.getInstance().isAppLockEnabled()) {
                return;
            }
            Intent intent;
            int requestCode;
            if (isOn) {
                intent = new Intent(asFragmentActivity(), AppLockSettingActivity.class);
                requestCode = 4102;
                pendingEnable = true;
            } else {
                intent = new Intent(asFragmentActivity(), AppLockVerifyActivity.class);
                // Turning the lock off first requires verification, and "can_finish" is passed as
                // true to that screen.
                intent.putExtra("can_finish", true);
                requestCode = 4101;
            }
            startActivityForResult(intent, requestCode);
        }
    }
}
