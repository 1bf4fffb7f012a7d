/*
 * Builds the connection-lost alert as a dialog fragment with a settings shortcut and a cancel
 * button. It overrides dismiss so the hosting screen can call it when the connection returns,
 * whether or not the fragment is currently attached.
 */
package com.wellelia.cloud.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;

/**
 * Shown on the top screen while the connection to the private cloud is down; it stays until the
 * connection is back (the screen dismisses it) or the user closes it. "Confirm" opens the phone's
 * network settings.
 */
public class NetworkUngelivableDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tip)
                .setMessage(R.string.network_error)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system wireless settings with a plain action intent; the
                        // dialog closes itself after the click.
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Dismisses the dialog if it was shown (also when its show is still pending).
     */
    @Override
    public void dismiss() {
        // With no fragment manager the fragment is not attached, so the call is skipped instead of
        // reaching DialogFragment.dismiss.
        if (getFragmentManager() != null) {
            super.dismiss();
        }
    }
}
