/*
 * Confirms that the account from the "phone" extra was unlocked, showing the current time
 * formatted by DateUtils2. When the user backs out it returns RESULT_OK, so the unlock screens
 * that started it also finish.
 */
package com.wellelia.cloud.activity.account;

import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.DateUtils2;

/***************************************************************************
 * Description : 账户解锁成功界面
 ***************************************************************************/
public class UnlockAccountSuccessActivity extends BaseActivity {

	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed() finishes the activity, or the
		// calling screens would not receive RESULT_OK.
		setResult(RESULT_OK, null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_lock_success);
		getNavigationBar().showBackButton();
		getNavigationBar().hideRightButton();
		getNavigationBar().setTitle(getTitle());

		TextView tipView = (TextView) findView(R.id.tip_tv);
		TextView successView = (TextView) findView(R.id.success_tv);

		String phone = getIntent().getStringExtra("phone");
		String time = DateUtils2.formatTime(System.currentTimeMillis());
		// The format string is filled with the phone and then the time, in that order.
		tipView.setText(String
				.format(getString(R.string.your_account_at), phone,time));
		successView.setText(R.string.unlock_account_success);

	}

}
