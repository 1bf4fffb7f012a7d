/*
 * Checks how many hard disks the device reports before initialization. On creation and on refresh
 * it queries the disk status and shows the count. Error codes 111 and 112, whether from the
 * transport or from the status body, lead to a login with the stored device and then a new check.
 * `hdCount` is shared by the query callbacks, the label and the next button. The next button
 * passes the count to ChooseDiskModeActivity and refuses to proceed while it is 0.
 */
package com.wellelia.cloud.activity.initialize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.HardDiskStatusBean;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.GetHardDiskMode;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

public class WaitDiskActivity extends BaseActivity implements View.OnClickListener {

    private View checkProgressView;
    private TextView hdCountText;
    /**
     * Number of disks in the last successful status response. It starts at 0 and blocks the next
     * button until a check finds at least one disk.
     */
    private int hdCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_wait_disk);
        hdCountText = (TextView) findView(R.id.hdCount_tv);
        checkProgressView = findView(R.id.check_progress);
        View closeBtn = findView(R.id.close_btn);
        View refreshBtn = findView(R.id.refresh);
        closeBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        findView(R.id.next_btn).setOnClickListener(this);

        ViewUtil.setSelectableBorderlessBackground(closeBtn, refreshBtn);
        // The label shows 0 disks until the first check returns.
        updateDiskCount();
        checkDisks();
    }

    private void updateDiskCount() {
        // The count is substituted into the format string check_hd_count.
        hdCountText.setText(String.format(getString(R.string.check_hd_count), hdCount));
    }

    private void checkDisks() {
        // The progress view is hidden only on a successful response. Error paths, including the
        // re-login path, leave it visible.
        checkProgressView.setVisibility(View.VISIBLE);
        RetrofitClient.getLocalSecure()
                .request(this, new GetHardDiskMode(), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        checkProgressView.setVisibility(View.GONE);
                        HardDiskStatusBean bean = (HardDiskStatusBean) response.getData();
                        // A response without DiskStatus counts as no disks, so next is refused.
                        if (bean.DiskStatus == null) {
                            hdCount = 0;
                            return;
                        }
                        // A nonzero status code inside a successful response goes through onError.
                        // Codes 111 and 112 in the body therefore also trigger a re-login.
                        if (bean.DiskStatus.code != 0) {
                            onError(bean.DiskStatus.code, bean.DiskStatus.description);
                        } else {
                            // Example: a DiskStatus data list with 3 entries makes hdCount 3, and
                            // the label shows 3.
                            hdCount = bean.DiskStatus.data.size();
                            updateDiskCount();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        // For these codes, log in to the device again and then repeat the check
                        if (code == 111 || code == 112) {
                            loginDevice();
                        } else {
                            // All other codes get BaseCallback's default error handling and no
                            // automatic retry.
                            super.onError(code, message);
                        }
                    }
                });
    }

    /**
     * Logs in with the stored device, applying any stored DDNS record first, and then repeats the
     * disk check.
     */
    private void loginDevice() {
        final DeviceBean.Device device = BackupPreferences.getInstance().getDevice();
        DDNSBean bean = DdnsStore.getDdns(device.hardware_id);
        if (bean != null) {
            ArsPipeClient.getInstance().setDdns(bean.getPcsId(), bean.getPcs_ddns_domain(), bean.getPcs_ddns_port());
        }
        boolean isWifi = NetworkUtils.isWifi(asFragmentActivity());

        RetrofitClient.getLocalSecure()
                .request(WaitDiskActivity.this, new MobileLogin(device, isWifi), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        ArsCloudSessionBean bean = (ArsCloudSessionBean) response.getData();
                        // The session is saved before checkDisks runs again, so the repeated query
                        // follows the new login.
                        PcsLoginNavigator.saveSession(bean, device, false);
                        checkDisks();
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Code 15031 shows a device-resetting toast in place of the default
                        // handling, and no new check follows.
                        if (code == 15031) {
                            UiUtil.showShortToast(getString(R.string.device_resetting));
                        } else {
                            super.onError(code, message);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        PcsLoginNavigator.launchPcsList(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                onBackPressed();
                break;
            case R.id.refresh:
                checkDisks();
                break;
            case R.id.next_btn:
                // Without a detected disk the flow does not advance. Refresh has to find one
                // first.
                if (hdCount == 0) {
                    showToastResource(R.string.message_no_hard_disk);
                    break;
                }
                Intent intent = new Intent(WaitDiskActivity.this, ChooseDiskModeActivity.class);
                // ChooseDiskModeActivity reads "hdCount" to choose the default mode and to decide
                // whether RAID1 is allowed.
                intent.putExtra("hdCount", hdCount);
                startActivity(intent);
                break;
        }
    }
}
