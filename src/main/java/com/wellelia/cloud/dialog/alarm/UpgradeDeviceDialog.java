/*
 * Animates a device-upgrade progress bar from its current value to 100 over the remaining share of
 * the "time" argument, then polls the device for the upgrade result. Each animation frame goes
 * through ProgressUpdateListener into updateProgress, which refreshes the bar and text and starts
 * polling once progress hits 100 while not finished. A failed request, or a response whose errcode
 * is 1, schedules another poll one second later; any other errcode leads to showUpgradeSuccess,
 * which swaps in the success text and dismisses a second later. progress and finished are saved
 * across recreation so the animation resumes where it stopped, and onDestroy cancels the pending
 * request and the animator.
 */
package com.wellelia.cloud.dialog.alarm;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.DeviceUpgradeStatus;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.account2.GetUpgradeStatus;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class UpgradeDeviceDialog extends BaseAlarmDialog {
    private int progress;
    private ValueAnimator animator;
    private TextView progressText;
    private TextView successText;
    private ProgressBar progressBar;
    private long duration;
    private boolean finished;
    private AlarmViewHelper viewHelper;
    private Disposable requestDisposable;

    /**
     * Holds the dialog weakly so a running animator does not keep a destroyed dialog in memory;
     * frames arriving after it is collected are ignored.
     */
    private static class ProgressUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private WeakReference<UpgradeDeviceDialog> dialogRef;

        public ProgressUpdateListener(UpgradeDeviceDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (dialogRef.get() == null) {
                return;
            }

            dialogRef.get().updateProgress((Integer) animation.getAnimatedValue());
        }
    }

    /**
     * The time is the full animation length in milliseconds, since bindContent passes it to
     * setDuration.
     */
    public static UpgradeDeviceDialog newInstance(long time) {
        UpgradeDeviceDialog dialog = new UpgradeDeviceDialog();
        Bundle args = new Bundle();
        args.putLong("time", time);
        dialog.setArguments(args);

        return dialog;
    }

    private void updateProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        if (progressText != null) {
            // The format string receives the progress with a percent sign appended, for example
            // "57%".
            progressText.setText(String.format(Locale.getDefault(), getString(R.string.upgrade_device_progress), progress + "%"));
        }

        // The finished check stops a new poll once success was shown or restored.
        if (progress == 100 && !finished) {
            pollUpgradeStatus();
        }
    }

    /**
     * Each request or retry overwrites requestDisposable, so disposing it cancels only the latest
     * pending step.
     */
    private void pollUpgradeStatus() {
        requestDisposable = RetrofitClient.getLocalSecure().request(this, new GetUpgradeStatus(), new BaseCallback() {
            @Override
            public void onFailure(int errcode, String message) {
                if (!finished) {
                    // An empty Flowable delayed by 1000 ms completes on the main thread and then
                    // calls pollUpgradeStatus again; no retry is scheduled once finished is set.
                    requestDisposable = io.reactivex.Flowable.empty().delay(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnComplete(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            pollUpgradeStatus();
                        }
                    }).subscribe();
                }
            }

            @Override
            public void onSuccess(BaseResponse data) {
                // An errcode of exactly 1 keeps polling; every other value is treated as success.
                if (((DeviceUpgradeStatus) data.getData()).getErrcode() != 1) {
                    showUpgradeSuccess();
                } else if (!finished){
                    requestDisposable = io.reactivex.Flowable.empty().delay(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnComplete(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            pollUpgradeStatus();
                        }
                    }).subscribe();
                }
            }
        });
    }

    /**
     * finished is set first so callbacks already in flight do not schedule more polls. Cancelling
     * the animator and changing views are posted to the main thread through an empty Flowable, so
     * the method may be called from any thread. If content was never bound, it returns after
     * stopping the request, leaving finished true.
     */
    public void showUpgradeSuccess() {
        finished = true;

        if (animator != null) {
            io.reactivex.Flowable.empty().observeOn(AndroidSchedulers.mainThread()).doOnComplete(new io.reactivex.functions.Action() {
                @Override
                public void run() throws Exception {
                    animator.cancel();
                }
            }).subscribe();
        }

        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }

        if (viewHelper == null) {
            return;
        }

        io.reactivex.Flowable.empty().observeOn(AndroidSchedulers.mainThread()).doOnComplete(new io.reactivex.functions.Action() {
            @Override
            public void run() throws Exception {
                viewHelper.findView(R.id.tv_upgrade_device_progress).setVisibility(View.GONE);
                viewHelper.findView(R.id.pg_upgrade_device_progress).setVisibility(View.GONE);
                viewHelper.findView(R.id.tv_upgrade_device_success).setVisibility(View.VISIBLE);
                // Dismisses 1000 ms after the success text is shown.
                viewHelper.findView(R.id.rl_upgrade_device).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllowingStateLoss();
                    }
                }, 1000);
            }
        }).subscribe();

    }

    @Override
    public void bindContent(AlarmViewHelper viewHelper, BaseAlarmDialog dialog) {
        this.viewHelper = viewHelper;
        progressBar = (ProgressBar) viewHelper.findView(R.id.pg_upgrade_device_progress);
        progressText = (TextView) viewHelper.findView(R.id.tv_upgrade_device_progress);
        successText = (TextView) this.viewHelper.findView(R.id.tv_upgrade_device_success);

        // Example: time 10000 ms with restored progress 40 animates from 40 to 100 over 10000 -
        // 10000*40/100 = 6000 ms; multiplying before dividing keeps the integer result exact.
        if (progress != 100) {
            animator = ValueAnimator.ofInt(progress, 100);
            // only the remaining share of the total time is left to run
            animator.setDuration(duration - duration * progress / 100);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setRepeatCount(0);
            animator.addUpdateListener(new ProgressUpdateListener(this));
            animator.start();
        } else {
            // At progress 100 no animation runs; calling updateProgress directly refreshes the
            // views and starts polling unless finished.
            updateProgress(progress);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.upgrade_device_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            progress = savedInstanceState.getInt("progress");
            finished = savedInstanceState.getBoolean("finished");
        }

        // Read on every creation and not saved, so the dialog must be made with newInstance or
        // getArguments returns null.
        duration = getArguments().getLong("time");
    }

    /**
     * Stops both the pending poll or retry and the animator so neither calls back into a destroyed
     * dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }

        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("progress", progress);
        outState.putBoolean("finished", finished);
    }
}
