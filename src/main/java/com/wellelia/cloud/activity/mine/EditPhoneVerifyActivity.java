/*
 * Takes the SMS code for the new number through an on-screen digit keyboard, submits it with the
 * number to change the account phone, and on success renames the account on each of the user's
 * devices before returning RESULT_OK. The keyboard feeds keys into the DigitDisplay and calls
 * onComplete when input is finished; the complete button reaches the same method. A
 * ResendCountdown started in onCreate, and restarted by each resend, keeps the resend link
 * disabled for 60 seconds. onDestroy cancels it so no pending tick updates the view after the
 * screen is gone.
 */
package com.wellelia.cloud.activity.mine;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.DeviceListBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.ClearDeviceListRequest;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.profile.ModUserPhoneRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.DigitDisplay;
import com.wellelia.cloud.ui.PasswordKeyboard;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.UiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改手机号码-输入验证码
 */
public class EditPhoneVerifyActivity extends BaseActivity implements View.OnClickListener,
        PasswordKeyboard.OnCompleteListener {

    private String phone;
    private DigitDisplay codeInput;
    private PasswordKeyboard keyboard;
    /**
     * Holds the countdown that is currently running; it is replaced on each resend and set to null
     * in onDestroy.
     */
    private ResendCountdown countdown;
    private TextView resendText;


    private void verifyCode(final String code) {
        // The username is read before the change request is sent, so it is still the old account
        // name that is passed to changeAccountName as oldName.
        final String username = AccountPreferences.getInstance().getUsername();
        RetrofitClient.getDefault().request(this, new ModUserPhoneRequest(phone, code),
                new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        showToastResource(R.string.modify_success);
                        // The device rename request is only started here; setResult and finish
                        // follow at once and do not wait for it.
                        changeAccountName(username, phone);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    /**
     * Fetches the device list for the new name and sends one samba/setname message per device,
     * each carrying the old and new names. An empty device list sends nothing.
     */
    private void changeAccountName(final String oldName, final String newName) {
        RetrofitClient.getDefault().request(this, new ClearDeviceListRequest(newName),
                new BaseCallback() {

                    // Builds a JSON body of the form {code:"NON", ext:{}, payload:{uid, oldname,
                    // newname, pwd, ext:{}}} and publishes it on a unicast topic formed from the
                    // device's hardware id, this phone's device id and "samba/setname".
                    private void sendRename(String hardwareId) {
                        String deviceId = DeviceUtils.getDeviceId();
                        String topic = ArsMQTTClient.unicastPcsClientTopic(hardwareId, deviceId, "samba/setname");
                        Map<String, Object> action = new HashMap<>();
                        action.put("code", "NON");
                        action.put("ext", new HashMap<String, Object>());
                        Map<String, Object> params = new HashMap<>();
                        params.put("uid", AccountPreferences.getInstance().getUserId());
                        params.put("oldname", oldName);
                        params.put("newname", newName);
                        // The stored password is encrypted with AesCrypto before it is put into
                        // the message.
                        params.put("pwd", AesCrypto.encrypt(AccountPreferences.getInstance().getPassword()));
                        params.put("ext", new HashMap<String, Object>());
                        action.put("payload", params);
                        String content = JsonUtils.toJson(action);
                        ArsMQTTClient.getInstance().publish(topic, content, 2);
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        // The cast assumes that the data of a ClearDeviceListRequest response is a
                        // DeviceListBean.
                        DeviceListBean deviceListBean = (DeviceListBean) response.getData();
                        for (DeviceBean.Device device : deviceListBean.deviceList) {
                            sendRename(device.hardware_id);
                        }
                    }
                });
    }

    private void resendCode() {
        // Each ResendCountdown has its own Handler, so the old one must be cancelled here;
        // otherwise two runnables would both tick and overwrite the link text.
        if (countdown != null) countdown.cancel();
        // The countdown starts before the request is sent, so the link stays disabled for the full
        // 60 seconds even if the request fails.
        countdown = new ResendCountdown();
        countdown.start();
        RetrofitClient.getDefault().request(this,
                new PhoneVerifyCodeRequest(phone, PhoneVerifyCodeRequest.TYPE_MODIFY_PHONE),
                new BaseCallback(){
                    @Override
                    public void onSuccess(BaseResponse response) {
                        showToastResource(R.string.message_verify_code_sms_send_success);
                    }
                });
    }

    @Override
    public void onComplete() {
        // Only a code of exactly 6 characters is submitted, and the early return skips the toast.
        // For example, "123456" goes to verifyCode, "1234" shows verify_code_error and an empty
        // input shows verify_code_null. Every branch either sets resId or returns, so -1 is never
        // shown.
        String code = codeInput.getInput();
        int resId = -1;
        if (TextUtils.isEmpty(code)) {
            resId = R.string.verify_code_null;
        } else if (code.length() == 6) {
            verifyCode(code);
            return;
        } else {
            resId = R.string.verify_code_error;
        }
        UiUtil.showShortToastRes(resId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verify_code_linear:
                keyboard.expandSheet();
                break;
            case R.id.resendVerifyCode_tv:
                resendCode();
                break;
            case R.id.complete_btn:
                // The keyboard sheet is collapsed before the check runs, so a toast is not hidden
                // behind the keyboard.
                keyboard.collapseSheet();
                onComplete();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone_verify);
        getTitleBar().applyInputStyle();
        getTitleBar().showBackButton();
        getTitleBar().setTitle(getTitle());

        // Set by EditPhoneActivity; the same number is shown in the hint, sent again by resendCode
        // and submitted with the code.
        phone = getIntent().getStringExtra("phone");
        TextView phoneText = findView(R.id.sent_tv);
        phoneText.setText(String.format(getString(R.string.tip_sent_verify_code), phone));

        resendText = findView(R.id.resendVerifyCode_tv);

        findView(R.id.verify_code_linear).setOnClickListener(this);
        findView(R.id.complete_btn).setOnClickListener(this);
        resendText.setOnClickListener(this);

        View scrollView = findView(R.id.scroll);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(scrollView);
        View digitDisplay = findView(R.id.verify_code_linear);
        codeInput = DigitDisplay.create(digitDisplay);

        View numKeyboard = findView(R.id.num_keyboard);
        keyboard = PasswordKeyboard.create(behavior, numKeyboard);
        keyboard.setKeyListener(codeInput);
        keyboard.setCompleteListener(this);
        // The sheet opens straight away so the user can type the code without tapping the digit
        // row first.
        keyboard.expandSheet();

        countdown = new ResendCountdown();
        // The previous screen has just sent a code, so the resend link starts disabled with a full
        // countdown.
        countdown.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling removes the pending tick, which would otherwise run after destruction and
        // write to resendText.
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
    }

    /**
     * Counts down the resend delay by posting itself again every 1000 ms on a Handler bound to the
     * thread that creates it, the main thread here. Trace: start shows 60; each run lowers the
     * count and shows 59, 58 and so on; the run that brings it to 0, about 60 seconds in,
     * re-enables the link instead of posting again.
     */
    class ResendCountdown implements Runnable {

        private long remainingSeconds;
        private Handler handler = new Handler();

        public void start() {
            final long delaySeconds = 60;
            remainingSeconds = delaySeconds;
            resendText.setEnabled(false);
            resendText.setTextColor(getResources().getColor(R.color.text_gray));
            resendText.setText(delaySeconds + "秒后 重新发送验证码");
            handler.postDelayed(this, 1000);
        }

        /**
         * Only removes pending posts of this runnable; it leaves the link disabled and its text
         * unchanged.
         */
        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            remainingSeconds--;
            if (remainingSeconds > 0) {
                resendText.setText(remainingSeconds + "秒后 重新发送验证码");
                handler.postDelayed(this, 1000);
            } else {
                // No new post is made here, so the countdown stops until start is called again.
                resetResendButton();
            }
        }

        private void resetResendButton() {
            resendText.setEnabled(true);
            resendText.setTextColor(getResources().getColor(R.color.theme_blue));
            resendText.setText(R.string.resend_verify_code);
        }
    }
}
