/*
 * Edits the upload, download and adaptable permission flags of the files in the static
 * selectedFiles list. At start, a single selected file sets the three switches from its status
 * bits, and any other count starts them all off. Each switch change builds one status value from
 * all three switches and sends it with every selected file id in one modifyStatus request. Only
 * when that succeeds is the touched switch set to the new state and RESULT_OK recorded.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.os.Bundle;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.domain.sharecircle.ModifyStatus;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.FileStatusParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.view.IOSSwitchView;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ShareCriclePermissionActivity extends BaseActivity implements IOSSwitchView.OnCheckedChangeListener {
    /**
     * Static input shared across the app. This class only reads it, so it must hold the files to
     * edit before the activity starts, and its contents outlive the activity.
     */
    public static List<FileList.DataBean> selectedFiles = new ArrayList<>();
    private IOSSwitchView adaptableSwitch;
    private IOSSwitchView downloadSwitch;
    private IOSSwitchView uploadSwitch;

    private void initSwitches() {
        this.uploadSwitch = (IOSSwitchView) findView(R.id.upload_switch);
        this.downloadSwitch = (IOSSwitchView) findView(R.id.download_switch);
        this.adaptableSwitch = (IOSSwitchView) findView(R.id.adaptable_switch);
        this.uploadSwitch.setOnCheckedChangeListener(this);
        this.downloadSwitch.setOnCheckedChangeListener(this);
        this.adaptableSwitch.setOnCheckedChangeListener(this);
        // Bits: 4 upload, 8 download, 2 adaptable. E.g. status 13 (1 + 4 + 8) turns upload and
        // download on and adaptable off.
        if (selectedFiles.size() == 1) {
            int status = selectedFiles.get(0).getStatus();
            this.uploadSwitch.set((status & 4) > 0);
            this.downloadSwitch.set((status & 8) > 0);
            this.adaptableSwitch.set((status & 2) > 0);
            return;
        }
        this.uploadSwitch.set(false);
        this.downloadSwitch.set(false);
        this.adaptableSwitch.set(false);
    }

    private void updatePermission(final IOSSwitchView view, final boolean check) {
        // status flags: 1 base, 4 upload, 8 download, 2 adaptable
        int status = 1;
        // Built from all three switches, not just the changed one. E.g. upload and adaptable on
        // gives 1 | 4 | 2 = 7, and all three off still sends 1.
        if (this.uploadSwitch.isChecked()) {
            status = 1 | 4;
        }
        if (this.downloadSwitch.isChecked()) {
            status |= 8;
        }
        if (this.adaptableSwitch.isChecked()) {
            status |= 2;
        }
        // Every selected file gets the same status. An empty list sends no ids.
        List<Integer> data = new ArrayList<>();
        for (FileList.DataBean file : selectedFiles) {
            data.add(Integer.valueOf(file.getFile_id()));
        }
        showLoadingDialog();
        FileStatusParams params = new FileStatusParams(AccountPreferences.getInstance().getUserId(), data, status);
        ShareCircleApi.getInstance().modifyStatus(params).as(bindLifecycle()).subscribe(new Consumer<List<ModifyStatus>>() {
            @Override
            public void accept(List<ModifyStatus> data) throws Exception {
                ShareCriclePermissionActivity.this.setResult(RESULT_OK);
                view.set(check);
                ShareCriclePermissionActivity.this.hideLoadingDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ShareCriclePermissionActivity.this.hideLoadingDialog();
            }
        });
    }

    @Override
    public void onCheckedChanged(IOSSwitchView view, boolean isChecked) {
        // Every switch change sends a request, passing the switch and its requested state on so
        // the success handler can apply it.
        updatePermission(view, isChecked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_permission);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(R.string.permission_setting);
        initSwitches();
    }
}
