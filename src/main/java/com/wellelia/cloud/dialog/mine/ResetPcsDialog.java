/*
 * Shows a confirm-then-progress dialog that asks the server to reset the device for the current
 * username and then polls reset progress until it reports completion. The int field status drives
 * everything: 0 is the confirm prompt, 1 means a reset was sent and polling runs, 2 means
 * finished. Confirming calls startReset, which locks the dialog and calls resetPcs, whose
 * callbacks all hand over to the self-rescheduling pollProgress loop; onResetSuccess ends it.
 * State and the two outcome listeners go through the saved-instance Bundle, so onCreateDialog
 * rebuilds the matching screen and onStart resumes polling when status is 1.
 */
package com.wellelia.cloud.dialog.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.base.BaseDialogFragment;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.domain.mine.ResetPcsProgress;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.account2.GetResetProgress;
import com.wellelia.cloud.retrofit.account2.ResetDevice;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

public class ResetPcsDialog extends BaseDialogFragment {
    private int status;
    private int retryCount;
    private boolean isSuccess;
    private int percent;
    private TextView statusText;
    private TextView confirmButton;
    private TextView cancelButton;
    private View divider;
    private OnDialogFragmentButtonClickListener successListener;
    private OnDialogFragmentButtonClickListener errorListener;
    private OnDialogFragmentButtonClickListener confirmListener;
    private io.reactivex.disposables.Disposable progressSubscription;

