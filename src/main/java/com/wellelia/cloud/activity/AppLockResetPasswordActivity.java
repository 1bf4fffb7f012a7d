/*
 * Runs the base password check and, once it passes, clears the stored lock pattern, opens the
 * pattern setup screen and finishes, so back does not return here.
 */
package com.wellelia.cloud.activity;

import android.content.Intent;

import com.wellelia.cloud.activity.mine.CheckPwdActivity;
import com.wellelia.cloud.activity.mine.settings.security.AppLockSettingActivity;
import com.wellelia.cloud.settings.AccountPreferences;

/**
 * Resets a forgotten lock pattern with the account password: once the password matches the saved
 * one, the old pattern is dropped and a new one is drawn in AppLockSettingActivity.
 */
public class AppLockResetPasswordActivity extends CheckPwdActivity {

    @Override
    protected void onPasswordChecked() {
        // 清除旧图案，重新设置
        AccountPreferences.getInstance().setAppLockPassword(null);
        startActivity(new Intent(this, AppLockSettingActivity.class));
        finish();
    }
}
