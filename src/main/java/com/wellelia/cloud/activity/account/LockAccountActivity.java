/*
 * Locks an account after checking the account name and password, and adds an image captcha only
 * once the server asks for one. onClick validates the fields and calls submitLock. submitLock
 * sends a UserLockRequest with or without the captcha text, depending on needVerifyCode. On
 * success LockAccountSuccessActivity opens, and its RESULT_OK is passed back up so the lock flow
 * closes as a whole.
 */
package com.wellelia.cloud.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account.UserLockRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.CaptchaLoader;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.ShakeAnimations;
import com.wellelia.cloud.widget.ClearEditText;

public class LockAccountActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText accountEdit;
    private ClearEditText passwordEdit;
    private ClearEditText verifyCodeEdit;
    private ImageView verifyCodeImage;
    private RelativeLayout accountLayout;
    private RelativeLayout passwordLayout;
    private RelativeLayout verifyCodeLayout;
    private CaptchaLoader verifyCodeLoader;
    /**
     * Becomes true on the first failure with error code 2 and is never reset while the screen
     * lives. It decides both the request form and whether the captcha field must be filled.
     */
    private boolean needVerifyCode = false;

    /**
     * Reveals the captcha row, switches to captcha mode and loads the first image for the account
     * currently typed.
     */
    private void showVerifyCode() {
        verifyCodeLayout.setVisibility(View.VISIBLE);
        needVerifyCode = true;
        refreshVerifyCode();
    }

    private void submitLock(final String account, final String password) {
        UserLockRequest request;
        if (needVerifyCode) {
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            request = new UserLockRequest(account, password, verifyCode);
        } else {
            request = new UserLockRequest(account, password);
        }
        RetrofitClient.getDefault().send(this, request, new BaseCallback() {
            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Error code 2 is treated as a demand for a captcha. The first time, the captcha
                // row is shown and the early return skips the base failure handling. Once captcha
                // mode is on, a new image is loaded and the error then goes on to BaseCallback's
                // onFailure.
                if (errorCode == 2) {
                    if (!needVerifyCode) {
                        showVerifyCode();
                        return;
                    } else {
                        refreshVerifyCode();
                    }
                }
                super.onFailure(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                Intent intent = new Intent(LockAccountActivity.this, LockAccountSuccessActivity.class);
                intent.putExtra("phone", account);
                startActivityForResult(intent,0);
            }
        });
    }

    private void refreshVerifyCode() {
        String account = accountEdit.getText().toString().trim();
        // The loader is created on first use and reused for every later refresh, always bound to
        // the captcha image view.
        if (verifyCodeLoader == null) {
            verifyCodeLoader = new CaptchaLoader(verifyCodeImage);
        }
        // The captcha is requested for the account text as it is at this moment, trimmed.
        verifyCodeLoader.loadCaptcha(account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 0:
                // Request code 0 is the success screen. Its OK result and data are passed on, and
                // AccountLockActivity then finishes as well.
                setResult(RESULT_OK,data);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_lock: {
                String account = accountEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();

                // Checks run in a fixed order: empty account, account rejected by the validator,
                // empty password, then an empty captcha (captcha mode only). The first check that
                // fails shakes its row and stops the submit.
                if (TextUtils.isEmpty(account)) {
                    accountLayout.startAnimation(ShakeAnimations.shake());
                    return;
                }

                if (!FileNameValidator.isValid(account)) {
                    accountLayout.startAnimation(ShakeAnimations.shake());
                    showToastResource(R.string.input_phone_error);
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    passwordLayout.startAnimation(ShakeAnimations.shake());
                    return;
                }

                if (needVerifyCode) {
                    String verifyCode = verifyCodeEdit.getText().toString();
                    if (TextUtils.isEmpty(verifyCode)) {
                        verifyCodeLayout.startAnimation(ShakeAnimations.shake());
                        return;
                    }
                }
                submitLock(account, password);
                break;
            }
            case R.id.img_verify_code: {
                refreshVerifyCode();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lock);
        getNavigationBar().showBackButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
        accountEdit = (ClearEditText) findView(R.id.et_account);
        passwordEdit = (ClearEditText) findView(R.id.et_password);
        verifyCodeEdit = (ClearEditText) findView(R.id.et_verify_code);
        verifyCodeImage = (ImageView) findView(R.id.img_verify_code);
        accountLayout = (RelativeLayout) findView(R.id.account_layout);
        passwordLayout = (RelativeLayout) findView(R.id.pwd_layout);
        verifyCodeLayout = (RelativeLayout) findView(R.id.verify_code_layout);
        findView(R.id.btn_lock).setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);
        // The account field is prefilled with the saved username only when a previous login's user
        // id is stored.
        if (!TextUtils.isEmpty(AppPreferences.getInstance().getLastArsUid())){
            accountEdit.setText(AccountPreferences.getInstance().getUsername());
        }
    }
}
