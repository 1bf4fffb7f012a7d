/*
 * Handles an "arscloud" deep link that asks a logged-in user to join a private cloud device.
 * onCreate strips the scheme, decrypts the remainder into an http URL, reads that URL's devid
 * parameter for the confirmation prompt and keeps the URL in joinPcs. Tapping confirm sends the
 * URL, together with the last user id, as a bind request, with a loading dialog shown until the
 * call finishes. A user who is not logged in gets a toast and is sent to the splash screen, and
 * this screen closes.
 */
package com.wellelia.cloud.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.BindDeviceRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.util.UiUtil;

public class JoinPCSActivity extends BaseActivity implements View.OnClickListener {

    private ArsLoadingDialog loadingDialog;
    /**
     * Full http URL rebuilt from the decrypted link. It stays null when the launching intent has
     * another scheme, and in that case the confirm button never gets a listener, so applyJoin
     * cannot run.
     */
    private String joinPcs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcs_join);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        if(AppPreferences.getInstance().isLoggedIn()) {
            if("arscloud".equals(getIntent().getScheme())) {
                loadingDialog = new ArsLoadingDialog();
                String plain = getIntent().getDataString().replaceFirst("arscloud://", "");
                String last = AesCrypto.decrypt(plain, null, null);
                joinPcs = "http://" + last;
                String devId = Uri.parse(joinPcs).getQueryParameter("devid");

                TextView tip = (TextView) findViewById(R.id.tv_tip);
                findViewById(R.id.btn_confirm).setOnClickListener(this);

                tip.setText("您正在申请加入私有云"+devId+"，是否确认加入？");
            }
        } else {
            UiUtil.showShortToast("您还没有登录，请先登录账号");
            Intent intent = new Intent(this,SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm :
                applyJoin();
            break;
        }
    }



    private void applyJoin() {
        // The whole join URL is sent, not just devid, together with the user id saved by the last
        // successful login.
        final BindDeviceRequest request = new BindDeviceRequest(joinPcs, AppPreferences.getInstance().getLastArsUid());

        if (loadingDialog != null) {
            loadingDialog.showLoading(getSupportFragmentManager());
        }
        // onFinish dismisses the dialog whichever way the request ends. Only success shows the
        // wait-for-approval toast and closes the screen.
        RetrofitClient.getInstance().request(this, request, new BaseCallback() {

            @Override
            public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                UiUtil.showShortToastRes(R.string.apply_success_wait_for_agree);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed here as well, because the activity can be destroyed while the request is still
        // pending.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }


}
