/*
 * Screen for creating a share circle. On open it asks the server how many circles the user has
 * created and shows how many remain. Tapping complete checks the trimmed name and sends
 * createGroup, with a loading dialog that cannot be cancelled, while the button is disabled. On
 * success the activity returns RESULT_OK and finishes. Both requests are bound to the activity
 * lifecycle through bindLifecycle.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.sharecircle.CreateGroup;
import com.wellelia.cloud.domain.sharecircle.UsersGroupTotal;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.CreateFolderParams;
import com.wellelia.cloud.retrofit.files.request.UserIdParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.functions.Consumer;

public class CreateShareCircleActivity extends BaseActivity implements View.OnClickListener {
    private TextView totalText;
    private EditText nameInput;
    private View completeButton;

    private void loadCircleTotal() {
        ShareCircleApi.getInstance().usersGroupTotal(new UserIdParams(AccountPreferences.getInstance().getUserId())).as(bindLifecycle()).subscribe(new Consumer<UsersGroupTotal>() {
            @Override
            public void accept(UsersGroupTotal usersGroupTotal) throws Exception {

                // The remaining number is 5 minus the created count; for example, 2 created shows
                // 3 left.
                totalText.setText("你已创建" + usersGroupTotal.getCreate() + "个圈,还可以创建" + (5 - usersGroupTotal.getCreate()) + "个哦！");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });
    }

    private void createCircle(String name) {
        final ArsLoadingDialog d = new ArsLoadingDialog();
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        d.showLoading(getSupportFragmentManager());
        // The button stays disabled until a response arrives, so repeated taps send no second
        // request. On error the button is enabled again so the user can retry, and the dialog is
        // dismissed in both outcomes.
        completeButton.setEnabled(false);
        ShareCircleApi.getInstance().createGroup(new CreateFolderParams(name)).as(bindLifecycle()).subscribe(new Consumer<CreateGroup>() {
            @Override
            public void accept(CreateGroup createGroup) throws Exception {
                d.dismiss();
                UiUtil.showShortToastRes(R.string.create_succeed);
                completeButton.setEnabled(true);
                // RESULT_OK tells the calling screen that a circle was created.
                setResult(RESULT_OK);
                finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                d.dismiss();
                completeButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete_btn:
                // The name is trimmed, so a blank or whitespace-only name shows a toast and sends
                // no request.
                String name = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    UiUtil.showShortToast("请输入名称");
                    return;
                }
                createCircle(name);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_create);
        int count = getIntent().getIntExtra("count", 0);

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitleRes(R.string.share_circle);
        totalText = (TextView) findViewById(R.id.total_tv);
        nameInput = (EditText) findViewById(R.id.name_et);
        completeButton = findViewById(R.id.complete_btn);
        completeButton.setOnClickListener(this);

        loadCircleTotal();
    }
}
