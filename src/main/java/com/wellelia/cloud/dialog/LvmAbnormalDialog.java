/*
 * Asks the user to retry or close after a box login found the LVM volume broken, and hands the
 * choice to the LvmAbnormalCallback given to newInstance. The callback lives only in a field, not
 * in the arguments. A fragment recreated through its no-argument constructor therefore has a null
 * callback, and its buttons then only close the dialog. It extends the support DialogFragment
 * directly rather than the app's base dialog fragment.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.wellelia.cloud.R;

/**
 * Told after a box login when the box's LVM volume is broken (a disk of the pair is missing or
 * failed), so its files can't be served. "Retry" logs in again (after the user has put the disk
 * back), "close" gives up; the callback decides where each leads.
 */
public class LvmAbnormalDialog extends DialogFragment {

    public interface LvmAbnormalCallback {
        void onRetry();

        void onClose();
    }

    private LvmAbnormalCallback callback;

    public static LvmAbnormalDialog newInstance(LvmAbnormalCallback callback) {
        LvmAbnormalDialog dialog = new LvmAbnormalDialog();
        dialog.callback = callback;
        // Not cancelable, so back presses and outside touches do nothing; the user must pick one
        // of the two buttons.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tip)
                .setMessage("私有云的LVM磁盘异常，请检查硬盘是否插好，然后重试。")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // The positive button maps to retry and the negative button to close.
                            // AlertDialog closes the dialog after either click.
                            callback.onRetry();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onClose();
                        }
                    }
                })
                .create();
    }
}
