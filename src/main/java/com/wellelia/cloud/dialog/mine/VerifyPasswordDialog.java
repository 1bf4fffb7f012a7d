/*
 * Asks the user for their password and checks it against the password stored for the current
 * username, calling an OnVerifySuccessCallback and closing on a match. The callback survives
 * recreation through a static instance held by its own Parcelable CREATOR rather than by parcelled
 * data. Typed text is copied into a field on onStop and put back on onStart, and the Bundle
 * carries it across recreation. The soft keyboard is forced open while the dialog shows and hidden
 * on stop or cancel.
 */
package com.wellelia.cloud.dialog.mine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

public class VerifyPasswordDialog extends BaseDialogFragment {
    private EditText passwordEdit;
    private OnVerifySuccessCallback callback;
    private String password;

    private class VerifyPasswordButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    dismiss();
                    break;
                case R.id.confirm_btn: {
                    verifyPassword();
                    break;
                }
            }
        }
    }

    /**
     * Callers subclass this and override onSuccess. The constructor records the newest instance in
     * a static field, and writeToParcel writes nothing. On unparcelling, CREATOR returns that live
     * instance, so the caller's override survives the Bundle round trip. A plain empty base
     * instance comes back only once clearInstance has run.
     */
    public static class OnVerifySuccessCallback implements Parcelable {
        private static OnVerifySuccessCallback currentInstance;

        public void onSuccess() {

        }

        public OnVerifySuccessCallback() {
            currentInstance = this;
        }

        final void clearInstance() {
            currentInstance = null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        protected OnVerifySuccessCallback(Parcel in) {

        }

        public static final Creator<OnVerifySuccessCallback> CREATOR = new Creator<OnVerifySuccessCallback>() {
            @Override
            public OnVerifySuccessCallback createFromParcel(Parcel source) {
                if (null != currentInstance) {
                    return currentInstance;
                }
                return new OnVerifySuccessCallback(source);
            }

            @Override
            public OnVerifySuccessCallback[] newArray(int size) {
                return new OnVerifySuccessCallback[size];
            }
        };
    }

    /**
     * Blank and whitespace-only input is rejected with a toast before comparing. The input is
     * trimmed but the stored password is compared exactly. On a match onSuccess runs before
     * dismiss, because dismiss clears and drops the callback.
     */
    private void verifyPassword() {
        String password = passwordEdit.getText().toString().trim();
        String username = AccountPreferences.getInstance().getUsername();
        String realPassword = new CcsUserStore().getCcsUser(username).getPwd();

        if (TextUtils.isEmpty(password)) {
            UiUtil.showShortToast("请输入密码");
        } else {
            if (realPassword.equals(password)) {
                callback.onSuccess();
                dismiss();
            } else {
                UiUtil.showShortToast("密码错误，请重新输入");
            }
        }
    }

    /**
     * Must be called before the user confirms, since verifyPassword calls the callback without a
     * null check.
     */
    public void setCallback(OnVerifySuccessCallback callback) {
        this.callback = callback;
    }

    /**
     * Clearing the static instance makes later unparcelling build a fresh empty callback instead
     * of returning this one.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            callback.clearInstance();
            callback = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            password = savedInstanceState.getString("password");
            callback = savedInstanceState.getParcelable("callback");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_verify_password, null);

        view.findViewById(R.id.image_verify_layout).setVisibility(View.GONE);

        TextView titleTv = view.findViewById(R.id.title_tv);

        passwordEdit = view.findViewById(R.id.password_edit);
        // Returning false from onCreateActionMode stops the text-selection action mode from
        // starting, so the field offers no copy or paste menu.
        passwordEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        TextView confirmButton = view.findViewById(R.id.confirm_btn);
        confirmButton.setText(R.string.confirm);
        confirmButton.setOnClickListener(new VerifyPasswordButtonListener());

        TextView cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new VerifyPasswordButtonListener());

        ViewUtil.setSelectableBackground(confirmButton, cancelButton);

        builder.setView(view);

        titleTv.setText("密码验证");

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("password", password);
        if (callback != null) {
            outState.putParcelable("callback", callback);
        }
    }

    /**
     * The cancel listener is set here, where getDialog() has its Dialog, so back and outside-touch
     * cancels also hide the keyboard. Restored text gets its cursor at the end; focus plus
     * ALWAYS_VISIBLE opens the keyboard at once.
     */
    @Override
    public void onStart() {
        super.onStart();
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        if (!TextUtils.isEmpty(password)) {
            passwordEdit.setText(password);
            passwordEdit.setSelection(password.length());
        } else {
            passwordEdit.setText("");
        }

        passwordEdit.requestFocus();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Captures the current text into password so onSaveInstanceState and the next onStart can
     * restore it.
     */
    @Override
    public void onStop() {
        super.onStop();
        password = passwordEdit.getText().toString();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
}
