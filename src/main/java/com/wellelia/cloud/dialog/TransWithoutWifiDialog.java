/*
 * Warning dialog shown before a transfer or share over a connection without Wi-Fi, reusing the
 * alert_dialog layout. transMode selects the message text and decides whether continuing is
 * remembered in AccountPreferences. Continue runs the ContinueListener, then dismisses; stop only
 * dismisses. showIn shows the dialog under a fixed tag.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;

public class TransWithoutWifiDialog extends BaseDialogFragment {
    private TransWithoutWifiDialog.ContinueListener continueListener;
    /**
     * Defaults to transfer mode; false switches to the share text and skips saving the preference.
     */
    private boolean transMode = true;

    public TransWithoutWifiDialog setContinueListener(ContinueListener continueListener) {
        this.continueListener = continueListener;
        return this;
    }

    public TransWithoutWifiDialog setTransMode(boolean mode) {
        this.transMode = mode;
        return this;
    }

    public void showIn(FragmentManager target) {
        // The fixed tag lets the fragment manager find this dialog by tag.
        this.show(target, "dialog_trans_without_wifi");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Back can cancel the dialog, but a touch outside cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        if (dialog.getWindow() != null) {
            // A transparent window background with wrap-content size means only the inflated
            // layout's own background is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView titleView = view.findViewById(R.id.title_tv);
        titleView.setText(R.string.tip_without_wifi);

        TextView textView = view.findViewById(R.id.message_tv);
        textView.setGravity(Gravity.CENTER);
        textView.setText(transMode ? R.string.content_trans_without_wifi
                : R.string.content_share_without_wifi);

        TextView confirmBtn = view.findViewById(R.id.confirm_btn);
        confirmBtn.setText(R.string.continue_);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only transfer mode records the choice through setTransWithoutWifi(true); share
                // mode stores nothing.
                if (transMode) {
                    AccountPreferences.getInstance().setTransWithoutWifi(true);
                }

                if (continueListener != null) {
                    continueListener.onContinue();
                }
                // The listener runs before dismissal, and dismissAllowingStateLoss lets this work
                // even after the host's state has been saved.
                dismissAllowingStateLoss();
            }
        });

        TextView cancelBtn = view.findViewById(R.id.cancel_btn);
        cancelBtn.setText(R.string.stop);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        ViewUtil.setSelectableBackground(confirmBtn, cancelBtn);

        return dialog;
    }

    public interface ContinueListener {
        void onContinue();
    }
}
