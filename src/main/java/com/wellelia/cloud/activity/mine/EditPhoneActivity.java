/*
 * Collects a new phone number, checks it locally, asks the server to send a modify-phone
 * verification code to it, and only then opens the verify screen with that number. The request
 * code 0x1014 links the launch in goToVerify to the check in onActivityResult, which passes the
 * verify screen's success back to this screen's own caller. This screen closes as soon as the
 * verify screen returns, whatever its result.
 */
package com.wellelia.cloud.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.ShakeAnimations;
import com.wellelia.cloud.widget.ClearEditText;

/**
 * 修改手机号码-输入新手机号
 */
public class EditPhoneActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText phoneEdit;
    private LinearLayout phoneLayout;

    private void initViews() {
        phoneEdit = findView(R.id.et_phone);
        phoneLayout = findView(R.id.phone_layout);

        findView(R.id.next_btn).setOnClickListener(this);

    }

    /**
     * The verify screen is opened only from onSuccess, so the number passed in the "phone" extra
     * is always one the server has just accepted a modify-phone code request for.
     */
    private void goToVerify(final String phone) {
        RetrofitClient.getDefault().request(this,
                new PhoneVerifyCodeRequest(phone, PhoneVerifyCodeRequest.TYPE_MODIFY_PHONE),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        Intent intent = new Intent(EditPhoneActivity.this, EditPhoneVerifyActivity.class);
                        // EditPhoneVerifyActivity reads this exact "phone" key in its onCreate and
                        // reuses it for both the resend and the final change request.
                        intent.putExtra("phone", phone);
                        startActivityForResult(intent, 0x1014);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is passed upward only for the 0x1014 request, so an unrelated result cannot
        // report a phone change to the caller.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0x1014) {
                setResult(Activity.RESULT_OK);
            }
        }
        // finish runs for every result, including a cancel, so backing out of the verify screen
        // also leaves this screen and returns the user to the caller without a result.
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next_btn:
                // Trimming first means spaces before or after the number neither fail validation
                // nor get sent to the server.
                final String phone = phoneEdit.getText().toString().trim();
                if (!FileNameValidator.isValidPhone(phone)) {
                    // A rejected number shakes the field and shows a toast; no request is sent.
                    phoneEdit.shake();
                    showToastResource(R.string.input_phone_error);
                } else {
                    if (!TextUtils.isEmpty(phone)) {
                        goToVerify(phone);
                    } else {
                        phoneLayout.startAnimation(ShakeAnimations.shake());
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone);
        getTitleBar().applyInputStyle();
        getTitleBar().setTitle(getTitle());
        getTitleBar().showBackButton();
        initViews();
    }
}
