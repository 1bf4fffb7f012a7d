/*
 * Renames a friend identified by the "fid" extra, starting from the current name in the "fname"
 * extra. Pressing the title-bar complete button sends the trimmed text to the server through
 * ModifyFriend. Only after the server succeeds does it update the local store, broadcast
 * "action_contact_changed", show a toast, return the new name as "fname" with RESULT_OK and go
 * back.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.database.CloudDataStore;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.ModifyFriend;
import com.wellelia.cloud.retrofit.response.BaseResponse;

public class EditFnameActivity extends BaseActivity implements View.OnClickListener {

    private ImageView clearIcon;
    private EditText editText;
    private String fid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_fname);
        getTitleBar().useLightStyle();
        getTitleBar().showBackButton();
        getTitleBar().setTitle(getResources().getString(R.string.edite_fname_change_fname));
        getTitleBar().setRightButton(R.string.complete, this).setTextColor(getResources().getColor(R.color.text_blue));

        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews () {
        fid = getIntent().getStringExtra("fid");
        String fname = getIntent().getStringExtra("fname"); // 接收好友的昵称

        clearIcon = (ImageView) findView(R.id.edit_fname_clear_icon); // 清除文本图标
        editText = (EditText) findView(R.id.text_edit);
        if (!TextUtils.isEmpty(fname)) {
            editText.setText(fname);
            // The whole old name is selected, so typing replaces it instead of appending to it.
            Selection.selectAll(editText.getText());
        }
        editText.requestFocus();
        clearIcon.setOnClickListener(this);
    }

    /**
     * 保存朋友昵称
     */
    private void saveFname() {
        // Leading and trailing spaces are dropped before sending, and the same trimmed value is
        // stored locally and returned.
        final String newName = editText.getText().toString().trim();
        ModifyFriend modifyFriend = new ModifyFriend(fid, newName);
        RetrofitClient.getSecure().execute(this, modifyFriend, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // The local record is keyed by "ars_" plus the fid, for example "ars_42" for fid
                // 42.
                CloudDataStore.getInstance().updateFriendName("ars_" + fid, newName);
                // 广播朋友备注或昵称改变
                LocalBroadcastManager.getInstance(EditFnameActivity.this).sendBroadcast(new Intent("action_contact_changed"));
                EditFnameActivity.this.showToastResource(R.string.save_success);
                Intent intent = new Intent();
                intent.putExtra("fname", newName);
                // The result is set before onBackPressed so the caller receives the new name when
                // this screen closes.
                setResult(RESULT_OK, intent);
                EditFnameActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_fname_clear_icon:
                editText.setText("");
                break;
            // This is the save action, wired through setRightButton with this activity as the
            // listener.
            case R.id.rightTvBtn:
                saveFname();
                break;
        }
    }
}
