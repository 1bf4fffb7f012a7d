/*
 * Shows how many contacts are on the phone and in the cloud backup, uploads local contacts in
 * batches, and restores cloud contacts that the phone lacks. A read-contacts grant starts a
 * CursorLoader that counts local rows, plus a count request for the cloud side. A backup starts
 * when the auto switch is turned on. It asks the server for the last backup time, reads contacts
 * through queryContactsSince with that time, uploads them batch by batch on an io thread, and then
 * refreshes the cloud count. A restore starts from the restore button's phone list:
 * onPhoneSelected stores phoneName and asks for write permission, a warning dialog of type 2012
 * follows, and its confirm button fetches that phone's list and inserts the missing entries.
 * Pending requests are kept in Disposable fields and disposed in onDestroy.
 */
package com.wellelia.cloud.activity.backup;

import android.Manifest;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.backup.GetMobileContactListDialog;
import com.wellelia.cloud.domain.ContactBean;
import com.wellelia.cloud.domain.ContactListBean;
import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.domain.backup.BackupTimeBean;
import com.wellelia.cloud.domain.backup.GetMobileContact;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.listener.ContactPickListener;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.error.ErrorHandler;
import com.wellelia.cloud.retrofit.backup.BackupCountRequest;
import com.wellelia.cloud.retrofit.backup.BackupTimeRequest;
import com.wellelia.cloud.retrofit.backup.ContacterDeleteRequest;
import com.wellelia.cloud.retrofit.backup.ContacterListRequest;
import com.wellelia.cloud.retrofit.backup.ContacterUploadRequest;
import com.wellelia.cloud.retrofit.backup.PhoneListRequest;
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

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as loader callbacks for the local count, click listener for both buttons, and
 * ContactPickListener for the phone chosen before a restore.
 */
