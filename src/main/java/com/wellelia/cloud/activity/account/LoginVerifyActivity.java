/*
 * Second step of a login that needs an SMS code. The account and password arrive as the usr and
 * pwd extras, a code is requested on entry, and digits are typed on a bottom-sheet keypad. On
 * completion, login sends the account, password and code. On success it stores the session, user
 * and password, subscribes the MQTT topics, and returns the result. A ResendCountdown held in a
 * field disables the resend button for 60 seconds after each send and is cancelled on destroy.
 */
package com.wellelia.cloud.activity.account;

import android.content.Intent;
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
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.MobileLoginRequest;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.DigitDisplay;
import com.wellelia.cloud.ui.PasswordKeyboard;
import com.wellelia.cloud.ui.SessionManager;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.SessionCleaner;
import com.wellelia.cloud.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

public class LoginVerifyActivity extends BaseActivity implements View.OnClickListener, PasswordKeyboard.OnCompleteListener {

    private DigitDisplay verifyCodeInput;
    private PasswordKeyboard keyboard;
    /**
     * Only one countdown is live at a time; sendVerifyCode cancels the previous one before
     * replacing it.
     */
    private ResendCountdown resendCountdown;
    private TextView resendView;

    private String account;
    private String password;

    /**
     * onEnter is true only for the automatic send from onCreate, and it suppresses the success
     * toast there; a manual resend shows it. The countdown starts before the request and runs
     * whether or not the send succeeds.
     */
    private void sendVerifyCode(final boolean onEnter) {
        // Cancelling stops the old instance's pending tick, which would otherwise keep rewriting
        // the resend text alongside the new one.
        if (resendCountdown != null) {
            resendCountdown.cancel();
        }
        resendCountdown = new ResendCountdown();
        resendCountdown.start();
        RetrofitClient.getDefault().send(this, new PhoneVerifyCodeRequest(account, PhoneVerifyCodeRequest.VERIFY_TYPE_4), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (!onEnter)
                    showToastResource(R.string.message_verify_code_sms_send_success);
            }
        });
    }

    @Override
    public void onComplete() {
        String verifyCode = verifyCodeInput.getInput();
        // msg stays 0 on the path that sends the login, so no toast appears there. An empty input
        // gets verify_code_null and any length other than six gets verify_code_error; for example
        // "1234" shows verify_code_error.
        int msg = 0;
        if (TextUtils.isEmpty(verifyCode)) {
            msg = R.string.verify_code_null;
        } else if (verifyCode.length() != 6) {
            msg = R.string.verify_code_error;
        } else {
            login(account, password, verifyCode);
        }
        if (msg != 0) {
            UiUtil.showShortToastRes(msg);
        }
    }

    public void login(final String account, final String password, String verifyCode) {
        MobileLoginRequest request = new MobileLoginRequest(account, password, verifyCode, 0);
        RetrofitClient.getDefault().send(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                final DeviceBean bean = (DeviceBean) response.getData();
                // The stored user id is read before setLastArsUid overwrites it. A different user
                // logging in triggers SessionCleaner.clean, while the same user or a first login
                // with nothing stored skips it.
                String lastArsUid = AppPreferences.getInstance().getLastArsUid();
                if (!TextUtils.isEmpty(lastArsUid) && !bean.userinfo.id.equals(AppPreferences.getInstance().getLastArsUid())) {
                    SessionCleaner.clean();
                }
                AppPreferences.getInstance().setLastArsUid(bean.userinfo.id);
                AccountPreferences.getInstance().setArsSession(bean.user_session);
                AccountPreferences.getInstance().saveUser(bean.userinfo);
                AccountPreferences.getInstance().setPassword(password);
                AccountPreferences.getInstance().setPcsId(null);
                SessionManager.saveAccount(bean, password);
                // Three topics are subscribed together: the user's wildcard topic built from the
                // id just received, the topic for all users, and this device's unicast wildcard.
                List<String> topics = new ArrayList<>();
                topics.add(ArsMQTTClient.multicastUserWildcard(bean.userinfo.id));
                topics.add(ArsMQTTClient.multicastUserAllTopic());
                topics.add(ArsMQTTClient.unicastClientWildcard(DeviceUtils.getDeviceId()));
                ArsMQTTClient.getInstance().subscribeAll(topics);
                // If the user has a default storage id matching one of the returned devices, that
                // device plus the account and password go back in the result. Otherwise RESULT_OK
                // carries no data. Example: default_storage_id "d2" with devices d1 and d2 returns
                // d2 and stops at the first match.
                if (bean.devicelist != null && !TextUtils.isEmpty(bean.userinfo.default_storage_id)) {
                    for (DeviceBean.Device device : bean.devicelist) {
                        if (bean.userinfo.default_storage_id.equals(device.id)) {
                            Intent intent = new Intent();
                            intent.putExtra("device", device);
                            intent.putExtra("usr", account);
                            intent.putExtra("pwd", password);
                            setResult(RESULT_OK, intent);
                            finish();
                            return;
                        }
                    }
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_code_linear: {
                keyboard.expandSheet();
                break;
            }
            case R.id.complete_btn: {
                keyboard.collapseSheet();
                onComplete();
                break;
            }
            case R.id.resendVerifyCode_tv: {
                sendVerifyCode(false);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_input);
        getNavigationBar().showBackButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
        account = getIntent().getStringExtra("usr");
        password = getIntent().getStringExtra("pwd");
        TextView sent_tv = (TextView) findView(R.id.sent_tv);
        sent_tv.setText(String.format(getString(R.string.tip_sent_verify_code), account));
        resendView = (TextView) findView(R.id.resendVerifyCode_tv);
        findView(R.id.verify_code_linear).setOnClickListener(this);
        findView(R.id.complete_btn).setOnClickListener(this);
        resendView.setOnClickListener(this);

        // The keypad lives in a bottom sheet. Its keys feed the DigitDisplay, and its complete key
        // calls onComplete. The sheet is expanded and a code sent straight away, so typing can
        // start at once.
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(findView(R.id.scroll));
        verifyCodeInput = DigitDisplay.create(findView(R.id.verify_code_linear));
        keyboard = PasswordKeyboard.create(sheetBehavior, findView(R.id.num_keyboard));
        keyboard.setKeyListener(verifyCodeInput);
        keyboard.setCompleteListener(this);
        keyboard.expandSheet();
        sendVerifyCode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending tick so the countdown does not touch the resend view after the
        // activity is gone.
        if(resendCountdown != null) {
            resendCountdown.cancel();
            resendCountdown = null;
        }
    }

    /**
     * A one-second tick that reschedules itself on a Handler created with it. start sets 60
     * seconds and disables the resend view, and each run counts down once. Trace: the first run
     * shows 59, and the sixtieth run reaches 0 and re-enables the view in theme blue with the
     * resend text.
     */
    class ResendCountdown implements Runnable {

        private long secondsLeft;

        private Handler handler;

        public ResendCountdown() {
            handler = new Handler();
        }

        private void resetResendButton() {
            resendView.setEnabled(true);
            resendView.setTextColor(getResources().getColor(R.color.theme_blue));
            resendView.setText(R.string.resend_verify_code);
        }

        public void start() {
            secondsLeft = 60;
            resendView.setEnabled(false);
            resendView.setTextColor(getResources().getColor(R.color.text_gray));
            resendView.setText("60秒后 重新发送验证码");
            handler.postDelayed(this, 1000L);
        }

        /**
         * Removes only this instance's queued tick. It leaves the button's text and enabled state
         * as they are.
         */
        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                resendView.setText(secondsLeft + "秒后 重新发送验证码");
                handler.postDelayed(this, 1000L);
            } else {
                resetResendButton();
            }
        }
    }

}
