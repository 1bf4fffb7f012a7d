/*
 * Second sign-up step: it reads the nickname, phone and password passed in, lets the user enter a
 * six-digit SMS code on a bottom-sheet number pad, checks the code with the server and then
 * registers the account. The pad writes digits into a DigitDisplay and has this activity as its
 * complete listener, and the complete button also calls onComplete after collapsing the sheet. A
 * CountDownHelper keeps the resend link disabled for 60 seconds after each send. After a
 * successful registration, the phone and password go back to the caller with RESULT_OK.
 */
package com.wellelia.cloud.activity.account.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account.CheckVcodeRequest;
import com.wellelia.cloud.retrofit.account.MobileRegRequest;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.DigitDisplay;
import com.wellelia.cloud.ui.PasswordKeyboard;
import com.wellelia.cloud.util.UiUtil;

public class RegisterVerifyActivity extends BaseActivity implements View.OnClickListener, PasswordKeyboard.OnCompleteListener {
    private TextView resendView;
    private DigitDisplay verifyCodeInput;
    private PasswordKeyboard keyboard;
    /**
     * Replaced rather than reused on each resend, and set to null in onDestroy so later calls skip
     * it.
     */
    private CountDownHelper countDown;

    private String nickname;
    private String phone;
    private String pwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_input);

        getNavigationBar().applyFormStyle();
        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(getTitle());

        nickname = getIntent().getStringExtra("nickName");
        phone = getIntent().getStringExtra("phone");
        pwd = getIntent().getStringExtra("pwd");
        resendView = findView(R.id.resendVerifyCode_tv);
        TextView phoneTv = findView(R.id.sent_tv);
        // The phone number is substituted into the tip_sent_verify_code format string.
        phoneTv.setText(String.format(getString(R.string.tip_sent_verify_code), phone));

        findView(R.id.verify_code_linear).setOnClickListener(this);
        findView(R.id.complete_btn).setOnClickListener(this);
        resendView.setOnClickListener(this);

        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(findView(R.id.scroll));
        verifyCodeInput = DigitDisplay.create(findView(R.id.verify_code_linear));

        keyboard = PasswordKeyboard.create(behavior, findView(R.id.num_keyboard));
        keyboard.setKeyListener(verifyCodeInput);
        keyboard.setCompleteListener(this);
        // The pad opens at once, so the user can type without first tapping the code box.
        keyboard.expandSheet();

        // No code is requested here; the countdown starts as though a code had just been sent.
        countDown = new CountDownHelper();
        countDown.start();
    }

    /**
     * Removing the pending tick keeps the handler from updating resendView after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDown != null) {
            countDown.cancel();
            countDown = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.verify_code_linear:
                keyboard.expandSheet();
                break;
            case R.id.complete_btn:
                keyboard.collapseSheet();
                onComplete();
                break;
            case R.id.resendVerifyCode_tv:
                sendCode();
                break;
        }
    }

    /**
     * The old countdown must be cancelled before it is replaced; otherwise its runnable keeps
     * ticking alongside the new one and both write the link text. The countdown restarts before
     * the request goes out, so the link stays disabled even if the request fails.
     */
    private void sendCode() {
        if (countDown != null) {
            countDown.cancel();
        }
        countDown = new CountDownHelper();
        countDown.start();

        RetrofitClient.getDefault().request(this, new PhoneVerifyCodeRequest(phone, PhoneVerifyCodeRequest.VERIFY_TYPE_1), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse result) {
                showToastResource(R.string.message_verify_code_sms_send_success);
            }
        });
    }

    /**
     * Empty input and any length other than 6 are rejected on the device with a toast. For
     * example, "12345" shows verify_code_error and sends nothing.
     */
    @Override
    public void onComplete() {
        final String verifyCode = verifyCodeInput.getInput();
        if (TextUtils.isEmpty(verifyCode)) {
            UiUtil.showShortToastRes(R.string.verify_code_null);
        } else if (verifyCode.length() != 6) {
            UiUtil.showShortToastRes(R.string.verify_code_error);
        } else {
            verifyCode(verifyCode);
        }
    }

    /**
     * Registration runs only after a successful code check, and the same code string is passed on
     * to register.
     */
    private void verifyCode(final String code) {
        CheckVcodeRequest request = new CheckVcodeRequest(phone, code, PhoneVerifyCodeRequest.VERIFY_TYPE_1);
        RetrofitClient.getDefault().request(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                register(code);
            }
        });
    }

    private void register(final String vsessionId) {
        RetrofitClient.getDefault().request(this, new MobileRegRequest(nickname, phone, pwd, vsessionId), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.message_register_success);
                Intent intent = new Intent();
                // The key "name" carries the phone number, which RegisterActivity forwards
                // unchanged to its own caller.
                intent.putExtra("name", phone);
                intent.putExtra("pwd", pwd);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

    /**
     * A self-rescheduling Runnable that ticks once per second on a Handler bound to the thread
     * that created this helper.
     */
    class CountDownHelper implements Runnable {
        private long secondsLeft;
        private Handler handler = new Handler();

        private void onCountdownFinished() {
            resendView.setEnabled(true);
            resendView.setTextColor(getResources().getColor(R.color.theme_blue));
            resendView.setText(R.string.resend_verify_code);
        }

        public void start() {
            secondsLeft = 60;
            resendView.setEnabled(false);
            resendView.setTextColor(getResources().getColor(R.color.text_gray));
            resendView.setText("60秒后 重新发送验证码");

            handler.postDelayed(this, 1000);
        }

        /**
         * This removes only this instance's pending posts, so each helper must be cancelled before
         * it is dropped.
         */
        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Trace: start sets 60. The first tick, 1 s later, gives 59 and reschedules. The 60th
            // tick reaches 0 and re-enables the link instead of rescheduling, so the wait is 60
            // seconds.
            secondsLeft -= 1;
            if (secondsLeft > 0) {
                resendView.setText(secondsLeft + "秒后 重新发送验证码");
                handler.postDelayed(this, 1000);
            } else {
                onCountdownFinished();
            }
        }
    }
}
