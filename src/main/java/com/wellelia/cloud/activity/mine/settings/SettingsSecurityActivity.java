/*
 * Lists the account-security options (login devices, password change and app lock) and opens the
 * matching screen when one is tapped. The activity itself is the click listener for all three
 * rows, and onClick picks the destination by the clicked view's id. The screen keeps no state of
 * its own, so each tap simply starts a new activity.
 */
package com.wellelia.cloud.activity.mine.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.settings.security.AppLockManageActivity;
import com.wellelia.cloud.activity.mine.settings.security.LoginDeviceListActivity;
import com.wellelia.cloud.activity.mine.settings.security.ModifyPasswordActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.ViewUtil;

/**
 * 账号安全界面
 */
public class SettingsSecurityActivity extends BaseActivity implements View.OnClickListener {

    private void initViews() {
        View loginDeviceLayout = findView(R.id.login_device_layout);
        View modifyPasswordLayout = findView(R.id.modify_password);
        View lockLayout = findView(R.id.lock_layout);

        loginDeviceLayout.setOnClickListener(this);
        modifyPasswordLayout.setOnClickListener(this);
        lockLayout.setOnClickListener(this);

        // The three rows get the same selectable background treatment as the rows on the main
        // settings screen.
        ViewUtil.setSelectableBackground(loginDeviceLayout, modifyPasswordLayout, lockLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_security);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.security_settings);
        initViews();
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three listed fall through and do nothing.
        switch (v.getId()) {
            case R.id.login_device_layout: {
                Intent intent = new Intent(this, LoginDeviceListActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.modify_password: {
                Intent intent = new Intent(this, ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.lock_layout: {
                // Unlike the other two, the app-lock intent takes asFragmentActivity() as its
                // context instead of this.
                Intent intent = new Intent(asFragmentActivity(), AppLockManageActivity.class);
                startActivity(intent);
                break;
            }
        }
    }
}
