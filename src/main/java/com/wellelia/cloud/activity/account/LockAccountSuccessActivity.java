/*
 * Confirms that the account was locked. It fills the your_account_at text with the account passed
 * as the phone extra and the current time formatted by DateUtils2.
 */
package com.wellelia.cloud.activity.account;

import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.DateUtils2;

public class LockAccountSuccessActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // RESULT_OK has to be set before super.onBackPressed finishes the activity.
        // LockAccountActivity forwards it, and the lock menu closes as well.
        setResult(RESULT_OK, null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lock_success);
        getNavigationBar().showBackButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
        TextView tip_tv = (TextView) findView(R.id.tip_tv);
        TextView success_tv = (TextView)findView(R.id.success_tv);
        String phone = getIntent().getStringExtra("phone");
        String time = DateUtils2.formatTime(System.currentTimeMillis());
        tip_tv.setText(String.format(getString(R.string.your_account_at), phone, time));
        success_tv.setText(R.string.lock_account_success);
    }
}
