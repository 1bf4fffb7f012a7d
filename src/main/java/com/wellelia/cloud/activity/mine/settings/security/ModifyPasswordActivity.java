/*
 * Lets a signed-in user change the account password, then sign out. checkInput validates the three
 * password fields, and the captcha field once it is visible, and caches the values in fields;
 * submitModify then sends a ModPasswordRequest through RetrofitClient. A failure code of 2 reveals
 * the captcha row the first time and reloads the captcha image on later failures; after that the
 * request carries the typed code. On success the new password is AES-encrypted and published over
 * MQTT to each device listed by ClearDeviceListRequest, both client sessions log out, and
 * LoginActivity starts on a cleared task. The verifyCodeShown flag decides captcha validation, the
 * request's shape and how failures are handled.
 */
package com.wellelia.cloud.activity.mine.settings.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.base.ClearDeviceListRequest;
import com.wellelia.cloud.retrofit.base.ModPasswordRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.CaptchaLoader;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.widget.ClearEditText;
import com.rey.material.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * 类描述：修改密码
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * verifyCodeEdit is only checked and read after the captcha row has been revealed.
     */
    private ClearEditText pwdEdit, newPwdEdit, confirmPwdEdit, verifyCodeEdit; // 原密码、新密码、确认密码
    private Button modifyButton;

    /**
     * Filled by checkInput on each submit; submitModify and the device sync read them afterwards,
     * so checkInput must run first.
     */
    private String oldPassword, newPassword, confirmPassword;

    private ArsLoadingDialog loadingDialog;

    private ImageView verifyCodeImage;
    private LinearLayout verifyCodeLayout;
    private View verifyCodeDivider;
    /**
     * Created on the first captcha refresh and then reused, so every reload targets the same
     * ImageView.
     */
    private CaptchaLoader codeLoader;

    /**
     * Set only by showVerifyCode and never cleared, so once the server has demanded a captcha,
     * every later submit must include one.
     */
    private boolean verifyCodeShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.modify_password);

        initViews();
    }

    private void initViews() {
        // Created up front so the request callbacks' null checks find a dialog to show and
        // dismiss.
        loadingDialog = new ArsLoadingDialog();
        pwdEdit = (ClearEditText) findView(R.id.pwd_edit);
        newPwdEdit = (ClearEditText) findView(R.id.new_pwd_edit);
        confirmPwdEdit = (ClearEditText) findView(R.id.confirm_pwd_edit);
        modifyButton = (Button) findView(R.id.modify_btn);

        verifyCodeEdit = (ClearEditText) findView(R.id.et_verify_code);
        verifyCodeImage = (ImageView) findView(R.id.img_verify_code);
        verifyCodeLayout = (LinearLayout) findView(R.id.verify_code_layout);
        verifyCodeDivider = findView(R.id.verify_code_divider);

        modifyButton.setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog if a request is still running when the screen is torn down.
        if (loadingDialog != null)
            loadingDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_btn:
                submitModify();
                break;
            case R.id.img_verify_code:
                refreshVerifyCode();
                break;
        }
    }

    /**
     * Returns false at the first failing rule, in this order: old empty, new empty, new not
     * allowed, new weak, confirm empty, mismatch, new equal to old, captcha empty while shown.
     * Only that first failure gives feedback, so with every field blank just the old-password
     * field shakes.
     */
    private boolean checkInput() {
        oldPassword = pwdEdit.getText().toString();
        newPassword = newPwdEdit.getText().toString();
        confirmPassword = confirmPwdEdit.getText().toString();

        if (TextUtils.isEmpty(oldPassword)) {
            pwdEdit.shake();
            return false;
        }

        if (TextUtils.isEmpty(newPassword)) {
            newPwdEdit.shake();
            return false;
        }

        //check password
        if (!FileNameValidator.isPasswordAllowed(newPassword)) {
            newPwdEdit.shake();
            showToastResource(R.string.message_password_not_allow);
            return false;
        }

        if (FileNameValidator.isPasswordWeak(newPassword)) {
            newPwdEdit.shake();
            showToastResource(R.string.message_password_not_safe);
            return false;
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            confirmPwdEdit.shake();
            return false;

        }

        // Both fields shake because the mismatch can't be pinned to one of them.
        if (!newPassword.equals(confirmPassword)) {
            newPwdEdit.shake();
            confirmPwdEdit.shake();
            showToastResource(R.string.message_confirm_pwd_error);
            return false;
        }

        // Only a toast here, no shake; the comparison is exact, so a change of letter case counts
        // as a new password.
        if (newPassword.equals(oldPassword)) {
            showToastResource(R.string.message_new_pwd_same);
            return false;
        }

        if (verifyCodeShown) {
            // Trimmed, so a captcha of only spaces counts as empty; the same trim is applied when
            // the code is sent.
            if (TextUtils.isEmpty(verifyCodeEdit.getText().toString().trim())) {
                verifyCodeEdit.shake();
                return false;
            }
        }

        return true;
    }

    private void submitModify() {
        if (!checkInput())
            return;

        ModPasswordRequest request;
        // The three-argument constructor is used only after the server has asked for a captcha.
        if (verifyCodeShown) {
            request = new ModPasswordRequest(oldPassword, newPassword, verifyCodeEdit.getText().toString().trim());
        } else {
            request = new ModPasswordRequest(oldPassword, newPassword);
        }

        // The loading dialog is shown in onStart (called at send) and dismissed in onFinish (called at the end).
        RetrofitClient.getDefault().request(this, request, new BaseCallback() {

            @Override
            public void onFinish() {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int code, String message) {
                // 2：需要验证码
                if (code == 2) {
                    // With the captcha already showing, code 2 gets the default failure handling
                    // plus a fresh image. The first code 2 only reveals the captcha row, without
                    // the default handling.
                    if (verifyCodeShown) {
                        super.onFailure(code, message);
                        refreshVerifyCode();
                    } else {
                        showVerifyCode();
                    }
                } else {
                    super.onFailure(code, message);
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // The device sync is fired before logging out and completes later through its own
                // callback.
                showToastResource(R.string.message_modify_password_success);

                // 同步修改云储密码
                syncPasswordToDevices();

                // 登出
                ArsPipeClient.getInstance().logout();
                AppPreferences.getInstance().logout();

                Intent intent = new Intent(asFragmentActivity(), LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen of the current task, so Back cannot
                // return into the signed-out session.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onStart() {
                if (loadingDialog != null)
                    loadingDialog.showLoading(getSupportFragmentManager());
            }
        });
    }

    /**
     * Fetches the account's device list and publishes the new password to each device; if the list
     * request fails, BaseCallback's default handling runs and nothing is published.
     */
    private void syncPasswordToDevices() {
        RetrofitClient.getDefault().request(this, new ClearDeviceListRequest(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                DeviceListBean deviceListBean = (DeviceListBean) response.getData();

                // An empty device list publishes nothing.
                for (DeviceBean.Device deviceBean : deviceListBean.deviceList) {
                    sendPasswordToDevice(deviceBean.hardware_id);
                }
            }

            private void sendPasswordToDevice(String hardwareId) {
                // The unicast topic combines the device's hardware id, this phone's device id and
                // the "samba/setpwd" action.
                String clientTopic = ArsMQTTClient.unicastPcsClientTopic(hardwareId, DeviceUtils.getDeviceId(), "samba/setpwd");
                // Envelope: code "NON", an empty ext map, and a payload holding the username, the
                // encrypted new password and another empty ext.
                Map map = new HashMap();
                map.put("code", "NON");
                map.put("ext", new HashMap());
                Map payload = new HashMap();
                payload.put("name", AccountPreferences.getInstance().getUsername());
                payload.put("pwd", AesCrypto.encrypt(newPassword));
                payload.put("ext", new HashMap());
                map.put("payload", payload);

                ArsMQTTClient.getInstance().publish(clientTopic, JsonUtils.toJson(map), 2);
            }
        });
    }

    /**
     * Reveals the captcha row and divider, sets the flag so later submits validate and send the
     * code, and loads the first image.
     */
    private void showVerifyCode() {
        verifyCodeLayout.setVisibility(View.VISIBLE);
        verifyCodeDivider.setVisibility(View.VISIBLE);
        verifyCodeShown = true;
        refreshVerifyCode();
    }

    /**
     * Loads a captcha for the stored username; tapping the image also calls this to get a new one.
     */
    private void refreshVerifyCode() {
        String username = AccountPreferences.getInstance().getUsername();

        if (codeLoader == null)
            codeLoader = new CaptchaLoader(verifyCodeImage);
        codeLoader.loadCaptcha(username);
    }
}
