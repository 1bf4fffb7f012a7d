/*
 * Second step of password recovery. It checks the SMS code sent to the phone extra and, if the
 * server accepts it, hands the phone and code to SetNewPwdActivity. Digits come from a
 * bottom-sheet keypad into a DigitDisplay, and onComplete requires six of them before
 * checkVerifyCode sends a CheckVcodeRequest with VERIFY_TYPE_2, the type FindPwdActivity used to
 * request it. A RESULT_OK from the new-password screen is passed back, so FindPwdActivity closes
 * too.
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
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account.CheckVcodeRequest;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.DigitDisplay;
import com.wellelia.cloud.ui.PasswordKeyboard;
import com.wellelia.cloud.util.UiUtil;

public class ResetPwdVerifyActivity extends BaseActivity implements View.OnClickListener, PasswordKeyboard.OnCompleteListener {

    private DigitDisplay verifyCodeInput;
    private PasswordKeyboard keyboard;
    private TextView resendView;
    private String phone;
    private ResendCountdown resendCountdown;

    /**
     * verifyCode is final because the success callback forwards it, with the phone, to the next
     * screen.
     */
    private void checkVerifyCode(final String verifyCode) {
        CheckVcodeRequest request = new CheckVcodeRequest(phone, verifyCode, PhoneVerifyCodeRequest.VERIFY_TYPE_2);
        RetrofitClient.getDefault().send(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                Intent intent = new Intent(asFragmentActivity(), SetNewPwdActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("verifyCode", verifyCode);
                startActivityForResult(intent, 0);
            }
        });
    }

    private void requestVerifyCode() {
        // Cancels the running countdown first so only the new one updates the resend view. The
        // countdown restarts at 60 even if the send then fails.
        if (resendCountdown != null) {
            resendCountdown.cancel();
        }
        resendCountdown = new ResendCountdown();
        resendCountdown.start();
        RetrofitClient.getDefault().send(this, new PhoneVerifyCodeRequest(phone, PhoneVerifyCodeRequest.VERIFY_TYPE_2), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.message_verify_code_sms_send_success);
            }
        });
    }

    @Override
    public void onComplete() {
        String verifyCode = verifyCodeInput.getInput();
        // Only invalid input reaches the toast; a six-character code returns right after the check
        // request is sent. Example: "" gives verify_code_null, "12345" gives verify_code_error,
        // "123456" is checked.
        int msg = 0;
        if (TextUtils.isEmpty(verifyCode)) {
            msg = R.string.verify_code_null;
        } else if (verifyCode.length() != 6) {
            msg = R.string.verify_code_error;
        } else {
            checkVerifyCode(verifyCode);
            return;
        }
        UiUtil.showShortToastRes(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 0:
                // Request code 0 is SetNewPwdActivity; its success is forwarded with no data, and
                // FindPwdActivity then finishes as well.
                setResult(RESULT_OK, null);
                finish();
                break;
        }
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
                requestVerifyCode();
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
        phone = getIntent().getStringExtra("phone");
        TextView sent_tv = (TextView) findView(R.id.sent_tv);
        sent_tv.setText(String.format(getString(R.string.tip_sent_verify_code), phone));
        findView(R.id.verify_code_linear).setOnClickListener(this);
        findView(R.id.complete_btn).setOnClickListener(this);
        resendView = (TextView) findView(R.id.resendVerifyCode_tv);
        resendView.setOnClickListener(this);

        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(findView(R.id.scroll));
        verifyCodeInput = DigitDisplay.create(findView(R.id.verify_code_linear));
        keyboard = PasswordKeyboard.create(sheetBehavior, findView(R.id.num_keyboard));
        keyboard.setKeyListener(verifyCodeInput);
        keyboard.setCompleteListener(this);
        keyboard.expandSheet();
        // No code is sent here, only the countdown started, because FindPwdActivity requested the
        // code before opening this screen.
        resendCountdown = new ResendCountdown();
        resendCountdown.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending tick so the countdown never updates the resend view after destruction.
        if (resendCountdown != null) {
            resendCountdown.cancel();
            resendCountdown = null;
        }

    }

    /**
     * Locks the resend view for 60 seconds. start sets the count, greys out and disables the view,
     * and posts the first tick one second later. Each tick lowers the count and shows the
     * remaining seconds until it reaches 0, then re-enables the view in theme blue with the resend
     * text.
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

        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // The count drops before the check, so the first tick shows 59 and the sixtieth
            // re-enables the view instead of showing 0.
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
