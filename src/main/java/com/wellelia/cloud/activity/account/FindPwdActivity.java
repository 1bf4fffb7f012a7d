/*
 * First step of password recovery. It takes a phone number, asks the server to send a verification
 * code with VERIFY_TYPE_2, and only after that succeeds opens ResetPwdVerifyActivity with the
 * number. The screens after it report back with RESULT_OK, and this activity passes that on to its
 * own caller before closing. A completed reset therefore unwinds the whole chain.
 */
package com.wellelia.cloud.activity.account;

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

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {

    private ClearEditText phoneEdit;
    private LinearLayout phoneLayout;

    /**
     * The phone parameter is final so the callback can put it into the intent. The verify screen
     * opens only after the server accepts the code request.
     */
    private void requestVerifyCode(final String phone) {
        RetrofitClient.getDefault().send(this, new PhoneVerifyCodeRequest(phone, PhoneVerifyCodeRequest.VERIFY_TYPE_2), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Intent intent = new Intent(FindPwdActivity.this, ResetPwdVerifyActivity.class);
                intent.putExtra("phone", phone);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            // Request code 0 is the verify screen; its success is forwarded to this activity's
            // caller with no data.
            case 0:
                setResult(RESULT_OK, null);
                finish();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        String phone = phoneEdit.getText().toString().trim();
        // The FileNameValidator check runs first. Input it rejects shakes the edit and shows the
        // phone error toast. Only input it accepts but that is empty reaches the second check,
        // which shakes the surrounding layout.
        if (!FileNameValidator.isValid(phone)) {
            phoneEdit.shake();
            showToastResource(R.string.input_phone_error);
            return;
        }
        if(TextUtils.isEmpty(phone)) {
            phoneLayout.startAnimation(ShakeAnimations.shake());
            return;
        }
        requestVerifyCode(phone);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        getNavigationBar().showBackButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
        phoneEdit = (ClearEditText) findView(R.id.phone_edit);
        phoneLayout = (LinearLayout) findView(R.id.phone_layout);
        findView(R.id.next_btn).setOnClickListener(this);

    }
}
