/*
 * Edits the user's profile remark. The field is prefilled from the "remark" extra, and a tap on
 * the title bar's complete text saves the trimmed text through ModUserInfoRequest. On success the
 * saved text is returned under "remark" with RESULT_OK, and MyInformationActivity shows it in its
 * remark row.
 */
package com.wellelia.cloud.activity.mine;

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

/**
 * 修改简介
 */
public class EditRemarkActivity extends BaseActivity implements View.OnClickListener {

    private EditText remarkEdit;
    /**
     * Holds the value passed in at first and then the trimmed text being saved, which the success
     * callback puts in the result.
     */
    private String remark;

    private void initViews() {
        remarkEdit = findView(R.id.remark_edit);
        remarkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is only a warning: input is not cut, and the toast appears again on every
                // edit while the text is 120 characters or longer.
                if (s.length() >= 120) {
                    showToast(String.format(Locale.getDefault(), "简介长度不能超过%d位", 120));
                }
            }
        });

        remark = getIntent().getStringExtra("remark");
        if (!TextUtils.isEmpty(remark)) {
            remarkEdit.setText(remark);
            // Placing the selection at the end of the text puts the cursor after the existing
            // remark.
            remarkEdit.setSelection(remark.length());
        }
    }

    private void saveRemark() {
        remark = remarkEdit.getText().toString().trim();
        // The save limit is 512 trimmed characters, so a 200-character remark is saved even though
        // it set off the 120-character warning while being typed.
        if (remark.length() > 512) {
            showToast("简介长度不能超过512个字符");
            return;
        }

        ModUserInfoRequest request = new ModUserInfoRequest();
        request.setRemarks(remark);
        RetrofitClient.getDefault().request(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.save_success);
                Intent intent = new Intent();
                intent.putExtra("remark", remark);
                // The result is set before onBackPressed closes the screen, so it reaches the
                // caller's 0x1019 branch.
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // rightTvBtn is the title-bar text set up with setRightText in onCreate, with this
            // activity as its listener.
            case R.id.rightTvBtn:
                saveRemark();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_remark);
        getTitleBar().applyEditStyle();
        getTitleBar().showBackButton();
        getTitleBar().setTitle(getTitle());
        getTitleBar().setRightText(R.string.complete, this);

        initViews();
    }
}
