/*
 * Edits the user's nickname. The field is prefilled from the "nickname" extra, and a text watcher
 * warns about length while typing. The complete button calls saveNickname, which trims and checks
 * the text and then sends a ModUserInfoRequest with the nickname. On success it returns the saved
 * value in the "nickname" extra with RESULT_OK and leaves the screen.
 */
package com.wellelia.cloud.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.profile.ModUserInfoRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.rey.material.widget.EditText;

import java.util.Locale;

public class EditNicknameActivity extends BaseActivity implements View.OnClickListener {

	private EditText nicknameEdit;
	private String nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nickname);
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
		nicknameEdit = (EditText) findView(R.id.nickname_edit);
		nickname = getIntent().getStringExtra("nickname");
		nicknameEdit.setText(nickname);
		nicknameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The warning is based on the untrimmed text and fires on every edit once the
				// length reaches 32. So text of exactly 32 characters shows the toast, yet
				// saveNickname still accepts it.
				if (editable.length() >= 32) {
					showToast(String.format(Locale.getDefault(), "昵称长度不能超过%d位", 32));
				}
			}
		});
		// With no extra, setText(null) leaves the field empty, so the cursor is moved only when a
		// nickname was given.
		if (nickname != null) {
			nicknameEdit.setSelection(nicknameEdit.length());
		}
	}

	/**
	 *  保存昵称
	 */
	private void saveNickname() {
		// Trimming happens before the checks, so a nickname of only spaces counts as empty and is
		// rejected. Text of 33 characters or more after trimming is also rejected, and the request
		// is not sent.
		nickname = nicknameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			showToast("昵称不能为空");
		}else if (nickname.length() > 32) {
			showToast("昵称长度不能超过32个字符");
		}else {
			ModUserInfoRequest request = new ModUserInfoRequest();
			request.setNickName(nickname);
			RetrofitClient.getDefault().execute(this, request, new BaseCallback() {
				@Override
				public void onSuccess(BaseResponse response) {
					showToastResource(R.string.save_success);
					Intent intent = new Intent();
					// The trimmed value is returned, which may differ from the text still shown in
					// the field.
					intent.putExtra("nickname", nickname);
					setResult(Activity.RESULT_OK, intent);
					onBackPressed();
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rightTvBtn:
				saveNickname();
				break;
			default:
				break;
		}
	}
}
