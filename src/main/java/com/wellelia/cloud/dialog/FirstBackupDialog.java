/*
 * Builds the one-off backup notice as a support AlertDialog inside a dialog fragment; confirming
 * starts BackupCenterActivity from the fragment, and cancelling only closes it. The fragment keeps
 * no state, so the dialog is rebuilt from scratch on every onCreateDialog.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.base.BaseDialogFragment;

/**
 * Shown once after the first login: tells that the phone's data is backed up to the private
 * cloud automatically, and offers the backup centre to choose what is backed up.
 */
public class FirstBackupDialog extends BaseDialogFragment {

    /**
     * A plain factory that sets no arguments, so the fragment has nothing to restore when it is
     * recreated.
     */
    public static FirstBackupDialog newInstance() {
        return new FirstBackupDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tip)
                .setMessage("手机中的相册、音乐、文件、通讯录、短信和通话记录将自动备份到私有云，可在备份中心修改。")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Started through the fragment's startActivity, so the fragment must still
                        // be attached. AlertDialog closes the dialog after the click by itself.
                        startActivity(new Intent(getActivity(), BackupCenterActivity.class));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
