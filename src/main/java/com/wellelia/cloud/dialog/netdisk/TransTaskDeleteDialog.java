/*
 * Asks the user to confirm deleting a transfer task, with an optional checkbox to delete the file
 * too, and reports the choice to an OnDeleteListener. The checked and visibility flags live in
 * fields: onStart applies them to the checkbox, onStop reads them back, and the saved state
 * carries them across recreation. The listener is restored through the same single
 * current-receiver scheme that its Parcelable creator uses. Either button dismisses the dialog,
 * which releases the listener.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.util.ViewUtil;
import com.rey.material.widget.CheckBox;

/**
 * <p>跨域接收者 {@link OnDeleteListener}</p>
 */
public class TransTaskDeleteDialog extends BaseDialogFragment {
    /**
     * Checkbox state kept across stop, start and recreation. It starts unchecked.
     */
    private boolean checked = false;
    /**
     * Whether the delete-file checkbox is shown. Set it with setShowCheckBox before the dialog is
     * shown.
     */
    private boolean showCheckBox = false;
    private CheckBox deleteFileCheckBox;

    public void setListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    /**
     * Clears OnDeleteListener.current and the field, so no later tap or restore reaches the old
     * listener.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.release();
            listener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Flags and the listener are restored before the views are built, and onStart then applies
        // the flags.
        if (savedInstanceState != null) {
            checked = savedInstanceState.getBoolean("check");
            showCheckBox = savedInstanceState.getBoolean("show_check_box");
            listener = savedInstanceState.getParcelable("listener");
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_delete_transtask, null);
        // 标题
        TextView titleTextView = (TextView) view.findViewById(R.id.title_tv);
        titleTextView.setText(R.string.delete_task);

        deleteFileCheckBox = (CheckBox) view.findViewById(R.id.cb_delete_with_file);

        // 确认按钮
        TextView confirmTextView = (TextView) view.findViewById(R.id.confirm_btn);
        confirmTextView.setText(R.string.delete);
        confirmTextView.setOnClickListener(new DeleteButtonListener());

        // 取消按钮
        TextView cancelTextView = (TextView) view.findViewById(R.id.cancel_btn);
        cancelTextView.setText(R.string.cancel);
        cancelTextView.setOnClickListener(new DeleteButtonListener());

        ViewUtil.setSelectableBackground(confirmTextView, cancelTextView);
        dialogBuilder.setView(view);
        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("check", checked);
        outState.putBoolean("show_check_box", showCheckBox);
        if (listener != null) {
            outState.putParcelable("listener", listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, which runs after onCreateDialog has built a fresh checkbox, so the
        // restored state and visibility always reach the current view.
        deleteFileCheckBox.setChecked(checked);
        deleteFileCheckBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read back only while the checkbox is visible, so a hidden box keeps the stored value.
        if (showCheckBox) {
            checked = deleteFileCheckBox.isChecked();
        }
    }

    /**
     * 删除任务按钮监听事件
     */
    private class DeleteButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Cancel and confirm both fall through to dismiss. Any other view id returns without
            // closing.
            switch (v.getId()) {
                case R.id.cancel_btn:
                    break;
                case R.id.confirm_btn:
                    if (listener != null) {
                        // The checkbox's current state is passed even when the box is hidden. In
                        // that case it is the value onStart set, which starts as false.
                        listener.onDelete(deleteFileCheckBox.isChecked());
                    }
                    break;
                default:
                    return;
            }
            dismiss();
        }
    }

    /**
     * Base class the caller subclasses to override onDelete. It is Parcelable only so it can be
     * put in the saved state, and it writes no data.
     */
    public static class OnDeleteListener implements Parcelable {
        // 仅保留一个当前监听接收者
        private static OnDeleteListener current;

        /**
         * Each new instance becomes the single current receiver and replaces any earlier one.
         */
        public OnDeleteListener() {
            current = this;
        }

        @SuppressWarnings({"WeakerAccess", "unused"})
        public void onDelete(boolean deleteFile) {
        }

        protected OnDeleteListener(Parcel in) {
        }

        public static final Creator<OnDeleteListener> CREATOR = new Creator<OnDeleteListener>() {
            @Override
            public OnDeleteListener createFromParcel(Parcel source) {
                // Within the same process this returns the live listener instead of a copy.
                // Otherwise it returns a plain base instance whose onDelete does nothing.
                if (current != null) {
                    // 当前监听者不为空则直接使用该接收者
                    return current;
                } else {
                    return new OnDeleteListener(source);
                }
            }

            @Override
            public OnDeleteListener[] newArray(int size) {
                return new OnDeleteListener[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        /**
         * Called from dismiss to empty the static slot.
         */
        final void release() {
            current = null;
        }
    }

    /**
     * Set by setListener or restored in onCreateDialog, and null after dismiss.
     */
    private OnDeleteListener listener;
}
