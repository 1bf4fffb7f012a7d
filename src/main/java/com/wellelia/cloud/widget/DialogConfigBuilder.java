/*
 * Extends the Material dialog builder so that each dialog event is first offered to the listener
 * held in a shared DialogConfig and is then passed on to the default SimpleDialog.Builder
 * handling. Cancel, dismiss and neutral callbacks reach the listener only when it implements the
 * matching sub-interface. The positive callback can skip the default action by returning false.
 * The ddc field must be assigned before the dialog is used, because every override dereferences it
 * without a check.
 */
package com.wellelia.cloud.widget;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;

class DialogConfigBuilder extends SimpleDialog.Builder {
    /**
     * Shared config whose listener is read afresh on each event, so swapping the listener takes
     * effect on the next event.
     */
    DialogConfig ddc;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (ddc.listener == null) {
            super.onCancel(dialog);
            return;
        }

        // A plain DialogActionListener gets no cancel callback, but the default cancel handling
        // still runs.
        if (ddc.listener instanceof DialogConfig.DialogCancelListener) {
            ((DialogConfig.DialogCancelListener)ddc.listener).onCancel(dialog);
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (ddc.listener == null) {
            super.onDismiss(dialog);
            return;
        }

        if (ddc.listener instanceof DialogConfig.DialogCancelListener) {
            ((DialogConfig.DialogCancelListener)ddc.listener).onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    protected void onBuildDone(Dialog dialog) {
        // Full parent width and wrapped height are set before the listener runs, so any layout
        // changes made in onDialogBuilt come after this one.
        dialog.layoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (ddc.listener == null) return;
        ddc.listener.onDialogBuilt(dialog);
    }

    @Override
    public void onPositiveActionClicked(DialogFragment fragment) {
        if (ddc.listener == null) {
            super.onPositiveActionClicked(fragment);
            return;
        }

        // The listener decides here: false skips the default positive handling entirely, and true
        // runs it after the listener.
        if (ddc.listener.onPositiveAction(fragment)) {
            super.onPositiveActionClicked(fragment);
        }
    }

    @Override
    public void onNegativeActionClicked(DialogFragment fragment) {
        if (ddc.listener == null) {
            super.onNegativeActionClicked(fragment);
            return;
        }

        // The listener always runs first, and the default negative handling always follows it.
        ddc.listener.onNegativeAction(fragment);
        super.onNegativeActionClicked(fragment);
    }

    @Override
    public void onNeutralActionClicked(DialogFragment fragment) {
        if (ddc.listener == null) {
            super.onNeutralActionClicked(fragment);
            return;
        }

        if (ddc.listener instanceof DialogConfig.DialogNeutralListener) {
            ((DialogConfig.DialogNeutralListener)ddc.listener).onNeutralAction(fragment);
        }
        super.onNeutralActionClicked(fragment);
    }
}
