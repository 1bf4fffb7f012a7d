/*
 * Asks the user for a new folder name, checks it, and sends a mkdir request for it under the
 * folder held in path. The confirm button runs submitFolderName. That method checks for an empty
 * name, then name length, then characters, then full path length, and on success calls
 * createFolderOnServer. createFolderOnServer shows a loading dialog and reports the outcome to an
 * OnCreateFolderListener. setPath must be called before confirming, because path is appended to
 * with no null check. The path, typed name and listener are saved and restored across recreation;
 * the listener survives through a static current instance that the parcel creator hands back.
 */
package com.wellelia.cloud.dialog.netdisk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.file.request.MkdirRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

public class CreateFolderDialog extends BaseDialogFragment {

    /**
     * Parent folder on the server; it must be non-null when confirm is pressed, since
     * submitFolderName calls endsWith on it.
     */
    private String path;
    /**
     * Last known text of the name field: trimmed on submit, copied untrimmed in onStop, and put
     * back into the field by onCreateDialog.
     */
    private String folderName;
    /**
     * Dropped, and its static current reset, whenever this dialog is dismissed.
     */
    private OnCreateFolderListener listener;
    private EditText nameEdit;
    /**
     * Created on first use and reused on later confirm presses.
     */
    private ArsLoadingDialog loadingDialog;

    /**
     * Stops at the first failed check with a toast, so each press shows at most one message and
     * sends no request.
     */
    private void submitFolderName() {
        folderName = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(folderName)) {
            UiUtil.showShortToast("请输入文件夹名称");
            return;
        } else if (!FileNameValidator.isNameLengthValid(folderName)) {
            UiUtil.showShortToastRes(R.string.message_file_name_length_too_long);
            return;
        } else if (!FileNameValidator.isNameCharsValid(folderName)) {
            UiUtil.showShortToastRes(R.string.message_file_name_illegal);
            return;
        }

        // Adds a separator only when missing: path "/docs" with name "a" gives "/docs/a", and
        // "/docs/" gives the same instead of "/docs//a".
        String fullPath = (path.endsWith("/") ? path : path + "/") + folderName;
        // Checked separately from the name because a short name can still make the full path too
        // long inside a deep folder.
        if (!FileNameValidator.isPathLengthValid(fullPath)) {
            UiUtil.showShortToastRes(R.string.message_file_name_length_too_long);
            return;
        }

