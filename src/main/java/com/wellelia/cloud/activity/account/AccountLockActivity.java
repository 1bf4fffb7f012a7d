/*
 * Shows a menu with two entries, one opening the lock screen and one the unlock screen. Both are
 * started for a result with request code 0. When either returns RESULT_OK this menu finishes too,
 * so a completed lock or unlock takes the user past it.
 */
package com.wellelia.cloud.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;

public class AccountLockActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so success from either the lock or the unlock screen
        // closes this menu.
        if (RESULT_OK == resultCode) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.lock_account_layout: {
                intent = new Intent(this, LockAccountActivity.class);
                break;
            }
            case R.id.unlock_account_layout: {
                intent = new Intent(this, UnlockAccountActivity.class);
                break;
            }
        }
        if (intent == null) return;
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_lock_main);
        getNavigationBar().showBackButton();
        getNavigationBar().setWhiteBackground();
        getNavigationBar().setTitle(getTitle());
        findView(R.id.lock_account_layout).setOnClickListener(this);
        findView(R.id.unlock_account_layout).setOnClickListener(this);
    }
}