public class BackupContactActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener, ContactPickListener {
    private IOSSwitchView autoSwitch;
    private TextView localCountView, cloudCountView;
    private TextView historyButton, restoreButton;
    /**
     * Shared by backup and restore, created lazily by showLoading and then reused.
     */
    private ArsLoadingDialog loadingDialog;
    /**
     * Kept so onDestroy can dispose them; each field holds only the latest request, so a second
     * backup replaces the earlier backupDisposable.
     */
    private Disposable countDisposable;
    private Disposable cloudCountDisposable;
    private Disposable backupDisposable;
    private Disposable timeDisposable;
    private List<String> names = new ArrayList<>();
    /**
     * Used only by loadCloudCountWithDialog, kept apart from loadingDialog.
     */
    private ArsLoadingDialog cloudLoadingDialog;
    /**
     * Set by onPhoneSelected and sent with the restore request; it stays null until a phone is
     * picked.
     */
    private String phoneName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_contact);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.backup_contact);

        initViews();
    }

    private void initViews() {
        autoSwitch = (IOSSwitchView) findView(R.id.auto_switch);
        localCountView = (TextView) findView(R.id.local_count_tv);
        cloudCountView = (TextView) findView(R.id.cloud_count_tv);

        historyButton = (TextView) findView(R.id.history_btn);
        restoreButton = (TextView) findView(R.id.restore_btn);
        historyButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        ViewUtil.setSelectableBackground(historyButton, restoreButton);

        // The state is set before the listener is attached, so applying the stored value cannot
        // start a backup.
        autoSwitch.set(BackupPreferences.getInstance().isAutoBackupContact());
        autoSwitch.setOnCheckedChangeListener(new IOSSwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IOSSwitchView view, boolean on) {
                // Turning the switch off only stores the preference; turning it on also sets the
                // general auto-backup flag.
                BackupPreferences.getInstance().setAutoBackupContact(on);
                if (on) {
                    BackupPreferences.getInstance().setAutoBackup(true);
                    // 马上备份一次
                    startBackup();
                }
            }
        });

        // These zero placeholders stay until the loader and the count request fill in real values.
        localCountView.setText(getString(R.string.backup_local_count, "0"));
        cloudCountView.setText(getString(R.string.backup_cloud_people_count, "0"));

        Logger2.info("Backup Contact --- request contact permission");
        // Request code 5 must match @PermissionGrant(5), @PermissionDenied(5) and case 5 in the
        // permission proxy. A grant leads to onReadContactsGranted, which loads both counts.
        MPermissions.requestPermissions(this, 5, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Fetches the chosen phone's cloud contact list and inserts only the entries the phone does
     * not already have. It is called only from the confirm button of the 2012 warning dialog,
     * which appears after WRITE_CONTACTS is granted.
     */
    private void restoreContacts() {
        showLoading();
        RetrofitClient.getLocalSecure().enqueue(this, new ContacterListRequest(0, "allMode", phoneName), new BaseCallback() {
            @Override
            public void onFailure(int errorCode, String message) {
                super.onFailure(errorCode, message);
                hideLoading();
            }

            @Override
            public void onSuccess(BaseResponse response) {

                List<ContactBean> dataList = null;
                ContactListBean lastResponse = (ContactListBean) response.getData();
                if (lastResponse != null) {
                    dataList = lastResponse.list;
                }

                // If the response data or its list is null, nothing is restored.
                if (dataList != null) {

                    // A flag of true is posted before the insert work; the matching false is
                    // posted from both the error handler and the completion handler.
                    RxBus.getInstance().post(new RetryPolicy(2, true));
                    Flowable.just(dataList)
                            .subscribeOn(Schedulers.io())
                            .map(new Function<List<ContactBean>, List<ContactBean>>() {
                                @Override
                                public List<ContactBean> apply(List<ContactBean> contactBeans) throws Exception {
                                    // Reads the full local list, using 0 as the start. contains
                                    // relies on ContactBean.equals to decide what counts as a
                                    // duplicate; for example, cloud A, B, C with local B gives
                                    // restoreList A, C.
                                    List<ContactBean> localList = CallLogUtils.queryContactsSince(0L);
                                    List<ContactBean> restoreList = new ArrayList<>();
                                    for (ContactBean bean : contactBeans) {
                                        if (!localList.contains(bean)) {
                                            restoreList.add(bean);
                                        }
                                    }
                                    return restoreList;
                                }
                            })
                            .map(new Function<List<ContactBean>, String>() {
                                @Override
                                public String apply(List<ContactBean> restoreList) throws Exception {
                                    // An empty difference skips the insert but still completes
                                    // normally.
                                    if (!restoreList.isEmpty()) {
                                        CallLogUtils.insertContacts(restoreList);
                                    }
                                    // The string is only a placeholder; downstream cares only
                                    // about completion or error.
                                    return "";
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .as(BackupContactActivity.this.bindLifecycle())
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String result) throws Exception {
                                    // just emits one item and then completes, so this runs once
                                    // and the completion action below also runs.
                                    hideLoading();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    RxBus.getInstance().post(new RetryPolicy(2, false));
                                    UiUtil.showShortToast("恢复出错，请重试");
                                    hideLoading();
                                }
                            }, new Action() {
                                @Override
                                public void run() throws Exception {
                                    RxBus.getInstance().post(new RetryPolicy(2, false));
                                    UiUtil.showShortToast("恢复完成");
                                    hideLoading();
                                }
                            });
                }
            }

            @Override
            public void onError(Throwable error) {
                super.onError(error);
                hideLoading();
            }
        });
    }

    /**
     * Shows the cloud's phone list in a picker dialog, or nothing if the data is null.
     * onPhoneSelected, the ContactPickListener callback, takes the chosen name.
     */
    private void showPhoneList() {
        RetrofitClient.getLocalSecure().enqueue(this, new PhoneListRequest(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                GetMobileContact bean = (GetMobileContact) response.getData();
                if (bean != null) {
                    List<GetMobileContact.PhoneListBean> list = bean.getPhone_list();

                    GetMobileContactListDialog.newInstance((ArrayList<GetMobileContact.PhoneListBean>) list)
                            .show(getSupportFragmentManager(), "getPhone_list");
                }
            }
        });
    }

    /**
     * On API 18 (JELLY_BEAN_MR2) and above it backs up at once. Below that it first sends
     * ContacterDeleteRequest and backs up only on success, so a failed delete means no backup.
     */
    private void startBackup() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            backupContacts();
        } else {
            timeDisposable = RetrofitClient.getLocalSecure().enqueue(this, new ContacterDeleteRequest(), new BaseCallback() {
                @Override
                public void onSuccess(BaseResponse response) {
                    backupContacts();
                }
            });
        }
    }

    private void backupContacts() {
        // retry resubscribes everything above it, which runs doOnSubscribe again; this flag keeps
        // the loading dialog from being shown on every retry.
        final AtomicBoolean started = new AtomicBoolean(false);

        backupDisposable = RetrofitClient.getLocalSecure()
                .toFlowable(new BackupTimeRequest(BackupTimeRequest.contacterType))
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(Subscription subscription) throws Exception {
                        if (!started.getAndSet(true)) {
                            showLoading();
                        }
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(new Function<BaseResponse, BackupTimeBean>() {
                    @Override
                    public BackupTimeBean apply(BaseResponse response) throws Exception {
                        return (BackupTimeBean) response.getData();
                    }
                })
                .map(new Function<BackupTimeBean, Long>() {
                    @Override
                    public Long apply(BackupTimeBean backupTimeBean) throws Exception {
                        // Null data becomes 0L, the same argument restoreContacts passes to get
                        // the whole local list.
                        return backupTimeBean == null ? 0L : backupTimeBean.time;
                    }
                })
                .retry(new BiPredicate<Integer, Throwable>() {
                    @Override
                    public boolean test(Integer retryCount, Throwable throwable) throws Exception {
                        ErrorHandler.handle(throwable, "backup_time");
                        return throwable instanceof ApiException &&
                                ((ApiException) throwable).shouldReport() &&
                                retryCount < 50; // 重试50次
                    }
                })
                .map(new Function<Long, List<ContactBean>>() {
                    @Override
                    public List<ContactBean> apply(Long aLong) throws Exception {
                        return CallLogUtils.queryContactsSince(aLong);
                    }
                })
                .map(new Function<List<ContactBean>, Boolean>() {
                    @Override
                    public Boolean apply(List<ContactBean> contactBeans) throws Exception {
                        List<ContactBean> backupList = new ArrayList<>();
                        // 下面的代码块用于同步调用异步
                        final Semaphore semaphore = new Semaphore(0);
                        final AtomicBoolean failed = new AtomicBoolean(false);
                        final AtomicBoolean result = new AtomicBoolean(true);

                        for (int i = 0; i < contactBeans.size(); i++) {
                            // Checked before each item, so after a failed batch the next index
                            // returns false at once; a failure on the final batch ends the loop,
                            // and the return after it reports it.
                            if (failed.get()) {
                                return result.get();
                            }

                            backupList.add(contactBeans.get(i));
                            // A batch is sent when i is a nonzero multiple of 200 or the last
                            // index. With 450 contacts, i=200 sends indices 0..200 (201 items),
                            // i=400 sends 201..400 (200 items) and i=449 sends the last 49. One
                            // contact is a batch of 1, and an empty list skips the loop and
                            // returns true.
                            boolean shouldBackup = i != 0 && i % 200 == 0;
                            shouldBackup |= (i == contactBeans.size() - 1);
                            if (!shouldBackup) {
                                continue;
                            }

                            // Both consumers below release the semaphore, so acquire returns after
                            // either a response or an error.
                            Flowable.just(backupList)
                                    .flatMap(new Function<List<ContactBean>, Flowable<BaseResponse>>() {
                                        @Override
                                        public Flowable<BaseResponse> apply(List<ContactBean> beanList) throws Exception {

                                            Logger2.debug("备份联系人" + "-----" + "数目：" + beanList.size());
                                            Logger2.debug("备份联系人" + "-----" + "json参数：" + JsonUtils.toJson(beanList));
                                            return RetrofitClient.getLocalSecure()
                                                    .toFlowable(new ContacterUploadRequest(JsonUtils.toJson(beanList)));
                                        }
                                    })
                                    .retry(new BiPredicate<Integer, Throwable>() {
                                        @Override
                                        public boolean test(Integer retryCount, Throwable throwable) throws Exception {
                                            Logger2.error("backup" + "----" + throwable.getMessage());
                                            ErrorHandler.handle(throwable, "contacter_up");
                                            return throwable instanceof ApiException &&
                                                    ((ApiException) throwable).shouldReport() &&
                                                    retryCount < 50; // 重试50次
                                        }
                                    })
                                    .subscribe(new Consumer<BaseResponse>() {
                                        @Override
                                        public void accept(BaseResponse response) throws Exception {
                                            // A batch the box refuses (a nonzero code) fails the
                                            // backup, as an error does.
                                            if (response.getCode() != 0) {
                                                result.set(false);
                                                failed.set(true);
                                            }
                                            semaphore.release();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) throws Exception {
                                            Logger2.error("backup" + "----" + throwable.getMessage());
                                            result.set(false);
                                            failed.set(true);
                                            semaphore.release();
                                        }
                                    });
                            // The semaphore starts at 0, so this waits until the batch's consumer
                            // releases it. Clearing only after that keeps the list intact while
                            // the upload uses it.
                            semaphore.acquire();
                            backupList.clear(); // 上传完成清空队列
                        }
                        return result.get();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        UiUtil.showShortToast(success ? "备份成功" : "备份失败");
                        hideLoading();
                        loadCloudCount();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.error("backup" + "----" + throwable.getMessage());
                        hideLoading();
                        loadCloudCount();
                        UiUtil.showShortToast("备份失败");
                    }
                });
    }

    /**
     * Refreshes the cloud count without a dialog and is called only after a backup ends. Its
     * Disposable replaces countDisposable.
     */
    private void loadCloudCount() {
        BackupCountRequest request = new BackupCountRequest(BackupCountRequest.contacterType);
        countDisposable = RetrofitClient.getLocalSecure().enqueue(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                BackupCountBean backupCount = (BackupCountBean) response.getData();
                cloudCountView.setText(getString(R.string.backup_cloud_people_count, String.valueOf(backupCount.cnt)));
            }
        });
    }

    private void showLoading() {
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

    /**
     * Re-checks READ_CONTACTS before reading, and shows the tip dialog if it is missing. Otherwise
     * it starts loader 0, which goes through onCreateLoader and onLoadFinished into
     * updateLocalCount. Then it loads the cloud count with a dialog unless the activity is
     * finishing.
     */
    @PermissionGrant(5)
    public void onReadContactsGranted() {
        if (!PermissionHelper.hasPermission(Manifest.permission.READ_CONTACTS, this)) {
            showPermissionTipDialog("联系人");
            return;
        }

        // 读取本地联系人列表
        getLoaderManager().initLoader(0, null, this);
        if (!isFinishing()) {
            loadCloudCountWithDialog();
        }
    }

    /**
     * The count is the cursor's row count, one row per contact; a null cursor shows 0.
     */
    public void updateLocalCount(Loader<Cursor> loader, Cursor data) {
        int count = 0;
        if (data != null) {
            int localCount = data.getCount();
            count = localCount;
        }
        localCountView.setText(getString(R.string.backup_local_people_count, String.valueOf(count)));
    }

    /**
     * Wires the buttons of dialogs that have this activity as listener, chosen by dialog type.
     * 2012 is the restore warning from onWriteContactsGranted; the confirm button of type 2026
     * opens the permission settings. Other types get no buttons here.
     */
    @Override
    public void onBind(final AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            case 2012: {
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The restore starts before the dialog is dismissed, using the phoneName
                        // stored earlier.
                        restoreContacts();
                        dialog.dismissAllowingStateLoss();
                    }
                });

                break;
            }

            case 2026: {
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openPermissionSettings(asFragmentActivity());
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onPhoneSelected(String phoneName) {
        // The name is stored before the request because restoreContacts reads it later. Code 6
        // must match the proxy and the annotations on the write callbacks.
        this.phoneName = phoneName;
        MPermissions.requestPermissions(this, 6, Manifest.permission.WRITE_CONTACTS);
    }

    @PermissionDenied(5)
    public void onReadContactsDenied() {
        // A denial shows the same tip as a grant callback that finds the permission missing.
        showPermissionTipDialog("联系人");
    }

    @PermissionGrant(6)
    public void onWriteContactsGranted() {
        // Re-checks the permission, then shows the warning with listener type 2012, which onBind
        // wires to restoreContacts.
        if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_CONTACTS, this)) {
            showPermissionTipDialog("联系人");
            return;
        }
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage(R.string.message_contact_recover_warning)
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setListener(this, 2012)
                .show(getSupportFragmentManager(), "dialog_restore_contact_warning");
    }

    @PermissionDenied(6)
    public void onWriteContactsDenied() {
        showPermissionTipDialog("联系人");
    }

    /**
     * Sends the same count request as loadCloudCount, but shows cloudLoadingDialog from onStart
     * and dismisses it in onFinish. The per-call started flag shows the dialog at most once, even
     * if onStart runs again.
     */
    public void loadCloudCountWithDialog() {
        final AtomicBoolean started = new AtomicBoolean(false);

        BackupCountRequest request = new BackupCountRequest(BackupCountRequest.contacterType);
        cloudCountDisposable = RetrofitClient.getLocalSecure().enqueue(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                Logger2.verbose("loadCloudCount---------------onRequestCompleted");
                if (cloudLoadingDialog != null) {
                    cloudLoadingDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(BaseResponse response) {
                BackupCountBean backupCount = (BackupCountBean) response.getData();
                cloudCountView.setText(getString(R.string.backup_cloud_people_count, String.valueOf(backupCount.cnt)));
            }

            @Override
            public void onStart() {
                if (cloudLoadingDialog == null) {
                    cloudLoadingDialog = new ArsLoadingDialog();
                }
                cloudLoadingDialog.setCancelable(true);
                if (!started.getAndSet(true)) {
                    cloudLoadingDialog.showLoading(getSupportFragmentManager());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        switch (resId) {
            case R.id.history_btn: {
                // The history screen receives this device's name as the deviceName extra.
                Intent intent = new Intent(this, DeviceContactActivity.class);
                intent.putExtra("deviceName", DeviceInfo.getDeviceName());
                startActivity(intent);
                break;
            }
            case R.id.restore_btn: {
                // Begins the restore flow; see restoreContacts for the remaining steps.
                showPhoneList();
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Projects only _ID with no selection or sort, since updateLocalCount uses only the row
        // count.
        CursorLoader cursorLoader = new CursorLoader(this,
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID},
                null,
                null,
                null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        updateLocalCount(loader, (Cursor) data);
    }

    /**
     * Nothing to release here, because updateLocalCount keeps no reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared loading dialog and disposes each request held in the four
        // Disposable fields that is still live.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (countDisposable != null && !countDisposable.isDisposed()) {
            countDisposable.dispose();
        }
        if (cloudCountDisposable != null && !cloudCountDisposable.isDisposed()) {
            cloudCountDisposable.dispose();
        }
        if (backupDisposable != null && !backupDisposable.isDisposed()) {
            backupDisposable.dispose();
        }
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
        }
        super.onDestroy();
    }
}
