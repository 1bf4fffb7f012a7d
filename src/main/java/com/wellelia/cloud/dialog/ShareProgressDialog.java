/*
 * Progress dialog for a share operation, with a percentage bar and a cancel button. Callers push
 * progress through updateProgress. The cancel button notifies the CancelListener and dismisses.
 * Back key, outside touch and cancellation are all blocked, so the button or a dismiss from code
 * are the ways to close it.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;

public class ShareProgressDialog extends BaseDialogFragment {
    private ProgressBar progressBar;
    private CancelListener cancelListener;

    /**
     * Scales current/total to a percentage in float. For example, 512 of 2048 gives 0.25 × 100 =
     * 25. With total 0 the division gives Infinity, cast to Integer.MAX_VALUE, or NaN for 0/0,
     * cast to 0. progressBar is null until onCreateDialog has run.
     */
    public void updateProgress(long current, long total) {
        progressBar.setProgress((int) (current * 1f / total * 100));
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_progress, null);
        progressBar = view.findViewById(R.id.share_progress_bar);

        view.findViewById(R.id.share_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }

                dismiss();
            }
        });

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Returning true on a back key-down consumes it, so back never closes the dialog, in
        // addition to setCancelable(false).
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN;
            }
        });

        return dialog;
    }

    public interface CancelListener {
        void onCancel();
    }
}
