/*
 * Edits the user's email. The field is prefilled from the "email" extra, and the complete button
 * calls saveEmail. saveEmail sends a ModUserInfoRequest carrying only the email. On success it
 * returns the new value in the "email" extra with RESULT_OK and leaves the screen.
 */
package com.wellelia.cloud.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.profile.ModUserInfoRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.rey.material.widget.EditText;

public class EditEmailActivity extends BaseActivity implements View.OnClickListener {
	private EditText emailEdit;
	private String email;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_email);
		getNavigationBar().applyDefaultStyle();
		getNavigationBar().showBackButton();
		getNavigationBar().setTitle(getTitle());
		getNavigationBar().setRightText(R.string.complete, this);
		initViews();
	}

	/**
	 *  初始化控件
	 */
	private void initViews() {
		emailEdit = (EditText) findView(R.id.email_edit);
		email = getIntent().getStringExtra("email");
		if (!TextUtils.isEmpty(email)) {
			emailEdit.setText(email);
			// The cursor is placed after the prefilled text so typing appends to it.
			emailEdit.setSelection(email.length());
		}
	}

	/**
	 * 保存用户的邮箱设置
	 */
	private void saveEmail() {
		// The trimmed text is sent as it is; this method performs no empty or format check.
		email = emailEdit.getText().toString().trim();
		ModUserInfoRequest request = new ModUserInfoRequest();
		request.setEmail(email);
		// Only onSuccess is overridden here, so the result is set and the screen closed only after
		// a successful save.
		RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
			@Override
			public void onSuccess(BaseResponse response) {
				showToastResource(R.string.save_success);

				Intent intent = new Intent();
				intent.putExtra("email", email);
				setResult(Activity.RESULT_OK, intent);
				// setResult is called first, so the data is attached when the back press finishes
				// the activity.
				onBackPressed();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rightTvBtn:
				saveEmail();
				break;
			default:
				break;
		}
	}
}
