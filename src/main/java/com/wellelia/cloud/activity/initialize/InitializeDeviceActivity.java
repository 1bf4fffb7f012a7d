/*
 * Tracks device initialization after a disk mode has been set, then logs in to the device. Once a
 * second, it asks the device for initialization progress and shows it as a percentage. If the
 * device reports mode -1, it sends the disk mode again and polls once more. When progress reaches
 * 1.0 it schedules a login, and a successful login hands control to PcsLoginNavigator.
 * `retryCount` is shared by the polling failure paths and limits automatic retries before a retry
 * dialog appears. The `finished` and `loggedIn` flags survive recreation through the saved state.
 * onStart resumes whichever stage is pending, and onStop cancels any request or delay still
 * pending.
 */
package com.wellelia.cloud.activity.initialize;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.InitProgressBean;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.GetInitProgress;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.account2.SetHardDisk;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.Flowable;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

public class InitializeDeviceActivity extends BaseActivity {

    /**
     * Counts automatic polling retries in a row. It is reset by a valid progress response and by
     * the retry dialog's confirm button.
     */
    private int retryCount = 0;
    /**
     * True once progress reached 1.0. onStart then skips polling and goes straight to login.
     */
    private boolean finished = false;
    /**
     * True after a login response was handed to PcsLoginNavigator. Once both flags are set,
     * onStart schedules nothing.
     */
    private boolean loggedIn = false;
    private TextView progressText;
    private TextView messageText;
    /**
     * Holds either the progress request or the disk-mode request, since both assign here. onStop
     * therefore cancels whichever of the two is in flight.
     */
    private Disposable progressRequest;
    private Disposable loginRequest;
    /**
     * Handles for the one-second waits before the next poll and before login. They are kept so
     * onStop can cancel them.
     */
    private Disposable progressDelay;
    private Disposable loginDelay;
    /**
     * Disk mode to send again through SetHardDisk. It comes from ChooseDiskModeActivity's "mode"
     * extra, or from the saved state on recreation.
     */
    private int mode = -1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // After recreation the saved state supplies the flags and mode. Otherwise the launch
        // extras supply the mode, and both flags stay false.
        if (bundle != null) {
            finished = bundle.getBoolean("is_finished");
            loggedIn = bundle.getBoolean("is_login");
        } else
            bundle = getIntent().getExtras();
        mode = bundle.getInt("mode");
        setContentView(R.layout.activity_initialize_device);
        initViews();
    }

    private void initViews() {
        progressText = (TextView) findView(R.id.progress_tv);
        messageText = (TextView) findView(R.id.message_tv);
        // Starts at 0% until the first progress response arrives.
        progressText.setText(String.format(Locale.getDefault(), "%d%%", 0));
    }

    /**
     * Offers a manual retry of polling. Type 2015 links the dialog to its handlers in onBind,
     * where confirm resumes polling and cancel goes back.
     */
    private void showRetryProgressDialog(String message) {
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage("初始化发生异常，是否重试？\n" + message)
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2015)
                .show(getSupportFragmentManager(), "dialog_retry_init_progress");
    }

    /**
     * Runs one progress query and decides the next step from its result: poll again, resend the
     * mode, schedule login, or show the retry dialog.
     */
    private void startProgressPolling() {
        progressRequest = RetrofitClient.getLocalSecure()
                .request(this, new GetInitProgress(), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        InitProgressBean data = (InitProgressBean) response.getData();
                        // A mode of -1 makes the disk mode request be sent again
                        if ("-1".equals(data.mode)) {
                            // Example: starting from 0, four mode -1 responses in a row each
                            // resend the mode and raise the count to 4; a fifth shows the retry
                            // dialog instead.
                            if (retryCount <= 3) {
                                retryCount++;
                                applyDiskMode();
                            } else {
                                showRetryProgressDialog("获取进度异常：mode = -1");
                            }
                        } else {
                            retryCount = 0;
                            // Only exactly 1.0 counts as complete. Any other value is shown and
                            // polled again.
                            if (data.progress == 1.0) {
                                finished = true;
                                progressText.setText(String.format(Locale.getDefault(), "%d%%", 100));
                                scheduleLogin();
                            } else {
                                // Example: progress 0.456 becomes 45.6, truncated to 45, shown as
                                // "45%".
                                progressText.setText(String.format(Locale.getDefault(), "%d%%", (int) (data.progress * 100.0)));
                                scheduleProgressPoll();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        super.onFailure(throwable);
                        // Transport failures and error responses use the same counter as the mode
                        // -1 path, so failures of different kinds add up to the limit of four.
                        if (retryCount <= 3) {
                            retryCount++;
                            scheduleProgressPoll();
                        } else {
                            showRetryProgressDialog("获取进度异常：" + throwable.getMessage());
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        super.onError(code, message);
                        if (retryCount <= 3) {
                            retryCount++;
                            scheduleProgressPoll();
                        } else {
                            showRetryProgressDialog("获取进度异常：" + message);
                        }
                    }
                });
    }

    /**
     * Sends the stored mode again after the device reported mode -1. Success resumes polling after
     * the usual delay. Failure shows the retry dialog at once, without using retryCount.
     */
    private void applyDiskMode() {
        progressRequest = RetrofitClient.getLocalSecure()
                .request(InitializeDeviceActivity.this, new SetHardDisk(mode), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        scheduleProgressPoll();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        super.onFailure(throwable);
                        showRetryProgressDialog("设置硬盘模式异常：" + throwable.getMessage());
                    }

                    @Override
                    public void onError(int code, String message) {
                        super.onError(code, message);
                        showRetryProgressDialog("设置硬盘模式异常：[" + code + "]" + message);
                    }
                });
    }

    /**
     * Logs in to the device through the local secure client once initialization has finished. If a
     * DDNS record is stored for the device's hardware id, it is handed to ArsPipeClient first.
     */
    private void loginToCloud() {
        messageText.setText(R.string.initialize_success_and_login);
        DeviceBean.Device device = BackupPreferences.getInstance().getDevice();
        DDNSBean bean = DdnsStore.getDdns(device.hardware_id);
        if (bean != null) {
            ArsPipeClient.getInstance().setDdns(bean.getPcsId(), bean.getPcs_ddns_domain(), bean.getPcs_ddns_port());
        }
        // The network type goes into the MobileLogin request together with the stored device.
        boolean isWifi = NetworkUtils.isWifi(asFragmentActivity());

        loginRequest = RetrofitClient.getLocalSecure()
                .request(InitializeDeviceActivity.this, new MobileLogin(device, isWifi), new BaseCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        ArsCloudSessionBean session = (ArsCloudSessionBean) response.getData();
                        // Navigation is delegated. In the LVM abnormal callback, retry calls
                        // loginToCloud directly with no delay, and close falls back to the login
                        // error dialog.
                        PcsLoginNavigator.navigateAfterLogin(
                                InitializeDeviceActivity.this,
                                session,
                                BackupPreferences.getInstance().getDevice(),
                                null,
                                null,
                                null,
                                new LvmAbnormalDialog.LvmAbnormalCallback() {
                                    @Override
                                    public void onRetry() {
                                        loginToCloud();
                                    }

                                    @Override
                                    public void onClose() {
                                        showLoginErrorDialog();
                                    }
                                });
                        // Set right after the navigation call, so a recreated screen does not log
                        // in again.
                        loggedIn = true;
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        super.onFailure(throwable);
                        showLoginErrorDialog();
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Code 15031 gets its own toast in place of the default error handling.
                        // Both branches then offer the login retry dialog.
                        if (code == 15031) {
                            UiUtil.showShortToast(getString(R.string.device_resetting));
                        } else {
                            super.onError(code, message);
                        }
                        showLoginErrorDialog();
                    }
                });
    }

    /**
     * Waits one second, then starts a progress query on the main thread. Flowable.empty() emits
     * only completion, and delay holds that completion back, so doOnComplete runs once.
     */
    private void scheduleProgressPoll() {
        progressDelay = Flowable.empty()
                .delay(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        startProgressPolling();
                    }
                })
                .subscribe();
    }

    /**
     * Same one-second delay, followed by a login attempt on the main thread.
     */
    private void scheduleLogin() {
        loginDelay = Flowable.empty()
                .delay(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        loginToCloud();
                    }
                })
                .subscribe();
    }

    /**
     * Type 2016 links this dialog to onBind, where confirm schedules a new login and cancel goes
     * back.
     */
    private void showLoginErrorDialog() {
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage(R.string.message_login_error_and_retry)
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2016)
                .show(getSupportFragmentManager(), "dialog_retry_init_login");
    }

    /**
     * Back never returns to the disk screens. It always goes through
     * PcsLoginNavigator.launchPcsList.
     */
    @Override
    public void onBackPressed() {
        PcsLoginNavigator.launchPcsList(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mode is saved with the flags because onCreate reads it from this bundle on recreation,
        // not from the intent.
        outState.putBoolean("is_finished", finished);
        outState.putBoolean("is_login", loggedIn);
        outState.putInt("mode", mode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes the stage still pending after onStop cancelled the previous one. Polling comes
        // before login because login is only scheduled once progress is finished.
        if (!finished) {
            scheduleProgressPoll();
        } else if (!loggedIn) {
            scheduleLogin();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // All four handles are passed on, whether or not they were ever assigned.
        RxBus.getInstance().dispose(progressRequest);
        RxBus.getInstance().dispose(loginRequest);
        RxBus.getInstance().dispose(progressDelay);
        RxBus.getInstance().dispose(loginDelay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class RetryDialogCancelClickListener extends OnDialogFragmentButtonClickListener {
        InitializeDeviceActivity activity;

        @Override
        public boolean onButtonClick(View v) {
            activity.onBackPressed();
            return true;
        }
    }

    private class RetryProgressConfirmClickListener extends OnDialogFragmentButtonClickListener {
        InitializeDeviceActivity activity;

        @Override
        public boolean onButtonClick(View v) {
            activity.retryCount = 0;
            activity.scheduleProgressPoll();
            return true;
        }
    }

    private class RetryLoginConfirmClickListener extends OnDialogFragmentButtonClickListener {
        InitializeDeviceActivity activity;

        @Override
        public boolean onButtonClick(View v) {
            activity.scheduleLogin();
            return true;
        }
    }

    /**
     * Handles the buttons of the two retry dialogs, matched by the type given to setListener.
     */
    @Override
    public void onBind(final AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            case 2015:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Resetting the counter gives a manual retry the full allowance of four
                        // automatic retries again.
                        retryCount = 0;
                        scheduleProgressPoll();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            case 2016:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Login retries are not counted, so the user can retry as often as the
                        // dialog is confirmed.
                        scheduleLogin();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }
}
