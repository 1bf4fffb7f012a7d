/*
 * Edits a friend's remark, prefilled from the "remark" extra. Its save flow matches the nickname
 * screen: the same ModifyFriend request, the same "ars_"-prefixed local key and the same change
 * broadcast. It returns the new text as the "remark" extra.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.database.CloudDataStore;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.ModifyFriend;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import android.widget.EditText;

public class EditRemarkActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;

    private String fid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        getTitleBar().showBackButton();
        getTitleBar().setRightButton(R.string.complete, this);

        initViews();
    }

    private void initViews () {
        fid = getIntent().getStringExtra("fid");
        String remark = getIntent().getStringExtra("remark");
        editText = (EditText) findView(R.id.text_edit);
        if (!TextUtils.isEmpty(remark)) {
            editText.setText(remark);
            // The cursor goes after the last character instead of selecting the text, so typing
            // continues the existing remark.
            editText.setSelection(remark.length());
        }
    }

    /**
     * 保存备注名
     */
    private void saveRemark() {
        final String newRemark = editText.getText().toString().trim();
        ModifyFriend modifyFriend = new ModifyFriend(fid, newRemark);
        RetrofitClient.getSecure().execute(this, modifyFriend, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // Stored through updateFriendName under the same key the nickname screen uses, so
                // whichever screen saves last decides the local name.
                CloudDataStore.getInstance().updateFriendName("ars_" + fid, newRemark);
                // 广播朋友备注或昵称改变
                LocalBroadcastManager.getInstance(EditRemarkActivity.this).sendBroadcast(new Intent("action_contact_changed"));
                EditRemarkActivity.this.showToastResource(R.string.save_success);
                Intent intent = new Intent();
                intent.putExtra("remark", newRemark);
                setResult(RESULT_OK, intent);
                EditRemarkActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the title-bar complete button is registered with this listener, so this is the only
        // click handled.
        if (v.getId() == R.id.rightTvBtn) {
            saveRemark();
        }
    }
}
