/*
 * Collects a nickname, phone number and password for sign-up and checks them on the device. If all
 * checks pass, it asks the server to send a verification SMS and then opens RegisterVerifyActivity
 * with the entered values. Two text watchers keep a mismatch hint in step with the password and
 * confirmation fields while the user types. When the verify screen returns RESULT_OK under request
 * code 0x1010, its result data is passed unchanged to this screen's own caller and this screen
 * closes.
 */
package com.wellelia.cloud.activity.account.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.widget.ClearEditText;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private ClearEditText nicknameEdit;
    private ClearEditText phoneEdit;
    private ClearEditText pwdEdit;
    private ClearEditText confirmPwdEdit;
    private View pwdTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_first);

        getNavigationBar().applyFormStyle();
        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(getTitle());

        nicknameEdit = findView(R.id.nickname_edit);
        phoneEdit = findView(R.id.phone_edit);
        pwdEdit = findView(R.id.pwd_edit);
        confirmPwdEdit = findView(R.id.confirm_pwd_edit);
        pwdTipView = findView(R.id.input_pwd_tip);

        pwdEdit.addTextChangedListener(pwdWatcher);
        confirmPwdEdit.addTextChangedListener(confirmPwdWatcher);

        findView(R.id.next_btn).setOnClickListener(this);
    }

    /**
     * The hint is shown only when both fields are non-empty, they differ, and the password is at
     * least as long as the confirmation. For example, password "abc" with confirmation "abd" shows
     * it. Password "ab" with confirmation "abc" hides it, because the shorter field may still be
     * in progress.
     */
    private TextWatcher pwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String pwd = pwdEdit.getText().toString();
            String confirmPwd = confirmPwdEdit.getText().toString();
            if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(confirmPwd) && pwd.length() >= confirmPwd.length()) {
                pwdTipView.setVisibility(pwd.equals(confirmPwd) ? View.GONE : View.VISIBLE);
            } else {
                pwdTipView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Mirror of pwdWatcher with the length test reversed, so the hint waits until the confirmation
     * has caught up. For example, confirmation "ab" against password "abc" keeps it hidden.
     */
    private TextWatcher confirmPwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String pwd = pwdEdit.getText().toString();
            String confirmPwd = confirmPwdEdit.getText().toString();
            if (!TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(confirmPwd) && confirmPwd.length() >= pwd.length()) {
                pwdTipView.setVisibility(pwd.equals(confirmPwd) ? View.GONE : View.VISIBLE);
            } else {
                pwdTipView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The checks run in a fixed order and stop at the first failure, so at most one field shakes
     * per tap. The nickname and phone are trimmed, but the passwords are compared exactly as
     * typed, so a trailing space counts.
     */
    @Override
    public void onClick(View view) {
        final String nickname = nicknameEdit.getText().toString().trim();
        final String phone = phoneEdit.getText().toString().trim();
        final String pwd = pwdEdit.getText().toString();
        final String confirmPwd = confirmPwdEdit.getText().toString();

        if (TextUtils.isEmpty(nickname)) {
            nicknameEdit.shake();
        } else if (nickname.length() > 32) {
            showToast("昵称长度不能超过32个字符");
        } else if (TextUtils.isEmpty(phone)) {
            phoneEdit.shake();
        } else if (!FileNameValidator.isPhoneValid(phone)) {
            phoneEdit.shake();
            showToastResource(R.string.input_phone_error);
        } else if (TextUtils.isEmpty(pwd)) {
            pwdEdit.shake();
        } else if (!FileNameValidator.isPasswordAllowed(pwd)) {
            pwdEdit.shake();
            showToastResource(R.string.message_password_not_allow);
        } else if (FileNameValidator.isPasswordWeak(pwd)) {
            pwdEdit.shake();
            showToastResource(R.string.message_password_not_safe);
        } else if (TextUtils.isEmpty(confirmPwd)) {
            confirmPwdEdit.shake();
        } else if (!pwd.equals(confirmPwd)) {
            showToastResource(R.string.message_confirm_pwd_error);
            confirmPwdEdit.shake();
        } else {
            goToVerify(phone, nickname, pwd);
        }
    }

    /**
     * The SMS code is requested first. Only onSuccess opens the verify screen, carrying the
     * nickname, phone and password as extras for the later registration call. What happens on a
     * failed request is left to BaseCallback.
     */
    private void goToVerify(final String phone, final String nickname, final String pwd) {
        RetrofitClient.getDefault().request(this, new PhoneVerifyCodeRequest(phone, PhoneVerifyCodeRequest.VERIFY_TYPE_1), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Intent intent = new Intent(RegisterActivity.this, RegisterVerifyActivity.class);
                intent.putExtra("nickName", nickname);
                intent.putExtra("phone", phone);
                intent.putExtra("pwd", pwd);
                startActivityForResult(intent, 0x1010);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled verify screen leaves the user on this form with all fields intact, so they
        // can edit and retry.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0x1010:
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
        }
    }

}
