/*
 * Shows a shared PCS by name and, unless the intent marks the share as sent, offers a join button.
 * The button sends a bind request carrying the shared content and the last ARS uid. The loading
 * dialog is shown when the request starts and dismissed when it finishes or fails. A successful
 * request closes the screen with a message chosen by is_agreed, and a failure shows the server's
 * message in a long toast.
 */
package com.wellelia.cloud.activity.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.BindDeviceBean;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.BindDeviceRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.UiUtil;

public class SharePcsActivity extends BaseActivity implements View.OnClickListener{
    private ArsLoadingDialog loadingDialog;
    private TextView nameView;
    private TextView joinButton;
    private String pcsName;
    private String content;
    private boolean isSend;

    /**
     * The view argument is ignored because the join button is the only view given this listener,
     * so any click here means join.
     */
    @Override
    public void onClick(View view) {
        BindDeviceRequest bindDeviceRequest = new BindDeviceRequest(content,AppPreferences.getInstance().getLastArsUid());
        RetrofitClient.getDefault().request(this, bindDeviceRequest, new BaseCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                // Dismissed here and again in onError, so the dialog closes however the request
                // ends.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                UiUtil.showLongToast(errMsg);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                BindDeviceBean bindDeviceBean = (BindDeviceBean) response.getData();
                // is_agreed equal to "1" picks bind_already_not_login, and any other value picks
                // already_request_wait_for_admin_agree; the screen finishes in both cases.
                UiUtil.showShortToastRes(bindDeviceBean.is_agreed.equals("1")?R.string.bind_already_not_login:R.string.already_request_wait_for_admin_agree);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                UiUtil.showLongToast("申请失败，请重试");
            }

            @Override
            public void onStart() {
                super .onStart();
                // The dialog appears only once the request actually starts, not at the click.
                loadingDialog.showLoading(getSupportFragmentManager());
            }
        });
    }

    private void initViews(){
        pcsName = getIntent().getStringExtra("pcsname");
        content = getIntent().getStringExtra("content");
        isSend = getIntent().getBooleanExtra("issend",false);
        loadingDialog = new ArsLoadingDialog();
        nameView = (TextView)findView(R.id.share_pcs_name);
        joinButton = (TextView)findView(R.id.share_pcs_join);
        nameView.setText(pcsName);
        joinButton.setOnClickListener(this);
        // A sent share only displays the name; hiding the button removes the only way to start the
        // request.
        if (isSend){
            joinButton.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_pcs);
        getNavigationBar().initBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(getTitle());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadingDialog is created in initViews during onCreate, so it is set by the time this
        // runs.
        loadingDialog.dismiss();
    }
}
