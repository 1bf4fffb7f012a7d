/*
 * Asks the user to re-enter the account password before the phone number can be changed. onCreate
 * shows the stored username. onClick compares the trimmed entry with the password kept in
 * AccountPreferences. An empty entry shakes the field, a wrong one shakes it and shows a toast,
 * and a match calls onPasswordChecked, which starts EditPhoneActivity under request 4116. When
 * that screen returns, this activity forwards its result and closes.
 */
package com.wellelia.cloud.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ShakeAnimations;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.ClearEditText;

public class CheckPwdActivity extends BaseActivity implements View.OnClickListener {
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
        // Leading and trailing spaces are removed before the comparison, so "  abc " is checked as
        // "abc".
        String pwd = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            pwdLayout.startAnimation(ShakeAnimations.shake());
        } else {
            if (pwd.equals(AccountPreferences.getInstance().getPassword())) {
                onPasswordChecked();
            }else {
                pwdLayout.startAnimation(ShakeAnimations.shake());
                UiUtil.showShortToast("密码验证不通过");
            }
        }
    }

    /**
     * The account password matched: go on to change the phone number.
     */
    protected void onPasswordChecked() {
        Intent intent = new Intent(this, EditPhoneActivity.class);
        startActivityForResult(intent, 4116);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from request 4116 is passed back to the caller with its data. finish
        // runs for every result, so backing out of the phone edit also closes this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 4116) {
            setResult(Activity.RESULT_OK, data);
        }

        finish();
    }
}
