/*
 * A "searching" dialog that, while started, starts DLNAService and listens to DlnaManager. The
 * first time the device list is non-empty, it calls onBind with its view helper on the host
 * activity and on the parent fragment, whichever implements OnBindListener. That happens once per
 * instance, and it needs bindContent to have run and a non-zero type.
 */
package com.wellelia.cloud.dialog;

import android.content.Intent;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.service.DLNAService;

/**
 * "Searching for devices" while DLNA discovery runs. As soon as a renderer is known, the host (the
 * activity or parent fragment given to setListener, with a non-zero type) is bound once with this
 * dialog, and picks the device; cancel closes the dialog.
 */
public class DLNASearchDialog extends BaseAlarmDialog implements DlnaManager.DeviceListener {

    private AlarmViewHelper viewHelper;

    /**
     * Set on the first delivery and never cleared, so later device changes or restarts of the
     * dialog do not bind again.
     */
    private boolean delivered = false;

    public static DLNASearchDialog newInstance() {
        return new DLNASearchDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.alert_dialog;
    }

    @Override
    public void bindContent(AlarmViewHelper viewHelper, BaseAlarmDialog dialog) {
        // Kept for onDevicesChanged; until bindContent runs it is null and device reports are
        // ignored.
        this.viewHelper = viewHelper;
        viewHelper.setText(R.id.title_tv, R.string.tip);
        viewHelper.setText(R.id.message_tv, "正在搜索可投屏的设备…");
        // No confirm button: the only choice here is cancel, since a device is picked by the host.
        viewHelper.setVisibility(R.id.confirm_btn, View.GONE);
        viewHelper.setText(R.id.cancel_btn, R.string.cancel);
        viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service runs the discovery; devices already found are reported at once.
        getHostActivity().startService(new Intent(getHostActivity(), DLNAService.class));
        DlnaManager.getInstance().addListener(this, true);
    }

    @Override
    public void onStop() {
        // Removed before super.onStop so no device report reaches a stopped dialog.
        DlnaManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onDevicesChanged() {
        // Skipped if already delivered, not yet bound, detached, still without devices, or with
        // type 0.
        if (delivered || viewHelper == null || !isAdded()
                || DlnaManager.getInstance().getDeviceList().isEmpty() || getType() == 0) {
            return;
        }
        delivered = true;
        // The two checks are independent, so when both the activity and the parent fragment
        // implement OnBindListener, both are called.
        if (getHostActivity() instanceof OnBindListener) {
            ((OnBindListener) getHostActivity()).onBind(viewHelper, this);
        }
        if (getParentFragment() instanceof OnBindListener) {
            ((OnBindListener) getParentFragment()).onBind(viewHelper, this);
        }
    }
}