        createFolderOnServer(fullPath);
    }

    /**
     * Shows the loading dialog, then sends a mkdir request for fullPath through the secure client,
     * passing this fragment as the first argument.
     */
    private void createFolderOnServer(String fullPath) {
        if (loadingDialog == null) {
            loadingDialog = new ArsLoadingDialog();
        }
        loadingDialog.showLoading(getFragmentManager());
        MkdirRequest request = new MkdirRequest(fullPath);
        RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
            // Hides the loading dialog and closes this dialog; dismiss here also drops the
            // listener and clears its static current.
            @Override public void onFinish() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                dismiss();
            }

            @Override public void onFailure(int errorCode, String errorMessage) {
                // Runs the base callback's failure handling before hiding the loading dialog and
                // notifying the listener.
                super.onFailure(errorCode, errorMessage);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (null != listener) {
                    listener.onFailure();
                }
            }

            // Toasts and notifies the listener; closing the dialog is left to onFinish.
            @Override public void onSuccess(BaseResponse body) {
                UiUtil.showShortToastRes(R.string.create_succeed);
                if (null != listener) {
                    listener.onSuccess();
                }
            }

            // Reports an exception to the listener as a failure, after the base handling.
            @Override public void onError(Throwable t) {
                super.onError(t);
                if (null != listener) {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * One class serves both buttons and tells them apart by view id; any other id does nothing.
     */
    private class CreateFolderButtonListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    dismiss();
                    break;
                case R.id.confirm_btn:
                    submitFolderName();
                    break;
            }
        }
    }

    public void setListener(OnCreateFolderListener listener) {
        this.listener = listener;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Besides closing, resets the listener's static current, so a later parcel restore builds a
     * fresh no-op instance instead of returning this one.
     */
    @Override public void dismiss() {
        super.dismiss();
        if (null != listener) {
            listener.clearCurrent();
            this.listener = null;
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation, fields come back from the bundle written by onSaveInstanceState,
        // replacing anything set by setPath or setListener.
        if (null != savedInstanceState) {
            this.path = savedInstanceState.getString("path");
            this.folderName = savedInstanceState.getString("name");
            // Goes through CREATOR, which returns the live static current when one exists; a
            // missing key gives null.
            this.listener = savedInstanceState.getParcelable("listener");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_folder, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.title_tv);
        tvTitle.setText(R.string.create_folder);

        TextView tvConfirm = (TextView) view.findViewById(R.id.confirm_btn);
        tvConfirm.setText(R.string.create);
        tvConfirm.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        tvConfirm.setOnClickListener(new CreateFolderButtonListener());

        TextView tvCancel = (TextView) view.findViewById(R.id.cancel_btn);
        tvCancel.setText(R.string.cancel);
        tvCancel.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        tvCancel.setOnClickListener(new CreateFolderButtonListener());

        ViewUtil.setSelectableBackground(tvConfirm, tvCancel);

        this.nameEdit = (EditText) view.findViewById(R.id.et_create_folder);
        // With no saved name, the field is prefilled with the create-folder title text as a
        // default name.
        if (TextUtils.isEmpty(folderName)) {
            folderName = getString(R.string.create_folder);
        }
        nameEdit.setText(folderName);
        // Selects the whole default so that the first keystroke replaces it.
        Selection.selectAll(nameEdit.getText());
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);

        builder.setView(view);

        return builder.create();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("path", path);
        outState.putString("name", folderName);
        // The key is written only when a listener is set, so a restore then reads null.
        if (null != listener) {
            outState.putParcelable("listener", listener);
        }
    }

    @Override public void onStart() {
        super.onStart();
        // Hides the soft keyboard when the dialog is cancelled, for example with back or an
        // outside touch.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        // Focuses the field and forces the keyboard open each time the dialog starts.
        nameEdit.requestFocus();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override public void onStop() {
        super.onStop();

        // Keeps the field's current, untrimmed text in folderName, so it is what gets saved and
        // shown again.
        folderName = nameEdit.getText().toString();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Parcelable callback with no state of its own: writeToParcel writes nothing and the parcel
     * constructor reads nothing. Callers subclass it and override onSuccess and onFailure. The
     * static current, set by the public constructor, lets a restored dialog reach the same live
     * object rather than an empty copy.
     */
    public static class OnCreateFolderListener implements Parcelable {
        // Live instance handed back when the listener is restored from a parcel
        private static OnCreateFolderListener current;

        public OnCreateFolderListener() {
            current = this;
        }

        @Override public int describeContents() {
            return 0;
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
        }

        protected OnCreateFolderListener(Parcel in) {
        }

        public static final Parcelable.Creator<OnCreateFolderListener> CREATOR = new Parcelable.Creator<OnCreateFolderListener>() {
            @Override public OnCreateFolderListener createFromParcel(Parcel source) {
                // Returns the live instance when there is one; otherwise a new base instance whose
                // callbacks do nothing, and which does not become current.
                if (null != current) {
                    return current;
                } else {
                    return new OnCreateFolderListener(source);
                }
            }

            @Override public OnCreateFolderListener[] newArray(int size) {
                return new OnCreateFolderListener[size];
            }
        };

        public void onSuccess() {
        }

        public void onFailure() {
        }

        /**
         * Package-private and final, so only code in this package, such as dismiss, resets the
         * static instance.
         */
        final void clearCurrent() {
            current = null;
        }
    }

}
