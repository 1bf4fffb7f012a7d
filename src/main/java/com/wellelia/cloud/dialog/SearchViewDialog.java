/*
 * Search box in a dialog fragment that opens the soft keyboard, reports a non-blank query to an
 * OnSearchSubmitListener, and then closes. The keyboard's search action goes through submitQuery;
 * the cancel button, or any touch that reaches the root view, just dismisses. dismiss resets and
 * drops the listener whenever one is present. The listener is also put into the saved state and
 * restored in onCreate, so it survives recreation. onStart shows the keyboard and onStop and
 * cancel hide it again.
 */
package com.wellelia.cloud.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

public class SearchViewDialog extends FullScreenDialogFragment {

    private OnSearchSubmitListener submitListener;
    /**
     * Assigned in onCreateView and used in onStart and the editor listener, which therefore rely
     * on the view having been created.
     */
    private EditText searchInput;

    public void setSubmitListener(OnSearchSubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    /**
     * Clears the listener's static current reference before dropping the field, so a later restore
     * does not hand back the listener of a dismissed dialog. In submitQuery this runs after
     * onSubmit, so the callback still sees a live listener.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (submitListener != null) {
            submitListener.reset();
            submitListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restored object comes from CREATOR. If a listener instance is still held in current,
        // that same object comes back, and a caller's subclass that overrides onSubmit keeps
        // working. Otherwise a plain base instance is created, whose onSubmit does nothing.
        if (savedInstanceState != null) {
            OnSearchSubmitListener listener = savedInstanceState.getParcelable("listener");
            this.submitListener = listener;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setFullScreen(false);

        View view = inflater.inflate(R.layout.searchview, container, false);
        view.setVisibility(View.VISIBLE);

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));

        searchInput = view.findViewById(R.id.search_view_edit);
        TextView cancelBtn = view.findViewById(R.id.search_view_cancel_btn);

        searchInput.setOnEditorActionListener(new EditorActionListener());
        cancelBtn.setOnClickListener(new CancelClickListener());
        searchInput.setFocusableInTouchMode(true);
        searchInput.setFocusable(true);
        searchInput.setHint(R.string.queryhint);

        // Any touch that reaches the root view, meaning one not consumed by a child, dismisses the
        // dialog and is consumed.
        view.setOnTouchListener(new TouchDismissListener());
        ViewUtil.setSelectableBorderlessBackground(cancelBtn);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when present; otherwise onCreate finds nothing and the listener stays null.
        if (submitListener != null) {
            outState.putParcelable("listener", submitListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set in onStart, where the dialog exists. Cancelling, for example with back, asks for the
        // keyboard to be hidden.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getDialog() != null && getDialog().getWindow() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager
                            .LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        // Focusing the input, then requesting SOFT_INPUT_STATE_ALWAYS_VISIBLE, makes the keyboard
        // appear when the window gains focus.
        searchInput.requestFocus();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager
                    .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Hides the keyboard when the fragment stops, so it is not left open over the screen
            // beneath.
            getDialog().getWindow().setSoftInputMode(WindowManager
                    .LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void submitQuery(String key) {
        // The trimmed check rejects whitespace-only input: "  " shows the hint toast and leaves
        // the dialog open. The untrimmed key is what gets passed on, so " abc " reaches onSubmit
        // with its spaces.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(key.trim())) {
            if (submitListener != null) {
                submitListener.onSubmit(key);
            }
            dismiss();
        } else {
            UiUtil.showShortToastRes(R.string.queryhint);
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action is handled; returning false for other actions leaves them to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitQuery(searchInput.getText().toString());
                return true;
            }

            return false;
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.search_view_cancel_btn) {
                dismiss();
            }
        }
    }

    private class TouchDismissListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            dismiss();
            return true;
        }
    }

    /**
     * Base listener that callers subclass to override onSubmit. The parcel carries no data;
     * identity across save and restore relies on the static current field, which every constructor
     * sets to the newest instance.
     */
    public static class OnSearchSubmitListener implements Parcelable {
        public OnSearchSubmitListener() {
            current = this;
        }

        private static OnSearchSubmitListener current;

        /**
         * Package-private and final; called from the dialog's dismiss so the static reference does
         * not outlive the dialog.
         */
        final void reset() {
            current = null;
        }

        public void onSubmit(String key) {

        }

        protected OnSearchSubmitListener(Parcel in) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<OnSearchSubmitListener> CREATOR
                = new Creator<OnSearchSubmitListener>() {
            // Any data in the parcel is ignored, because writeToParcel writes nothing.
            @Override
            public OnSearchSubmitListener createFromParcel(Parcel in) {
                // 实例仍存在时直接复用当前监听器
                if (current != null) {
                    return current;
                }

                return new OnSearchSubmitListener(in);
            }

            @Override
            public OnSearchSubmitListener[] newArray(int size) {
                return new OnSearchSubmitListener[size];
            }
        };
    }
}
