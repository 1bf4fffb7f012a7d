package com.wellelia.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.settings.security.AppLockSettingActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ShakeAnimations;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.ClearEditText;

/**
 * Resets a forgotten lock pattern with the account password: once the password matches the saved
 * one, the old pattern is dropped and a new one is drawn in AppLockSettingActivity.
 */
public class AppLockResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private ClearEditText passwordEdit;
    private LinearLayout pwdLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_pwd);
        getNavigationBar().applyPlainStyle();
        getNavigationBar().setTitle(getTitle());
        getNavigationBar().showBackButton();
        ((TextView) findView(R.id.tv_phone)).setText(AccountPreferences.getInstance().getUsername());

        passwordEdit = (ClearEditText) findViewById(R.id.et_pwd);
        pwdLayout = (LinearLayout) findView(R.id.pwd_layout);
        findViewById(R.id.next_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String pwd = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            pwdLayout.startAnimation(ShakeAnimations.shake());
        } else if (pwd.equals(AccountPreferences.getInstance().getPassword())) {
            // 清除旧图案，重新设置
            AccountPreferences.getInstance().setAppLockPassword(null);
            startActivity(new Intent(this, AppLockSettingActivity.class));
            finish();
        } else {
            pwdLayout.startAnimation(ShakeAnimations.shake());
            UiUtil.showShortToast("密码验证不通过");
        }
    }
}
