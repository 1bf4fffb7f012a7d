/*
 * Collects a new password twice, checks it locally, and sends it as a password reset request
 * together with the phone and verification code from the launching Intent. When the server accepts
 * it, the screen shows a toast, returns RESULT_OK and closes. It then asks for the account's
 * device list and publishes the new password, AES-encrypted, to each listed device through the
 * MQTT client. Validation stops at the first failing check, shaking the offending field's layout
 * and sometimes showing a toast.
 */
package com.wellelia.cloud.activity.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account.PasswdResetRequest;
import com.wellelia.cloud.retrofit.base.ClearDeviceListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.ShakeAnimations;
import com.wellelia.cloud.widget.ClearEditText;
import com.rey.material.widget.Button;

import java.util.HashMap;
import java.util.Map;

/***************************************************************************
 * Description : 设置新密码界面
 ***************************************************************************/
public class SetNewPwdActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both extras are read once in onCreate and passed unchanged into the reset request; either is
     * null if the Intent lacks it.
     */
    private String phone;
    private String verifyCode;

    // 密码输入框
    private ClearEditText pwdEdit;
    private RelativeLayout pwdLayout;
    // 确认密码输入框
    private ClearEditText confirmPwdEdit;
    private RelativeLayout confirmPwdLayout;
    // 重置密码按钮
    private Button resetButton;

    /**
     * Both are refilled from the inputs on every reset attempt; the success callback reads
     * password when it runs, so it sees the value from the latest attempt.
     */
    private String password;
    private String confirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.reset_password);

        phone = getIntent().getStringExtra("phone");
        verifyCode = getIntent().getStringExtra("verifyCode");

        pwdEdit = (ClearEditText) findView(R.id.pwd_edit);
        confirmPwdEdit = (ClearEditText) findView(R.id.confirm_pwd_edit);
        pwdLayout = (RelativeLayout) findView(R.id.pwd_layout);
        confirmPwdLayout = (RelativeLayout) findView(R.id.confirm_pwd_layout);
        resetButton = (Button) findView(R.id.reset_btn);
        resetButton.setOnClickListener(this);
    }

    /**
     * Checks run in this order: empty password, disallowed password, weak password, empty
     * confirmation, then mismatch, and only when all pass is a request sent. For example, "abc"
     * confirmed as "abd" that passes both validator checks fails only the last test, which toasts
     * and shakes both layouts.
     */
    private void resetPassword() {
        password = pwdEdit.getText().toString();
        confirmPassword = confirmPwdEdit.getText().toString();
        // An empty field only shakes, with no toast, unlike the validator failures below.
        if (TextUtils.isEmpty(password)) {
            pwdLayout.startAnimation(ShakeAnimations.shake());
        } else if (!FileNameValidator.isPasswordAllowed(password)) {
            pwdLayout.startAnimation(ShakeAnimations.shake());
            showToastResource(R.string.message_password_not_allow);
        } else if (FileNameValidator.isWeakPassword(password)) {
            pwdLayout.startAnimation(ShakeAnimations.shake());
            showToastResource(R.string.message_password_not_safe);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            confirmPwdLayout.startAnimation(ShakeAnimations.shake());
        } else if (!password.equals(confirmPassword)) {
            showToastResource(R.string.message_confirm_pwd_error);
            pwdLayout.startAnimation(ShakeAnimations.shake());
            confirmPwdLayout.startAnimation(ShakeAnimations.shake());
        } else {

            // Only onSuccess is overridden, so any failure is left to BaseCallback's own handling
            // and no device is touched.
            RetrofitClient.getDefault().request(this,
                    new PasswdResetRequest(phone, verifyCode, password),
                    new BaseCallback() {

                        @Override
                        public void onSuccess(BaseResponse response) {
                            showToastResource(R.string.message_reset_password_success);
                            setResult(RESULT_OK, null);
                            finish();
                            // The device sync is started with the password just sent, after the
                            // result is set and finish() is called.
                            resetDevicePasswords(password);
                        }
                    });
        }
    }

    // 将新密码同步到账号下的所有设备
    private void resetDevicePasswords(final String pwd) {
        // On success the response data is cast to DeviceListBean and one message is published per
        // entry in deviceList; an empty list publishes nothing.
        RetrofitClient.getDefault().request(this, new ClearDeviceListRequest(),
                new BaseCallback() {

                    @Override
                    public void onSuccess(BaseResponse response) {
                        DeviceListBean listBean = (DeviceListBean) response.getData();
                        for (DeviceBean.Device device : listBean.deviceList) {
                            publishPassword(device.hardware_id);
                        }
                    }

                    // The topic joins the device's hardware_id, this phone's device id and the
                    // fixed path "samba/setpwd". The message is an outer map with code "NON", an
                    // empty ext and a payload holding the stored username, the encrypted password
                    // and its own empty ext.
                    private void publishPassword(String hardwareId) {
                        String topic = ArsMQTTClient.buildTopic(hardwareId,
                                DeviceUtils.getDeviceId(), "samba/setpwd");
                        Map<String, Object> data = new HashMap<>();
                        data.put("code", "NON");
                        data.put("ext", new HashMap<String, Object>());
                        Map<String, Object> payload = new HashMap<>();
                        payload.put("name", AccountPreferences.getInstance().getUsername());
                        payload.put("pwd", AesCrypto.encrypt(pwd));
                        payload.put("ext", new HashMap<String, Object>());
                        data.put("payload", payload);
                        // The map is turned into JSON before publishing; the last argument 2 is
                        // passed through as given.
                        ArsMQTTClient.getInstance().publish(topic, JsonUtils.toJson(data), 2);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the reset button is registered as a listener in onCreate, so any other id does
        // nothing.
        int id = v.getId();
        switch (id) {
            case R.id.reset_btn:
                resetPassword();
                break;
        }
    }
}
