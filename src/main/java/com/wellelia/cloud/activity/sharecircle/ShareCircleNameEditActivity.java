/*
 * Lets the user rename a share circle: the screen opens with the circle id and current name from
 * the intent, and the save button in the navigation bar routes through onClick to saveName. On
 * success the new name is broadcast on RxBus as a Pair2 of circle id and name, a success toast is
 * shown and the screen closes.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.file.Pair2;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupUpdateParams;
import com.wellelia.cloud.util.UiUtil;

public class ShareCircleNameEditActivity extends BaseActivity implements View.OnClickListener {

    private int groupId;
    private EditText nameInput;

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.rightTvBtn:
                // Trimming first means input made only of spaces counts as empty and is rejected
                // with a toast instead of being sent.
                String groupName = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(groupName)) {
                    UiUtil.showShortToast("请输入名称");
                    return;
                }
                saveName(groupName);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_text);
        groupId = getIntent().getIntExtra("id", 0);
        String name = getIntent().getStringExtra("name");

        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle("圈名称");
        getNavigationBar().setRightButton(R.string.save, this);

        nameInput = (EditText) findViewById(R.id.text_edit);
        nameInput.setText(name);
    }

    private void saveName(String name) {
        // Only the circle id and new name are filled in; the other two fields of the update are
        // passed as null.
        ShareCircleApi.getInstance().modifyGroup(new GroupUpdateParams(groupId, name, null, null))
                      .as(bindLifecycle())
                      .subscribe(response -> {
                          // Posted before finish so that bus listeners receive the new name
                          // together with this circle's id.
                          RxBus.getInstance().post(new Pair2(groupId, name));
                          UiUtil.showShortToastRes(R.string.modify_success);
                          finish();
                      }, e -> {});
    }
}
