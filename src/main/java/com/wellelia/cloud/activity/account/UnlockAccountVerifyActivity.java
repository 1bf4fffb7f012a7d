/*
 * Second unlock step: it shows the phone a code was sent to, takes the digits through an on-screen
 * keyboard in a bottom sheet, and sends phone, password and code as a UserUnlockRequest. On
 * success it opens UnlockAccountSuccessActivity; when that returns RESULT_OK, this screen passes
 * the result up and finishes. CountdownTimer keeps the resend button disabled for 60 seconds,
 * ticking once per second on a Handler. It is started in onCreate, replaced on each resend and
 * cancelled in onDestroy.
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
import com.wellelia.cloud.retrofit.account.UserUnlockRequest;
import com.wellelia.cloud.retrofit.base.PhoneVerifyCodeRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.DigitDisplay;
import com.wellelia.cloud.ui.PasswordKeyboard;
import com.wellelia.cloud.util.UiUtil;

/***************************************************************************
 * Description : 解锁发送验证码界面
 ***************************************************************************/
public class UnlockAccountVerifyActivity extends BaseActivity implements View.OnClickListener, PasswordKeyboard.OnCompleteListener {

	// 验证码输入框
	private DigitDisplay codeInput;
	// 重发验证码按钮
	private TextView resendButton;

	// 倒计时更新校验码按钮文案
	private CountdownTimer countdownTimer;

	private PasswordKeyboard keyboard;
	// 手机号
	private String phone;
	private String pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_input);
		getNavigationBar().showBackButton();
		getNavigationBar().hideRightButton();
		getNavigationBar().setTitle(getTitle());

		phone = getIntent().getStringExtra("phone");
		pwd = getIntent().getStringExtra("pwd");

		TextView sentView = (TextView) findView(R.id.sent_tv);
		sentView.setText(String.format(getString(R.string.tip_sent_verify_code), phone));

		resendButton = (TextView) findView(R.id.resendVerifyCode_tv);

		findView(R.id.verify_code_linear).setOnClickListener(this);
		findView(R.id.complete_btn).setOnClickListener(this);
		resendButton.setOnClickListener(this);

		// The keyboard feeds keys to the digit display and completion to this activity; the sheet
		// is expanded at once so the keyboard is visible on entry.
		BottomSheetBehavior behavior = BottomSheetBehavior.from(findView(R.id.scroll));
		codeInput = DigitDisplay.create(findView(R.id.verify_code_linear));
		keyboard = PasswordKeyboard.create(behavior, findView(R.id.num_keyboard));
		keyboard.setKeyListener(codeInput);
		keyboard.setCompleteListener(this);
		keyboard.expandSheet();
		// The countdown starts immediately, so resend is disabled for the first 60 seconds on this
		// screen.
		countdownTimer = new CountdownTimer();
		countdownTimer.start();
	}

	private void verifyAndUnlock(String code) {
		RetrofitClient.getDefault().request(this,
				new UserUnlockRequest(phone, pwd, code),
				new BaseCallback() {

					@Override
					public void onSuccess(BaseResponse response) {
						Intent intent = new Intent(UnlockAccountVerifyActivity.this, UnlockAccountSuccessActivity.class);
						intent.putExtra("phone", phone);
						startActivityForResult(intent, 0);
					}

				});
	}

	@Override
	public void onComplete() {
		String code = codeInput.getInput();
		int errorMessage;
		// Only a code of exactly 6 characters is sent. Empty input shows verify_code_null, and any
		// other length shows verify_code_error; for example, "1234" has length 4, so a toast
		// appears and no request is made.
		if (TextUtils.isEmpty(code)) {
			errorMessage = R.string.verify_code_null;
		} else if (code.length() == 6) {
			verifyAndUnlock(code);
			return;
		} else {
			errorMessage = R.string.verify_code_error;
		}
		UiUtil.showShortToastRes(errorMessage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.resendVerifyCode_tv:
			sendVerifyCode();
			break;
		case R.id.verify_code_linear:
			keyboard.expandSheet();
			break;
		case R.id.complete_btn:
			// The sheet is collapsed before validating; onComplete may also be called by the
			// keyboard through the listener set in onCreate.
			keyboard.collapseSheet();
			onComplete();
			break;
		}
	}

	private void sendVerifyCode() {
		// Each timer removes only its own runnable from its own Handler, so the old one must be
		// cancelled before it is replaced, or both would keep rewriting the button.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		countdownTimer = new CountdownTimer();
		countdownTimer.start();

		// The resend uses phone and password without a captcha code. The countdown has already
		// restarted before the request, whatever its outcome.
		PhoneVerifyCodeRequest smsRequest = new PhoneVerifyCodeRequest(phone, pwd);
		RetrofitClient.getDefault().request(this, smsRequest,
				new BaseCallback() {

					@Override
					public void onSuccess(BaseResponse response) {
						showToastResource(R.string.message_verify_code_sms_send_success);
					}

				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling removes pending ticks that would otherwise still update resendButton after
		// the activity is destroyed.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	/**
	 * Description : 倒计时刷新短信校验码控件内容
	 **/
	class CountdownTimer implements Runnable {

		/**
		 * The Handler belongs to the thread that creates the timer; here that is onCreate or
		 * onClick, so ticks run on the UI thread.
		 */
		private Handler handler = new Handler();

		/**
		 * The countdown starts at 60 and each tick decrements before testing, so the label shows
		 * 59 down to 1 and the button re-enables on the 60th tick, about 60 seconds after start.
		 */
		private long secondsLeft;

		private void resetResendButton() {
			resendButton.setEnabled(true);
			resendButton.setTextColor(getResources().getColor(R.color.theme_blue));
			resendButton.setText(R.string.resend_verify_code);
		}

		public void start() {
			secondsLeft = 60;
			resendButton.setEnabled(false);
			resendButton.setTextColor(getResources().getColor(R.color.text_gray));
			// The initial label is a fixed 60-second text; run rebuilds it with the remaining
			// count as its prefix.
			resendButton.setText("60\u79d2\u540e \u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801");
			handler.postDelayed(this, 1000);
		}

		/**
		 * Cancelling leaves the button disabled; a following start() resets the label itself.
		 */
		public void cancel() {
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			secondsLeft--;
			if (secondsLeft > 0) {
				resendButton.setText(secondsLeft + "\u79d2\u540e \u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801");
				handler.postDelayed(this, 1000);
			} else {
				resetResendButton();
			}
		}
	}

}
