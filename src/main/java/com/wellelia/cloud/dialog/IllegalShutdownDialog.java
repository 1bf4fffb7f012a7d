/*
 * Builds a one-button warning about the box's last power-off. The fragment holds no state, and the
 * confirm button only closes the dialog.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;

/**
 * Tells that the private cloud was switched off without being shut down, which may damage its
 * disks.
 */
public class IllegalShutdownDialog extends BaseDialogFragment {

    /**
     * No arguments are set, so nothing needs restoring when the fragment is recreated.
     */
    public static IllegalShutdownDialog newInstance() {
        return new IllegalShutdownDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tip)
                .setMessage("私有云上次被非法关机（直接断电），可能损坏硬盘中的数据。请通过正常关机操作关闭私有云。")
                .setPositiveButton(R.string.confirm, null)
                .create();
    }
}
