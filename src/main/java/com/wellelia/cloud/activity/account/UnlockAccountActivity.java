/*
 * Starts unlocking an account: it validates a phone-number account and password, then sends them
 * as a PhoneVerifyCodeRequest, adding a captcha code once one is required. On success it opens
 * UnlockAccountVerifyActivity with the phone and password and waits for its result. A RESULT_OK
 * from that screen is passed back and this screen finishes. The captcha row stays hidden until the
 * server fails with code 2; after that every request carries the captcha text, and each further
 * code-2 failure loads a new image through one lazily created CaptchaLoader.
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
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.CaptchaLoader;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.ShakeAnimations;
import com.wellelia.cloud.widget.ClearEditText;

/***************************************************************************
 * Description : 账户解锁activity
 ***************************************************************************/
public class UnlockAccountActivity extends BaseActivity implements
        View.OnClickListener {

    // 账号输入框
    private ClearEditText accountEdit;
    private RelativeLayout accountLayout;
    // 密码输入框
    private ClearEditText passwordEdit;
    private RelativeLayout passwordLayout;
    // 验证码输入框
    private ClearEditText verifyCodeEdit;
    private RelativeLayout verifyCodeLayout;
    // 验证码图片
    private ImageView verifyCodeImage;
    private CaptchaLoader verifyCodeHelper;
    // 是否需要输入验证码
    private boolean verifyCodeRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_unlock);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(getTitle());

        accountEdit = (ClearEditText) findView(R.id.et_account);
        passwordEdit = (ClearEditText) findView(R.id.et_password);
        verifyCodeEdit = (ClearEditText) findView(R.id.et_verify_code);
        verifyCodeImage = (ImageView) findView(R.id.img_verify_code);
        accountLayout = (RelativeLayout) findView(R.id.account_layout);
        passwordLayout = (RelativeLayout) findView(R.id.pwd_layout);
        verifyCodeLayout = (RelativeLayout) findView(R.id.verify_code_layout);
        findView(R.id.btn_unlock).setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);

        // 账号,默认为空
        String lastArsUid = AppPreferences.getInstance().getLastArsUid();
        if (!TextUtils.isEmpty(lastArsUid)) {
            accountEdit.setText(AccountPreferences.getInstance().getUsername());
        }
    }

    /**
     * Setting the flag makes later clicks validate the captcha field and makes requests include
     * the code; the first image is then loaded at once.
     */
    private void showVerifyCode () {
        verifyCodeLayout.setVisibility(View.VISIBLE);
        verifyCodeRequired = true;
        refreshVerifyCode();
    }

    private void requestUnlock(final String account, final String password) {
        PhoneVerifyCodeRequest request;
        // The three-argument constructor is used only after a captcha has been required; the
        // captcha text is trimmed before sending.
        if (verifyCodeRequired) {
            String code = verifyCodeEdit.getText().toString().trim();
            request = new PhoneVerifyCodeRequest(account, password, code);
        } else {
            request = new PhoneVerifyCodeRequest(account, password);
        }

        RetrofitClient.getDefault().request(this,
                request,
                new BaseCallback() {

                    @Override
                    public void onSuccess(BaseResponse response) {
                        Intent intent = new Intent(UnlockAccountActivity.this,
                                UnlockAccountVerifyActivity.class);
                        intent.putExtra("phone", account);
                        intent.putExtra("pwd", password);
                        // Request code 0 is never checked; onActivityResult looks only at
                        // resultCode.
                        startActivityForResult(intent, 0);
                    }

                    @Override
                    public void onFailure(int code, String errorMessage) {
                        // 错误码2时需要输入图形验证码
                        if (code == 2) {
                            if (!verifyCodeRequired) {
                                showVerifyCode();
                                return;
                            }

                            refreshVerifyCode();
                        }

                        super.onFailure(code, errorMessage);
                    }
                });
    }

    /**
     * The captcha is loaded for the account text as it is now, trimmed, which may differ from the
     * account last sent if it was edited since.
     */
    private void refreshVerifyCode() {
        String account = accountEdit.getText().toString().trim();
        if (verifyCodeHelper == null) {
            verifyCodeHelper = new CaptchaLoader(verifyCodeImage);
        }
        verifyCodeHelper.loadCaptcha(account);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The data from the verify screen is forwarded as it is, so a success further down the
        // chain closes this screen too.
        if (RESULT_OK == resultCode) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.btn_unlock:
                // Account and password are trimmed before checks and sending. The checks run in
                // order: empty account, not a phone number (with a toast), empty password, then an
                // empty captcha only when one is required. The first failure shakes its layout and
                // nothing is sent.
                String account = accountEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    accountLayout.startAnimation(ShakeAnimations.shake());
                } else if (!FileNameValidator.isPhoneNumber(account)) {
                    accountLayout.startAnimation(ShakeAnimations.shake());
                    showToastResource(R.string.input_phone_error);
                } else if (TextUtils.isEmpty(password)) {
                    passwordLayout.startAnimation(ShakeAnimations.shake());
                } else if (verifyCodeRequired &&
                        TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
                    verifyCodeLayout.startAnimation(ShakeAnimations.shake());
                } else {
                    requestUnlock(account, password);
                }
                break;
            // Tapping the image always loads a new captcha, and creates the loader if none exists
            // yet.
            case R.id.img_verify_code:
                refreshVerifyCode();
                break;
        }
    }

}
