/*
 * Lets the user rename the private cloud: the field starts with the "pcsName" intent extra, and
 * the "complete" button in the navigation bar runs onClick, which calls saveNickname. saveNickname
 * checks the trimmed text, sends a SetDeviceName request through the local secure client, and on
 * success returns the new name under the same "pcsName" key with RESULT_OK and finishes.
 */
package com.wellelia.cloud.activity.mine.admin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.SetDeviceName;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.rey.material.widget.EditText;

/**
 * 修改私有云别名
 */
public class EditPCSNameActivity extends BaseActivity implements View.OnClickListener{
	private EditText nicknameEdit;
	private String pcsName;
	private ArsLoadingDialog loadingDialog;
	
	private void initViews(){
		loadingDialog = new ArsLoadingDialog();
		nicknameEdit = (EditText) findView(R.id.nickname_edit);
		// When the extra is absent or empty, the field is left blank.
		pcsName = getIntent().getStringExtra("pcsName");
		if(!TextUtils.isEmpty(pcsName)){
			nicknameEdit.setText(pcsName);
			// Puts the cursor after the last character so typing continues the existing name.
			nicknameEdit.setSelection(pcsName.length());
		}
	}
	
	private void saveNickname(){
		// The trimmed value replaces the field, so "  ab " is validated and sent as "ab".
		pcsName = nicknameEdit.getText().toString().trim();
		if(TextUtils.isEmpty(pcsName)){
			showToast("别名不能为空");
			return;
		}
		// The name must start with a letter and may then hold only letters, digits and
		// underscores: "a_1" passes, while "1a" and "ab-c" fail.
		if(!pcsName.matches("^[a-zA-Z][A-Za-z0-9_]*$")){
			showToast("仅支持字母、数字、下划线，且须字母开头");
			return;
		}
		// Length is checked after the pattern, so "abcdefghijk" (11 letters) passes the pattern
		// but is rejected here.
		if(pcsName.length() > 10){
			showToast("私有云名称长度不能超过10个字符");
			return;
		}
		SetDeviceName request = new SetDeviceName(pcsName);
		loadingDialog.showLoading(getSupportFragmentManager());
		RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
			@Override
			public void onStart() {
				if (loadingDialog != null){
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(BaseResponse response) {
				showToastResource(R.string.save_success);
				// The extra key matches the one read in initViews, so the caller can hand the
				// result back into this screen.
				setResult(Activity.RESULT_OK, new Intent().putExtra("pcsName", pcsName));
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightTvBtn:
			saveNickname();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_nickname);
		getNavigationBar().showBackButton();
		getNavigationBar().showTitle();
		getNavigationBar().setTitle(getTitle());
		getNavigationBar().setRightText(R.string.complete, this);
		initViews();
	}
	
}
