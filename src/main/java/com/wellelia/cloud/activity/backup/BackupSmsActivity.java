/*
 * Shows how many SMS messages are on the device and in the cloud, backs them up in batches, and
 * restores them from the cloud. After READ_SMS is granted, a CursorLoader fills smsList for the
 * local count, and fetchCloudCount asks the server for the cloud count. Backup fetches the last
 * backup time, hands it to CallLogUtils.querySms and uploads the result batch by batch on an io
 * thread. Restore first makes this app the default SMS app, then asks for confirmation, downloads
 * the list, inserts only messages not already present, and finally offers to hand the default role
 * back. Each running stream is held in a Disposable field and disposed in onDestroy.
 */
package com.wellelia.cloud.activity.backup;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.SmsBean;
import com.wellelia.cloud.domain.SmsListBean;
import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.domain.backup.BackupTimeBean;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.BackupCountRequest;
import com.wellelia.cloud.retrofit.backup.BackupTimeRequest;
import com.wellelia.cloud.retrofit.backup.SmsBackupRequest;
import com.wellelia.cloud.retrofit.backup.SmsListRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.error.ErrorHandler;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.CallLogUtils;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.IOSSwitchView;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import android.support.v4.content.Loader;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Subscription;

public class BackupSmsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final Uri smsUri = Uri.parse("content://sms");

    private TextView localCountTv;
    private TextView cloudCountTv;
    private IOSSwitchView autoSwitch;

    private TextView historyBtn;
    private TextView restoreBtn;
    private TextView restoreSmsExplainTv;

    /**
     * Package to hand the default SMS role back to after a restore. It is set only on API 19 and
     * above and is otherwise null; restoreDefaultSmsApp checks the same version before reading it.
     */
    private String defaultSmsPackage;
    /**
     * loadingDialog covers backup and restore. cloudLoadingDialog is separate so the cloud count
     * fetch can show and dismiss its own dialog without closing the other.
     */
    private ArsLoadingDialog loadingDialog;
    private ArsLoadingDialog cloudLoadingDialog;

    private Disposable defaultSmsPoll;
    private Disposable cloudCountDisposable;
    private Disposable backupListDisposable;
    private Disposable restoreDisposable;
    private Disposable backupDisposable;

    /**
     * Local messages read by the loader; only the list's size is shown, as the local count.
     */
    private List<SmsBean> smsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_sms);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.backup_sms);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // If this app already holds the default role, there is no other package to return to,
            // so the stock messaging package is remembered instead. Otherwise the current default
            // is saved before a restore changes it.
            defaultSmsPackage = getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)) ? "com.android.mms" : Telephony.Sms.getDefaultSmsPackage(this);
        }
        initViews();
    }

    /**
     * Inserts downloaded messages on an io thread. The first map drops each message already on the
     * device and builds insert operations for the rest; the second map applies them all in one
     * batch. Loading stays visible from fetchBackupList until completion or error here. Both paths
     * hide it, post RetryPolicy(3, false) to pair with the (3, true) posted first, and call
     * restoreDefaultSmsApp.
     */
    private void restoreSms(List<SmsListBean.ListBean> smsList) {
        RxBus.getInstance().post(new RetryPolicy(3, true));
        restoreDisposable = Flowable.just(smsList)
                .subscribeOn(Schedulers.io())
                .map(new Function<List<SmsListBean.ListBean>, List<ContentProviderOperation>>() {
                    @Override
                    public List<ContentProviderOperation> apply(List<SmsListBean.ListBean> list) throws Exception {
                        // querySms(0L) is called once per restore, and each downloaded message is
                        // checked against its result with contains, which relies on SmsBean's
                        // equals.
                        List<SmsBean> localSms = CallLogUtils.querySms(0L);
                        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                        for (SmsListBean.ListBean info : list) {
                            // Built with the same argument order as onLoadFinished (date, address,
                            // body, type), with the date as text, so contains can match the cloud
                            // copy of a message already on the device.
                            SmsBean target = new SmsBean(String.valueOf(info.getTime()), info.getAddress(), info.getSms(), info.getType());
                            if (localSms.contains(target)) {
                                //contains this sms
                                continue;
                            } else {
                                ContentProviderOperation operation = ContentProviderOperation.newInsert(smsUri)
                                        .withValue(Telephony.Sms.ADDRESS, info.getAddress())
                                        .withValue(Telephony.Sms.DATE, info.getTime())
                                        .withValue(Telephony.Sms.TYPE, info.getType())
                                        .withValue(Telephony.Sms.BODY, info.getSms())
                                        .withYieldAllowed(true)
                                        .build();
                                operations.add(operation);
                            }
                        }
                        return operations;
                    }
                })
                .map(new Function<List<ContentProviderOperation>, ContentProviderResult[]>() {
                    @Override
                    public ContentProviderResult[] apply(List<ContentProviderOperation> list) throws Exception {
                        // The cast holds because the previous step always builds an ArrayList. An
                        // empty list, when every message already exists, still goes through
                        // applyBatch.
                        return getContentResolver().applyBatch(smsUri.getAuthority(), (ArrayList<ContentProviderOperation>) list);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ContentProviderResult[]>() {
                    @Override
                    public void accept(ContentProviderResult[] result) throws Exception {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        RxBus.getInstance().post(new RetryPolicy(3, false));
                        restoreDefaultSmsApp();
                        UiUtil.showShortToast("恢复出错,请重试");
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        hideLoading();
                        RxBus.getInstance().post(new RetryPolicy(3, false));
                        // Offers to switch the default SMS app back after the restore. The error
                        // path does the same.
                        restoreDefaultSmsApp();
                        UiUtil.showShortToast("恢复完成");
                    }
                });
    }

    private void initViews() {
        localCountTv = (TextView) findView(R.id.local_count_tv);
        cloudCountTv = (TextView) findView(R.id.cloud_count_tv);
        autoSwitch = (IOSSwitchView) findView(R.id.auto_switch);
        historyBtn = (TextView) findView(R.id.history_btn);
        restoreBtn = (TextView) findView(R.id.restore_btn);
        restoreSmsExplainTv = (TextView) findView(R.id.restore_sms_explain_tv);

        // The explanation is shown only on versions where restore needs the default SMS role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            restoreSmsExplainTv.setVisibility(View.VISIBLE);
            restoreSmsExplainTv.setText("说明:\n1、为了得到必要权限，恢复短信需要先暂时设置示例APP为默认短信应用；\n2、为了保证短信功能正常，恢复完成后请您恢复短信应用为系统默认");
        } else {
            restoreSmsExplainTv.setVisibility(View.GONE);
        }
        ViewUtil.setSelectableBackground(historyBtn, restoreBtn);

        localCountTv.setText(getString(R.string.backup_local_count, "0"));
        cloudCountTv.setText(getString(R.string.backup_cloud_count, "0"));
        autoSwitch.set(BackupPreferences.getInstance().isAutoBackupSms());
        autoSwitch.setOnCheckedChangeListener(new IOSSwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IOSSwitchView view, boolean isChecked) {
                BackupPreferences.getInstance().setAutoBackupSms(isChecked);
                // Turning the switch on also enables auto backup in general and starts a backup
                // now; turning it off only clears the SMS flag.
                if (isChecked) {
                    BackupPreferences.getInstance().setAutoBackup(true);
                    backupSms();
                }
            }
        });
        historyBtn.setOnClickListener(this);
        restoreBtn.setOnClickListener(this);

        Logger2.info("Backup Sms --- request sms permission");
        // Request code 4 must match the @PermissionGrant(4) and @PermissionDenied(4) handlers and
        // the permission proxy's switch. The local loader and the cloud count start only from the
        // grant handler.
        MPermissions.requestPermissions(this, 4, Manifest.permission.READ_SMS);
    }

    private void showRestoreWarning() {
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage(R.string.message_sms_recover_warning)
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2013)
                .show(getSupportFragmentManager(), "dialog_restore_sms_warning");
    }

    private void showLoading() {
        // One dialog instance is reused for both backup and restore.
        if (loadingDialog == null) {
            loadingDialog = new ArsLoadingDialog();
        }
        loadingDialog.setCancelable(true);
        loadingDialog.showLoading(getSupportFragmentManager());
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void fetchCloudCount() {
        // Lets only the first onStart call show the dialog, so repeated calls within this request
        // do not show it twice.
        final AtomicBoolean shown = new AtomicBoolean(false);
        BackupCountRequest countRequest = new BackupCountRequest(BackupCountRequest.smsType);
        cloudCountDisposable = RetrofitClient.getLocalSecure().execute(this, countRequest, new BaseCallback() {
            @Override
            public void onComplete() {
                if (cloudLoadingDialog != null) {
                    cloudLoadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse data) {
                BackupCountBean countBean = (BackupCountBean) data.getData();
                // Shows cnt from the response; the dialog is dismissed in onComplete.
                cloudCountTv.setText(getString(R.string.backup_cloud_count, String.valueOf(countBean.cnt)));
            }

            @Override
            public void onStart() {
                if (cloudLoadingDialog == null) {
                    cloudLoadingDialog = new ArsLoadingDialog();
                }
                cloudLoadingDialog.setCancelable(true);
                if (!shown.getAndSet(true)) {
                    cloudLoadingDialog.showLoading(getSupportFragmentManager());
                }
            }
        });
    }

    private void fetchBackupList() {
        final AtomicBoolean shown = new AtomicBoolean(false);
        backupListDisposable = RetrofitClient.getLocalSecure().execute(this, new SmsListRequest("", "allMode", "0"),
                new BaseCallback() {
                    @Override
                    public void onError(int code, String message) {
                        super.onError(code, message);
                        hideLoading();
                        restoreDefaultSmsApp();
                    }

                    @Override
                    public void onSuccess(BaseResponse response) {
                        SmsListBean smsListBean = (SmsListBean) response.getData();
                        // A null body, or a null or empty list, counts as no backup.
                        List<SmsListBean.ListBean> list = smsListBean == null ? null : smsListBean.getList();
                        if (list == null || list.isEmpty()) {
                            hideLoading();
                            restoreDefaultSmsApp();
                            showToastResource(R.string.not_backup_before);
                            return;
                        }
                        // Loading stays shown; restoreSms hides it when the insert ends.
                        restoreSms(list);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        super.onFailure(throwable);
                        hideLoading();
                        restoreDefaultSmsApp();
                    }

                    @Override
                    public void onStart() {
                        if (!shown.getAndSet(true)) {
                            showLoading();
                        }
                    }
                });
    }

    /**
     * Asks the server for the SMS backup time, passes it to querySms and uploads the messages in
     * batches. It then hides loading, refreshes the cloud count and toasts the result. Each batch
     * blocks the io thread on a semaphore until its upload ends, so batches go out one at a time
     * and the first failed batch stops the rest.
     */
    private void backupSms() {
        final AtomicBoolean shown = new AtomicBoolean(false);
        backupDisposable = RetrofitClient.getLocalSecure().request(new BackupTimeRequest(BackupTimeRequest.smsType))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(Subscription subscription) throws Exception {
                        // retry below resubscribes through this callback, so the flag keeps later
                        // attempts from showing the dialog again.
                        if (!shown.getAndSet(true)) {
                            showLoading();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(new Function<BaseResponse, BackupTimeBean>() {
                    @Override
                    public BackupTimeBean apply(BaseResponse data) throws Exception {
                        return (BackupTimeBean) data.getData();
                    }
                })
                .retry(50L, new Predicate<Throwable>() {
                    @Override
                    public boolean test(Throwable throwable) throws Exception {
                        ErrorHandler.handle(throwable, "backup_time");
                        if (throwable instanceof ApiException && ((ApiException) throwable).shouldReport()) {
                            return true;
                        }
                        return false;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Function<BackupTimeBean, Long>() {
                    @Override
                    public Long apply(BackupTimeBean backupTimeBean) throws Exception {
                        Logger2.log("BackupTimeBean map----" + Thread.currentThread().getName());
                        // A missing time becomes 0.
                        return backupTimeBean == null ? 0L : backupTimeBean.time;
                    }
                })
                .flatMap(new Function<Long, Flowable<List<SmsBean>>>() {
                    @Override
                    public Flowable<List<SmsBean>> apply(Long aLong) throws Exception {
                        return Flowable.just(CallLogUtils.querySms(aLong));
                    }
                })
                .map(new Function<List<SmsBean>, Boolean>() {
                    @Override
                    public Boolean apply(List<SmsBean> smsBeen) throws Exception {
                        List<SmsBean> uploadList = new ArrayList<>();
                        // Starts with no permits. Each batch's subscriber releases one and acquire
                        // waits for it, so the loop does not build the next batch until the
                        // previous upload ends.
                        Semaphore semaphore = new Semaphore(0);
                        final AtomicBoolean failed = new AtomicBoolean(false);
                        AtomicBoolean success = new AtomicBoolean(true);
                        for (int index = 0; index < smsBeen.size(); ++index) {
                            // Set by a failed batch; the loop stops before adding more messages
                            // and returns false.
                            if (failed.get()) {
                                return success.get();
                            }
                            uploadList.add(smsBeen.get(index));

                            // upload in batches of 200, plus the remainder at the end
                            boolean nextBatch = (index != 0 && index % 200 == 0) || index == smsBeen.size() - 1;
                            if (nextBatch) {
                                Flowable.just(uploadList)
                                        .flatMap(new Function<List<SmsBean>, Flowable<BaseResponse>>() {
                                            @Override
                                            public Flowable<BaseResponse> apply(List<SmsBean> list) throws Exception {
                                                Logger2.debug("备份短信-----数目：" + list.size());
                                                Logger2.debug("备份短信-----json参数长度：" + JsonUtils.toJson(list).length());
                                                // The list is serialised twice: once for the length
                                                // log and once for the request.
                                                return RetrofitClient.getLocalSecure().request(new SmsBackupRequest(JsonUtils.toJson(list)));
                                            }
                                        })
                                        .map(new Function<BaseResponse, BaseResponse>() {
                                            @Override
                                            public BaseResponse apply(BaseResponse response) throws Exception {
                                                // A non-zero code becomes an ApiException, so it
                                                // goes through the retry predicate like a transport
                                                // error.
                                                if (response.getCode() != 0) {
                                                    throw new ApiException(response.getDescription());
                                                }
                                                return response;
                                            }
                                        })
                                        .retry(new BiPredicate<Integer, Throwable>() {
                                            @Override
                                            public boolean test(Integer integer, Throwable throwable) throws Exception {
                                                ErrorHandler.handle(throwable, "sms_backup");
                                                // The count is 1 on the first failure, so at most 49
                                                // retries are made, and only for ApiExceptions whose
                                                // shouldReport() is true.
                                                return throwable instanceof ApiException && ((ApiException) throwable).shouldReport() && integer < 50L;
                                            }
                                        })
                                        .subscribe(new Consumer<BaseResponse>() {
                                            @Override
                                            public void accept(BaseResponse data) throws Exception {
                                                semaphore.release();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) throws Exception {
                                                // Releases even on failure, so the outer loop does
                                                // not stay blocked on acquire.
                                                success.set(false);
                                                failed.set(true);
                                                semaphore.release();
                                            }
                                        });
                                semaphore.acquire();
                                // Cleared only after acquire returns, by which point the request
                                // for this same list object has already been built from it.
                                uploadList.clear();
                            }
                        }
                        return success.get();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Exception {
                        hideLoading();
                        // The cloud count is refreshed on success and on failure, because batches
                        // sent before a failure were already accepted.
                        fetchCloudCount();

                        UiUtil.showShortToast(result ? "备份完成" : "备份失败");
                        Logger2.log("备份短信结束----" + Thread.currentThread().getName());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        fetchCloudCount();
                        UiUtil.showShortToast("备份失败");
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads only the four columns SmsBean needs; onLoadFinished looks each one up by name.
        String[] projection = {Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.BODY};
        return new CursorLoader(this, smsUri, projection, null, null, null);
    }

    @PermissionGrant(4)
    public void onSmsPermissionGranted() {
        // Checks the permission again before loading. If it is still missing, the tip dialog is
        // shown and nothing loads.
        if (!PermissionHelper.hasPermission(Manifest.permission.READ_SMS, this)) {
            showPermissionTipDialog("信息");
            return;
        }
        // Loader id 0 uses this activity as its callbacks, so the cursor arrives in
        // onLoadFinished.
        getSupportLoaderManager().initLoader(0, null, this);
        // The cloud request is skipped when the activity is already finishing.
        if (!isFinishing()) {
            fetchCloudCount();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves smsList unchanged, and the label still shows its current size.
        if (data != null) {
            int addressI = data.getColumnIndex(Telephony.Sms.ADDRESS);
            int dateI = data.getColumnIndex(Telephony.Sms.DATE);
            int typeI = data.getColumnIndex(Telephony.Sms.TYPE);
            int bodyI = data.getColumnIndex(Telephony.Sms.BODY);
            smsList.clear();
            // A cursor delivered again (the screen turned) is read again from its first row.
            data.moveToPosition(-1);
            while (data.moveToNext()) {
                SmsBean smsBean = new SmsBean(data.getString(dateI), data.getString(addressI), data.getString(bodyI), data.getString(typeI));
                smsList.add(smsBean);
            }
        }
        localCountTv.setText(getString(R.string.backup_local_count, String.valueOf(smsList.size())));
    }

    @Override
    public void onBind(AlarmViewHelper alarmViewHelper, final BaseAlarmDialog dialog) {
        super.onBind(alarmViewHelper, dialog);
        // The dialog type is the code given to setListener; 2013 comes from showRestoreWarning.
        // For type 2026, confirm opens the app's permission settings.
        int type = dialog.getType();
        switch (type) {
            case 2026:
                alarmViewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openPermissionSettings(asFragmentActivity());
                        dialog.dismissAllowingStateLoss();
                    }
                });
                alarmViewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            case 2013:
                alarmViewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                alarmViewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm starts the download that leads to restoreSms.
                        fetchBackupList();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    @PermissionDenied(4)
    public void onSmsPermissionDenied() {
        showPermissionTipDialog("信息");
    }

    @TargetApi(19)
    public void requestDefaultSmsApp() {
        if (defaultSmsPoll != null && !defaultSmsPoll.isDisposed()) {
            defaultSmsPoll.dispose();
        }

        // The first check comes after 1 s and then every 500 ms, off the main thread.
        defaultSmsPoll = Flowable.interval(1000L, 500L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(BackupSmsActivity.this);
                        return asFragmentActivity().getPackageName().equals(defaultPackage);
                    }
                })
                .first(0L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        showRestoreWarning();
                    }
                });

        Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, asFragmentActivity().getPackageName());
        startActivity(smsIntent);
    }

    @TargetApi(19)
    public void restoreDefaultSmsApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
            if (asFragmentActivity().getPackageName().equals(defaultPackage)) {
                Intent smsIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                smsIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsPackage);
                startActivity(smsIntent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_btn:
                Intent intent = new Intent(this, DeviceSmsActivity.class);
                // DeviceSmsActivity is given this device's name.
                intent.putExtra("deviceName", DeviceInfo.getDeviceName());
                startActivity(intent);
                break;
            case R.id.restore_btn:
                // On API 19 and above, restore needs the default SMS role. Without it, the warning
                // is shown later by requestDefaultSmsApp's poll instead of here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
                    if (!asFragmentActivity().getPackageName().equals(defaultPackage)) {
                        requestDefaultSmsApp();
                        return;
                    }
                }
                showRestoreWarning();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing each held stream stops its callbacks from touching the views or dialogs of a
        // destroyed activity. This also cancels an unfinished backup or restore.
        if (defaultSmsPoll != null && !defaultSmsPoll.isDisposed()) {
            defaultSmsPoll.dispose();
        }
        if (cloudCountDisposable != null && !cloudCountDisposable.isDisposed()) {
            cloudCountDisposable.dispose();
        }
        if (backupListDisposable != null && !backupListDisposable.isDisposed()) {
            backupListDisposable.dispose();
        }
        if (restoreDisposable != null && !restoreDisposable.isDisposed()) {
            restoreDisposable.dispose();
        }
        if (backupDisposable != null && !backupDisposable.isDisposed()) {
            backupDisposable.dispose();
        }
    }

}
