/*
 * Shows how many call log entries exist on the phone and in the cloud, and uploads them. After
 * READ_CALL_LOG is granted, a CursorLoader fills callLogs for the local count and fetchCloudCount
 * asks the server for the cloud count. Turning the auto switch on runs backupCallLogs: it fetches
 * the last backup time, queries call logs with it on an io thread and posts them in batches of
 * about 100, each waiting for the one before. It then hides the loading dialog, refreshes the
 * cloud count and shows a result toast. onDestroy disposes the pending requests.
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
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.CallLogBean;
import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.domain.backup.BackupTimeBean;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.backup.BackupCountRequest;
import com.wellelia.cloud.retrofit.backup.BackupTimeRequest;
import com.wellelia.cloud.retrofit.backup.CallRecordBackupRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.error.ApiException;
import com.wellelia.cloud.retrofit.error.ErrorHandler;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.util.CallLogUtils;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.view.IOSSwitchView;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Subscription;

public class BackupCallLogActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

  private TextView        localCountText;
  private TextView        cloudCountText;
  private IOSSwitchView   autoSwitch;
  private TextView        historyButton;
  private ArsLoadingDialog localLoadingDialog;
  private ArsLoadingDialog cloudLoadingDialog;

  /**
   * Rows read by the loader; only their count is shown, and showCallLogs clears and refills the
   * list on each load.
   */
  private List<CallLogBean> callLogs = new ArrayList<>();
  /**
   * Handles kept so onDestroy can dispose the count request and the backup chain; each new call
   * replaces the stored handle.
   */
  private Disposable   cloudCountRequest;
  private Disposable   callLogRequest;

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Five columns, looked up by name in showCallLogs.
    String[] projection = {CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
                           CallLog.Calls.DURATION};

    // Selects rows with a duration of 0 or more and passes no sort order, so the provider's
    // default order applies.
    return new CursorLoader(this, CallLog.Calls.CONTENT_URI, projection,
                            CallLog.Calls.DURATION + " >= 0", null, null);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    //Loader回调在主线程
    showCallLogs(loader, data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_backup_calllog);
    getNavigationBar().initStyle();
    getNavigationBar().initButtons();
    getNavigationBar().setTitle(R.string.backup_calllog);

    initViews();
  }

  private void initViews() {
    localCountText = findView(R.id.local_count_tv);
    cloudCountText = findView(R.id.cloud_count_tv);
    autoSwitch = findView(R.id.auto_switch);
    historyButton = findView(R.id.history_btn);

    ViewUtil.setSelectableBackground(historyButton);
    historyButton.setOnClickListener(this);
    // The stored state is restored before the listener is attached, so restoring it cannot start a
    // backup.
    autoSwitch.set(BackupPreferences.getInstance().isAutoBackupCall());
    autoSwitch.setOnCheckedChangeListener(new IOSSwitchView.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(IOSSwitchView v, boolean checked) {
        BackupPreferences.getInstance().setAutoBackupCall(checked);

        if (checked) {
          // Switching on also sets the general auto-backup flag; switching off only saves the call
          // setting and leaves a running backup alone.
          BackupPreferences.getInstance().setAutoBackup(true);
          backupCallLogs();
        }
      }
    });

    // Both counts show 0 until the loader and the cloud request report.
    localCountText.setText(getString(R.string.backup_local_count, "0"));
    cloudCountText.setText(getString(R.string.backup_cloud_count, "0"));

    Logger2.debug("Backup CallLog --- request call log permission");
    // On JELLY_BEAN and later the permission goes through MPermissions with request code 2.
    // Granting it calls onPermissionGranted through the generated proxy; denying it calls
    // onPermissionDenied.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      MPermissions.requestPermissions(this, 2, Manifest.permission.READ_CALL_LOG);
    } else {
      // Below JELLY_BEAN the permission is checked directly and, if present, loading starts here
      // just as in onPermissionGranted.
      if (PermissionHelper.hasPermission(Manifest.permission.READ_CALL_LOG, this)) {
        getLoaderManager().initLoader(0, null, this);
        if (!isFinishing()) {
          // Skipped while the activity is finishing, so no request is made for a closing screen.
          fetchCloudCount();
        }
      } else {
        showPermissionTipDialog("通话记录");
      }
    }
  }

  private void fetchCloudCount() {
    // Lets the loading dialog be shown at most once per request, even if onStart runs again.
    final AtomicBoolean canceled = new AtomicBoolean(false);
    BackupCountRequest request = new BackupCountRequest(BackupCountRequest.callRecordType);
    cloudCountRequest = RetrofitClient.getDefault().execute(this, request, new BaseCallback() {

      @Override
      public void onFinish() {
        if (cloudLoadingDialog != null) {
          cloudLoadingDialog.dismiss();
        }
      }

      @Override
      public void onSuccess(BaseResponse baseResponse) {
        BackupCountBean data = (BackupCountBean) baseResponse.getData();
        // Writes the server's cnt into the cloud count text.
        cloudCountText.setText(getString(R.string.backup_cloud_count, String.valueOf(data.cnt)));
      }

      @Override
      public void onStart() {
        if (cloudLoadingDialog == null) {
          cloudLoadingDialog = new ArsLoadingDialog();
        }
        cloudLoadingDialog.setCancelable(true);

        if (!isFinishing() && !canceled.getAndSet(true)) {
          cloudLoadingDialog.showLoading(getSupportFragmentManager());
        }
      }
    });
  }

  private void showLoading() {
    if (localLoadingDialog == null) {
      localLoadingDialog = new ArsLoadingDialog();
    }
    localLoadingDialog.setCancelable(true);
    localLoadingDialog.showLoading(getSupportFragmentManager());
  }

  private void hideLoading() {
    // Does nothing if showLoading never ran.
    if (localLoadingDialog != null) {
      localLoadingDialog.dismiss();
    }
  }

  private void backupCallLogs() {
    // Guards showLoading: retry resubscribes up to 50 times and each subscription runs
    // doOnSubscribe again, but the dialog is shown only once.
    final AtomicBoolean canceled = new AtomicBoolean(false);
    callLogRequest = RetrofitClient.getDefault()
        .execute(new BackupTimeRequest(BackupTimeRequest.callRecordType))
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .doOnSubscribe(new Consumer<Subscription>() {
          @Override
          public void accept(Subscription d) throws Exception {
            if (!canceled.getAndSet(true)) {
              showLoading();
            }
          }
        })
        .subscribeOn(AndroidSchedulers.mainThread())
        .retry(50L, new Predicate<Throwable>() {
          @Override
          public boolean test(Throwable throwable) throws Exception {
            ErrorHandler.handle(throwable, "backup_time");
            return (throwable instanceof ApiException) && ((ApiException) throwable).shouldReport();
          }
        })
        .observeOn(Schedulers.io())
        .map(new Function<BaseResponse, BackupTimeBean>() {
          @Override
          public BackupTimeBean apply(BaseResponse baseResponse) throws Exception {
            return (BackupTimeBean) baseResponse.getData();
          }
        })
        .map(new Function<BackupTimeBean, Long>() {
          @Override
          public Long apply(BackupTimeBean bean) throws Exception {
            Logger2.info("BackupTimeBean map----" + Thread.currentThread().getName());
            // A response without data gives time 0.
            return bean != null ? bean.time : 0;
          }
        })
        .flatMap(new Function<Long, Flowable<List<CallLogBean>>>() {
          @Override
          public Flowable<List<CallLogBean>> apply(Long time) throws Exception {
            // The call log query runs on an io thread, because of the observeOn(io) above.
            return Flowable.just(CallLogUtils.queryCallLogs(time));
          }
        })
        .map(new Function<List<CallLogBean>, Boolean>() {
          @Override
          public Boolean apply(List<CallLogBean> callLogBeen) throws Exception {
            // tmpList holds the current batch and is reused, being cleared after each upload ends.
            List<CallLogBean> tmpList = new ArrayList<>();
            // Starts with no permits, so acquire below blocks this io thread until the batch's
            // success or error callback releases one; batches go out one at a time and
            // errorOccured is already set before the next row is read.
            final Semaphore semaphore = new Semaphore(0);
            final AtomicBoolean errorOccured = new AtomicBoolean(false);
            final AtomicBoolean success = new AtomicBoolean(true);

            for (int i = 0; i < callLogBeen.size(); i++) {
              // After a failed batch the loop stops at once and the later rows are not sent.
              if (errorOccured.get()) {
                return false;
              }

              tmpList.add(callLogBeen.get(i));

              //每100条提交一次，等待上传结束后再继续
              boolean needSubmit = (i != 0 && i % 100 == 0) || i == callLogBeen.size() - 1;
              if (needSubmit) {
                Flowable.just(tmpList)
                    .flatMap(new Function<List<CallLogBean>, Flowable<BaseResponse>>() {
                      @Override
                      public Flowable<BaseResponse> apply(List<CallLogBean> list) throws Exception {
                        Logger2.verbose("备份通话记录-----数目：" + list.size());
                        Logger2.verbose("备份通话记录-----json参数：" + JsonUtils.toJson(list));
                        return RetrofitClient.getDefault().execute(new CallRecordBackupRequest(JsonUtils.toJson(list)));
                      }
                    })
                    .retry(new BiPredicate<Integer, Throwable>() {
                      @Override
                      public boolean test(Integer integer, Throwable throwable) throws Exception {
                        ErrorHandler.handle(throwable, "call_record_backup");
                        // The batch is retried while the error is a reportable ApiException and
                        // fewer than 50 attempts are counted; otherwise the error consumer below
                        // runs.
                        return throwable instanceof ApiException && ((ApiException) throwable).shouldReport()
                               && integer < 50;
                      }
                    })
                    .subscribe(new Consumer<BaseResponse>() {
                      @Override
                      public void accept(BaseResponse baseResponse) throws Exception {
                        // A batch the box refuses (a nonzero code) fails the backup, as an error
                        // does.
                        if (baseResponse.getCode() != 0) {
                          errorOccured.set(true);
                          success.set(false);
                        }
                        semaphore.release();
                      }
                    }, new Consumer<Throwable>() {
                      @Override
                      public void accept(Throwable throwable) throws Exception {
                        // An error that ends the batch fails the whole backup and frees the
                        // waiting loop.
                        errorOccured.set(true);
                        success.set(false);
                        semaphore.release();
                      }
                    });
                semaphore.acquire();
                // Cleared only after acquire returns, so the list is not changed while its batch
                // is still being sent.
                tmpList.clear();
              }
            }
            // True when every batch returned code 0, and also when there were no rows.
            return success.get();
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Boolean>() {
          @Override
          public void accept(Boolean result) throws Exception {
            hideLoading();
            // The cloud count is reloaded after either outcome, so it shows what the server now
            // holds.
            fetchCloudCount();
            UiUtil.showShortToast(result ? "备份成功" : "备份失败");
            Logger2.info("备份通话记录完成----" + Thread.currentThread().getName());
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            // Errors from the time request or the query land here once retries end, and get the
            // same clean-up as a finished backup.
            hideLoading();
            fetchCloudCount();
            UiUtil.showShortToast("备份失败");
          }
        });
  }

  @PermissionGrant(2)
  public void onPermissionGranted() {
    // Checks again before loading; if the permission is still missing, the tip dialog is shown
    // instead.
    if (!PermissionHelper.hasPermission(Manifest.permission.READ_CALL_LOG, this)) {
      showPermissionTipDialog("通话记录");
      return;
    }

    // Loader id 0; initLoader reuses an existing loader with that id instead of creating a new
    // one.
    getLoaderManager().initLoader(0, null, this);
    if (!isFinishing()) {
      fetchCloudCount();
    }
  }

  public void showCallLogs(Loader<Cursor> loader, Cursor cursor) {

    // A null cursor leaves callLogs as it was, and the count shows its current size.
    if (cursor != null) {
      int nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
      int numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
      int dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE);
      int typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);
      int durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION);
      // Cleared before refilling, so a reload does not duplicate entries; a cursor delivered again
      // (the screen turned) is read again from its first row.
      callLogs.clear();
      cursor.moveToPosition(-1);
      while (cursor.moveToNext()) {
        // TYPE is read as a string and DURATION as an int, in the constructor's order: number,
        // name, date, type, duration.
        CallLogBean item = new CallLogBean(cursor.getString(numberIdx), cursor.getString(nameIdx), cursor.getLong(
                dateIdx),
                                           cursor.getString(typeIdx), cursor.getInt(durationIdx));
        Logger2.verbose("call log: " + item);
        callLogs.add(item);
      }
    }
    localCountText.setText(getString(R.string.backup_local_count, String.valueOf(callLogs.size())));
  }

  @Override
  public void onBind(final AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
    super.onBind(viewHelper, dialog);
    switch (dialog.getType()) {
      // Only dialogs of type 2026 get these button handlers here.
      case 2026:
        viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Opens the permission settings, then closes the dialog; dismissAllowingStateLoss does
            // not fail if the state was already saved.
            PermissionHelper.openPermissionSettings(asFragmentActivity());
            dialog.dismissAllowingStateLoss();
          }
        });

        viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismissAllowingStateLoss();
          }
        });
        break;
      default:
        break;
    }
  }

  @PermissionDenied(2)
  public void onPermissionDenied() {
    // A denial shows the same tip dialog as a permission found missing.
    showPermissionTipDialog("通话记录");
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.history_btn:
        Intent intent = new Intent(this, DeviceCallLogActivity.class);
        // Passes this device's name under the key deviceName.
        intent.putExtra("deviceName", DeviceInfo.getDeviceName());
        startActivity(intent);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Disposing stops late callbacks from writing to views of a destroyed activity.
    if (cloudCountRequest != null && !cloudCountRequest.isDisposed()) {
      cloudCountRequest.dispose();
    }
    if (callLogRequest != null && !callLogRequest.isDisposed()) {
      callLogRequest.dispose();
    }
  }
}
