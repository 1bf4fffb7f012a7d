/*
 * Approves a QR login. The uuidCode extra is sent in a QrLoginInfoRequest, and the reply fills the
 * device name view and the deviceId field. Confirm then sends the uuidCode, that deviceId and the
 * stored account password in a QrLoginConfirmRequest, shows a success toast and closes. Cancel
 * only closes. The order is fixed: confirm is refused until the info reply has set deviceId.
 */
package com.wellelia.cloud.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.LoginAuthorizationBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.QrLoginConfirmRequest;
import com.wellelia.cloud.retrofit.base.QrLoginInfoRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;

public class AllowLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView deviceNameTv;
    private String uuidCode;
    /**
     * Set only by the login-info reply and null until it arrives; the confirm button checks it
     * before sending anything.
     */
    private String deviceId;

    private void loadLoginInfo() {
        RetrofitClient.getDefault().send(this, new QrLoginInfoRequest(uuidCode), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                LoginAuthorizationBean bean = (LoginAuthorizationBean) response.getData();
                deviceNameTv.setText(bean.devicename);
                deviceId = bean.devicid;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_btn: {
                // The info request is asynchronous. A tap before its reply arrives gets a waiting
                // toast rather than a confirmation with no device id.
                if (TextUtils.isEmpty(deviceId)) {
                    UiUtil.showShortToastRes(R.string.em_tip_wating);
                    return;
                }
                RetrofitClient.getDefault().send(this, new QrLoginConfirmRequest(uuidCode, deviceId, AccountPreferences.getInstance().getPassword()), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        UiUtil.showShortToastRes(R.string.login_success);
                        finish();
                    }
                });
                break;
            }
            case R.id.cancel_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_authorization);
        getNavigationBar().showCloseButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
        deviceNameTv = (TextView) findViewById(R.id.tv_name_tv);
        uuidCode = getIntent().getStringExtra("uuidCode");
        // Without the uuidCode from the launching intent neither request can be built, so the
        // screen closes before any listener is attached or request is sent.
        if (TextUtils.isEmpty(uuidCode)) {
            finish();
            return;
        }
        loadLoginInfo();
        findViewById(R.id.confirm_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
    }
}
