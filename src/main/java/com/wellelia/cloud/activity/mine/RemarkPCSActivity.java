/*
 * Lets the user edit a device's remark. The device ids and the current remark arrive as intent
 * extras, and the complete button in the navigation bar triggers saveRemark. On success the new
 * name is sent back as the activity result and written to the local database. For the backed-up
 * device it is also written to the backup preferences, and then the screen closes.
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
import com.wellelia.cloud.cache.db.CloudDatabase;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.base.ModDeviceAliasRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.rey.material.widget.EditText;

import java.util.Locale;

public class RemarkPCSActivity extends BaseActivity implements View.OnClickListener{

    private String hardwareId;
    private String pcsId;
    private String remark;
    private EditText nicknameEdit;
    private ArsLoadingDialog loadingDialog;

    private void initViews(){
        loadingDialog = new ArsLoadingDialog();
        nicknameEdit = (EditText)findView(R.id.nickname_edit);
        // pcsId keys the local database row and the backup comparison, while hardwareId is what
        // the alias request and the result carry.
        pcsId = getIntent().getStringExtra("pcsId");
        hardwareId = getIntent().getStringExtra("hardwareId");
        remark = getIntent().getStringExtra("remark");
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The warning fires from 32 characters on, while saveRemark only rejects more than
                // 32 after trimming, so a remark of exactly 32 still saves.
                if (editable.length()>=32){
                    showToast(String.format(Locale.getDefault(),"备注长度不能超过%d位", 32));
                }
            }
        });
        // Without a hardware id the screen closes at once, since the request has no device to
        // name.
        if (TextUtils.isEmpty(hardwareId)){
            finish();
            return ;
        }
        if (!TextUtils.isEmpty(remark)){
            nicknameEdit.setText(remark);
            // Places the cursor after the prefilled text.
            nicknameEdit.setSelection(remark.length());
        }
    }


    private void saveRemark(){
        // Trimming happens before the length check, so surrounding spaces neither count toward the
        // limit nor reach the server.
        remark = nicknameEdit.getText().toString().trim();
        if (remark.length()>32){
            showToast("备注名长度不能超过32个字符");
            return ;
        }
        ModDeviceAliasRequest requst = new ModDeviceAliasRequest(remark,(hardwareId));
        // The loading dialog shown here is dismissed in onFinish.
        loadingDialog.showLoading(getSupportFragmentManager());
        RetrofitClient.getDefault().request(this,requst,new BaseCallback(){
            @Override
            public void onFinish() {
                if (loadingDialog!=null){
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.save_success);
                Intent intent = new Intent();
                intent.putExtra("hardware_id",hardwareId);
                intent.putExtra("remark",remark);
                // The result is set before onBackPressed closes the screen, so the caller receives
                // hardware_id and the trimmed remark.
                setResult(RESULT_OK,intent);
                CloudDatabase.getInstance().updateDeviceName(AccountPreferences.getInstance().getUsername(), pcsId,remark);

                // The backup device name is updated only when the account has a PCS id and the
                // edited device is the one stored in BackupPreferences.
                if (AccountPreferences.getInstance().hasPcsId() && pcsId.equals(BackupPreferences.getInstance().getDevice().id)){
                    BackupPreferences.getInstance().setUserDeviceName(remark);
                }
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rightTvBtn:
                saveRemark();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_nickname);

        getNavigationBar().initBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(getTitle());
        getNavigationBar().setRightTextButton(R.string.complete,this);

        initViews();
    }


}
