/*
 * Walks the user through choosing how the device's disks are combined before initialization
 * starts. The screen opens with RAID1 selected when more than one disk was reported and LVM
 * selected otherwise. Tapping a mode layout changes the `mode` field through setModeSelection.
 * Moving to LVM first needs a confirmation dialog, and RAID1 is refused below two disks. The
 * confirm button opens a format warning, and accepting it sends SetHardDisk with the current mode.
 * On success the app moves to InitializeDeviceActivity with that mode. Dialog buttons are wired in
 * onBind by matching the type number passed to setListener.
 */
package com.wellelia.cloud.activity.initialize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.SetHardDisk;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;

public class ChooseDiskModeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Selected disk mode: 1 while RAID1 is highlighted, 0 while LVM is. Only setModeSelection
     * writes it, and submitDiskMode sends it.
     */
    private int mode;
    /**
     * Disk count passed by WaitDiskActivity under "hdCount". It decides the initial selection and
     * whether RAID1 may be picked.
     */
    private int hardDiskCount;
    private TextView raid1ModeTitle;
    private TextView lvmModeTitle;
    private View lvmModeButton;
    private View raid1ModeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_disk_mode);
        // A missing extra gives 0, which leaves RAID1 unselectable and starts the screen on LVM.
        hardDiskCount = getIntent().getIntExtra("hdCount", 0);
        initViews();
    }

    private void initViews() {
        View closeBtn = findView(R.id.close_btn);
        View raid1Layout = findView(R.id.raid1_mode_layout);
        View lvmLayout = findView(R.id.lvm_mode_layout);
        raid1ModeTitle = (TextView) findView(R.id.raid1_mode_title);
        lvmModeTitle = (TextView) findView(R.id.lvm_mode_title);
        raid1ModeButton = findView(R.id.raid1_mode_btn);
        lvmModeButton = findView(R.id.lvm_mode_btn);
        closeBtn.setOnClickListener(this);
        // Example: with hdCount 2 the screen opens on RAID1 (mode 1); with hdCount 1 it opens on
        // LVM (mode 0).
        if (hardDiskCount > 1) {
            setModeSelection(1);
        } else {
            setModeSelection(0);
        }
        raid1Layout.setOnClickListener(this);
        lvmLayout.setOnClickListener(this);
        findView(R.id.confirm_btn).setOnClickListener(this);
    }


    // 1 highlights RAID1, any other value highlights LVM
    private void setModeSelection(int mode) {
        // The stored value is the one submitDiskMode later sends, so the highlighted mode and the
        // submitted mode match.
        this.mode = mode;
        if (this.mode == 1) {
            raid1ModeTitle.setTextColor(getResources().getColor(R.color.theme_blue));
            lvmModeTitle.setTextColor(getResources().getColor(R.color.text_black));
            raid1ModeButton.setBackgroundResource(R.drawable.bg_rounded_rectangle_blue);
            lvmModeButton.setBackgroundResource(R.drawable.bg_rounded_rectangle_black);
        } else {
            raid1ModeTitle.setTextColor(getResources().getColor(R.color.text_black));
            lvmModeTitle.setTextColor(getResources().getColor(R.color.theme_blue));
            raid1ModeButton.setBackgroundResource(R.drawable.bg_rounded_rectangle_black);
            lvmModeButton.setBackgroundResource(R.drawable.bg_rounded_rectangle_blue);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                onBackPressed();
                break;
            case R.id.raid1_mode_layout:
                // RAID1 needs at least two disks. With fewer, the selection stays as it was and
                // only a toast is shown.
                if (hardDiskCount < 2) {
                    showToastResource(R.string.message_hard_disk_mode_raid1_require);
                    break;
                }
                if (mode != 1) {
                    setModeSelection(1);
                }
                break;
            case R.id.lvm_mode_layout:
                // LVM is already selected, so no confirmation is needed.
                if (mode == 0) {
                    break;
                }
                // The switch to LVM is not applied here. It happens only when the user confirms
                // this dialog, whose type 2014 is handled in onBind.
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage(R.string.message_hard_disk_mode_lvm_make_sure)
                        .setConfirmText(R.string.confirm)
                        .setCancelText(R.string.cancel)
                        .setListener(this, 2014)
                        .show(getSupportFragmentManager(), "choose_disk_mode_lvm");
                break;
            case R.id.confirm_btn:
                // Accepting this warning triggers the request that commits the disk mode. Type
                // 20030 links it to the submit branch in onBind.
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage(R.string.message_hard_disk_format_make_sure, R.color.text_red)
                        .setConfirmText(R.string.confirm)
                        .setCancelText(R.string.cancel)
                        .setListener(this, 20030)
                        .show(getSupportFragmentManager(), "format_disk_tip");
                break;
        }
    }

    /**
     * Sends the selected mode to the device. Only a successful response moves the flow on;
     * failures go to the callback's default handling and leave this screen in place.
     */
    private void submitDiskMode() {
        RetrofitClient.getLocalSecure()
                .request(this, new SetHardDisk(mode), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        Intent intent = new Intent(ChooseDiskModeActivity.this, InitializeDeviceActivity.class);
                        // InitializeDeviceActivity reads "mode" in onCreate and sends it again if
                        // the device later reports a mode of -1.
                        intent.putExtra("mode", mode);
                        // Clearing the task removes the wait and choose screens from the back
                        // stack once the device has accepted the mode.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
    }

    /**
     * Attaches button handlers to dialogs created with setListener(this, type), picking the
     * handlers by the dialog's type.
     */
    @Override
    public void onBind(final AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            case 20030:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request starts before the dialog is dismissed. It goes through the
                        // activity and does not depend on the dialog.
                        submitDiskMode();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            case 2014:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming the LVM prompt is the only path that sets mode 0 after the
                        // screen has opened.
                        setModeSelection(0);
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }
}