    /**
     * Shared by both buttons and branching on the view id. Confirm routes by phase: the prompt
     * goes to confirmListener, a finished reset to successListener or errorListener by isSuccess.
     * The dialog is dismissed unless the chosen listener returns false; with no listener it always
     * dismisses.
     */
    private class ResetPcsButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    dismiss();
                    break;
                case R.id.confirm_btn: {
                    boolean dismiss = true;
                    if (status == 0) {
                        if (confirmListener != null) {
                            dismiss = confirmListener.onButtonClick(v);
                        }
                    } else {
                        if (isSuccess) {
                            if (successListener != null) {
                                dismiss = successListener.onButtonClick(v);
                            }
                        } else {
                            if (errorListener != null) {
                                dismiss = errorListener.onButtonClick(v);
                            }
                        }
                    }
                    if (dismiss) {
                        dismiss();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Entered from the prompt's confirm listener, which returns false so the dialog stays open.
     * Cancelling and outside touches are turned off and every button is hidden, so the dialog
     * cannot be closed until the reset finishes.
     */
    private void startReset() {
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        statusText.setText("正在重置");
        statusText.setTextColor(ResourcesCompat.getColor(ArsCloudApplication.getInstance().getResources(), R.color.theme_blue, null));
        confirmButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        divider.setVisibility(View.INVISIBLE);

        resetPcs();
    }

    /**
     * The reset request's result is not inspected: failure, success and error all start polling
     * and move status to 1. Whether the reset really runs is judged only from the progress
     * replies.
     */
    private void resetPcs() {
        retryCount = 0;
        ResetDevice request = new ResetDevice(AccountPreferences.getInstance().getUsername());
        RetrofitClient.getLocalSecure().execute(null, request, new BaseCallback() {
            @Override
            public void onFailure(int code, String message) {
                pollProgress();
                status = 1;
            }

            @Override
            public void onSuccess(BaseResponse response) {
                pollProgress();
                status = 1;
            }

            @Override
            public void onError(Throwable e) {
                pollProgress();
                status = 1;
            }
        });
    }

    /**
     * Each reply schedules at most one further poll, so only one chain is active at a time. The
     * delay runs as an empty Flowable delayed on the io scheduler and completed on the main
     * thread, where pollProgress is called again. progressSubscription keeps only the latest
     * network call so onStop can dispose it.
     */
    private void pollProgress() {
        GetResetProgress request = new GetResetProgress(AccountPreferences.getInstance().getUsername());
        progressSubscription = RetrofitClient.getLocalSecure().execute(null, request, new BaseCallback() {
            @Override
            public void onFailure(int code, String message) {
                super.onFailure(code, message);
                // poll again after a delay, back on the main thread
                Flowable.empty().subscribeOn(io.reactivex.schedulers.Schedulers.io()).delay(1000L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        pollProgress();
                    }
                }).subscribe();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                // Stops the loop once the fragment is detached, so no view is touched after it
                // goes away.
                if (!isAdded()) {
                    return;
                }

                // A progress of 1, or a mode of -1, counts as finished and ends polling without
                // scheduling another request.
                ResetPcsProgress progress = (ResetPcsProgress) response.getData();
                if (progress.getProgress() == 1 || progress.getMode() == -1) {
                    onResetSuccess();
                    return;
                }

                // The fraction becomes a whole percentage by truncation, for example 0.375 × 100 =
                // 37.5 shows as 37%.
                statusText.setText("正在重置 " + (int) (progress.getProgress() * 100) + "%");

                long delay;
                // Mode 2 polls every 10 seconds; any other unfinished mode polls every second.
                if (progress.getMode() == 2) {
                    delay = 10000;
                } else {
                    delay = 1000;
                }
                Flowable.empty().subscribeOn(io.reactivex.schedulers.Schedulers.io()).delay(delay, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        pollProgress();
                    }
                }).subscribe();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // An ApiException with code 2 retries at once with no delay; every other error
                // waits one second first.
                if (e instanceof ApiException && ((ApiException) e).getCode() == 2) {
                    pollProgress();
                    return;
                }

                Flowable.empty().subscribeOn(io.reactivex.schedulers.Schedulers.io()).delay(1000L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        pollProgress();
                    }
                }).subscribe();
            }
        });
    }

    /**
     * The single place that sets status to 2 with isSuccess true. Only confirm is shown, so the
     * button listener sends the click to successListener.
     */
    private void onResetSuccess() {
        status = 2;
        isSuccess = true;

        statusText.setText("重置成功");
        divider.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
    }

    public void setSuccessListener(OnDialogFragmentButtonClickListener listener) {
        this.successListener = listener;
    }

    public void setErrorListener(OnDialogFragmentButtonClickListener listener) {
        this.errorListener = listener;
    }

    /**
     * Releases and drops both outcome listeners after the dialog closes, whatever path closed it.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (successListener != null) {
            successListener.release();
            successListener = null;
        }
        if (errorListener != null) {
            errorListener.release();
            errorListener = null;
        }
    }

    /**
     * Fresh creation starts at the prompt (status 0); recreation restores phase, percent and the
     * parcelled listeners, then builds the screen for that phase. Buttons and divider begin hidden
     * and the dialog non-cancelable, and only the prompt branch makes them visible and cancelable.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            status = savedInstanceState.getInt("status");
            retryCount = savedInstanceState.getInt("retry_count");
            isSuccess = savedInstanceState.getBoolean("is_success");
            percent = savedInstanceState.getInt("percent");
            successListener = savedInstanceState.getParcelable("success_listener");
            errorListener = savedInstanceState.getParcelable("error_listener");
        } else {
            status = 0;
            isSuccess = false;
            percent = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
        view.findViewById(R.id.custom_view_container).setVisibility(View.GONE);

        TextView titleTv = view.findViewById(R.id.title_tv);
        statusText = view.findViewById(R.id.message_tv);
        confirmButton = view.findViewById(R.id.confirm_btn);
        cancelButton = view.findViewById(R.id.cancel_btn);
        divider = view.findViewById(R.id.button_divider);
        builder.setView(view);
        AlertDialog dialog = builder.create();

        confirmButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
        divider.setVisibility(View.INVISIBLE);

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        titleTv.setText(R.string.tip);

        confirmButton.setText(R.string.confirm);
        confirmButton.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        confirmButton.setOnClickListener(new ResetPcsButtonListener());

        cancelButton.setText(R.string.cancel);
        cancelButton.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        cancelButton.setOnClickListener(new ResetPcsButtonListener());

        ViewUtil.setSelectableBackground(confirmButton, cancelButton);

        if (status == 0) {
            statusText.setText(R.string.message_reset_pcs);
            statusText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.text_black, null));
            divider.setVisibility(View.VISIBLE);
            // confirmListener is rebuilt here rather than saved, since it only matters while
            // status is 0. Returning false keeps the dialog open for the progress view.
            confirmListener = new OnDialogFragmentButtonClickListener() {
                @Override
                public boolean onButtonClick(View view) {
                    startReset();
                    return false;
                }
            };
            confirmButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
        } else if (status == 1) {
            // Shows the saved percent until the next poll reply, which onStart triggers.
            statusText.setText("正在重置 " + percent + "%");
            statusText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), R.color.theme_blue, null));
        } else {
            // Covers every status other than 0 and 1; isSuccess picks the text, the colour and
            // which outcome listener confirm calls.
            statusText.setText(isSuccess ? "重置成功" : "重置发生错误，请稍后重试");
            statusText.setTextColor(ResourcesCompat.getColor(getContext().getResources(), isSuccess ? R.color.theme_blue : R.color.red, null));
            confirmButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        return dialog;
    }

    /**
     * The listeners are written only when set, so after a restore a missing key leaves that
     * listener null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("status", status);
        outState.putInt("retry_count", retryCount);
        outState.putBoolean("is_success", isSuccess);
        outState.putInt("percent", percent);
        if (successListener != null) {
            outState.putParcelable("success_listener", successListener);
        }
        if (errorListener != null) {
            outState.putParcelable("error_listener", errorListener);
        }
    }

    /**
     * Polling is tied to the visible lifetime: onStart resumes it while status is 1, and onStop
     * disposes the current request.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (status == 1) {
            pollProgress();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RxBus.getInstance().dispose(progressSubscription);
    }
}
