/*
 * Builds the settings screen, which has a switch for transfers without Wi-Fi, rows that open the
 * security and notification screens, a cache row that shows and clears the on-disk cache size, and
 * a manual update check. Row clicks go through onClick. The clear-cache and update prompts are
 * SimpleAlertDialogs whose buttons are wired in onBind, chosen by the type passed to setListener
 * (2004 or 2002). Cache measuring, cache clearing and the update request each run asynchronously
 * and keep a Disposable in a field, so onDestroy can cancel whatever is still running.
 */
package com.wellelia.cloud.activity.mine.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.UpdateDetailActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.update.CheckUpdateBean;
import com.wellelia.cloud.image.ImageDiskCache;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.request.CheckUpdateRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.UpdateService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.IOSSwitchView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.File;
import java.util.Locale;

import org.reactivestreams.Subscription;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * 设置界面
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, BaseAlarmDialog.OnBindListener {

    /**
     * Clear-cache row; loadCacheSize rewrites its text to include the current total size.
     */
    private TextView clearCacheView;
    /**
     * New-version badge, made visible in initViews when the stored cloud version is newer than the
     * installed one.
     */
    private TextView foundNewVersionView;

    private Disposable cacheSizeDisposable;
    private Disposable clearCacheDisposable;
    private Disposable updateCheckDisposable;

    /**
     * Created lazily on the first clearCache call and reused by later clears.
     */
    private ArsLoadingDialog loadingDialog;

    private void initViews() {
        IOSSwitchView dataTransSwitch = (IOSSwitchView) findView(R.id.dataTransSwitch);
        View securityLayout = findView(R.id.security_layout);
        View msgNotifyLayout = findView(R.id.msg_notify_layout);
        View checkUpgradeLayout = findView(R.id.check_upgrade_layout);
        clearCacheView = (TextView) findView(R.id.clear_cache_layout);

        foundNewVersionView = (TextView) findView(R.id.foundNewVersionTv);

        // The badge compares against the last cloud version saved by checkUpdate; for example,
        // cloud 12 against local 10 shows it. Nothing here hides it, so an equal or lower cloud
        // version leaves the layout's own visibility.
        int localVersion = AppPreferences.getInstance().getAppVersionCode();
        long cloudVersion = AppPreferences.getInstance().getCloudVersion();
        if (cloudVersion > localVersion) {
            foundNewVersionView.setVisibility(View.VISIBLE);
        }

        securityLayout.setOnClickListener(this);
        msgNotifyLayout.setOnClickListener(this);
        checkUpgradeLayout.setOnClickListener(this);
        clearCacheView.setOnClickListener(this);

        ViewUtil.setSelectableBackground(securityLayout, msgNotifyLayout, checkUpgradeLayout, clearCacheView);
        // The saved state is applied before the listener is attached, so loading it cannot write
        // back or start the transmitter.
        dataTransSwitch.set(AccountPreferences.getInstance().isTransWithoutWifi());
        dataTransSwitch.setOnCheckedChangeListener(new IOSSwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(IOSSwitchView view, boolean isChecked) {
                AccountPreferences.getInstance().setTransWithoutWifi(isChecked);
                // Turning the option on starts the transmitter right away; turning it off only
                // saves the preference.
                if (isChecked) Transmitter.getInstance().start();
            }
        });
        // The size is measured once when the screen opens, and clearCache measures it again after
        // it finishes or fails.
        loadCacheSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.my_settings);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the pending work stops its callbacks from touching views or showing dialogs
        // after the activity is gone.
        if (clearCacheDisposable != null && !clearCacheDisposable.isDisposed()) clearCacheDisposable.dispose();
        if (cacheSizeDisposable != null && !cacheSizeDisposable.isDisposed()) cacheSizeDisposable.dispose();
        if (updateCheckDisposable != null && !updateCheckDisposable.isDisposed()) updateCheckDisposable.dispose();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.msg_notify_layout: {
                Intent intent = new Intent(this, SettingsMsgNotifyActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.security_layout: {
                Intent intent = new Intent(this, SettingsSecurityActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.clear_cache_layout: {
                // Clearing happens only after confirmation; type 2004 routes this dialog's buttons
                // to the 2004 branch of onBind.
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage("是否确定清除缓存？")
                        .setCancelText(R.string.cancel)
                        .setConfirmText(R.string.confirm)
                        .setListener(this, 2004)
                        .show(getSupportFragmentManager(), "dialog_clear_cache");
                break;
            }
            case R.id.check_upgrade_layout: {
                checkUpdate();
                break;
            }
        }
    }

    /**
     * The bean travels in the dialog's bundle so onBind can read it back. When isMustUpdate is
     * true the dialog has no close button and cannot be dismissed with back or an outside touch,
     * which leaves only the detail and update buttons.
     */
    private void showUpdateDialog(boolean isMustUpdate, CheckUpdateBean bean) {
        Bundle args = new Bundle();
        args.putParcelable("CheckUpdateBean", bean);

        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip_of_update)
                .setMessage("客户端" + bean.getVersion(), R.color.theme_blue)
                .setConfirmText(R.string.update_now)
                .setCancelText(R.string.look_detail)
                .setShowCloseBtn(!isMustUpdate)
                .setShowDivider(true)
                .setShowCloseBtn(!isMustUpdate)
                .setDialogCancelable(!isMustUpdate)
                .setCancelOutside(!isMustUpdate)
                .setListener(this, 2002, args)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Wires the buttons of dialogs that name this activity as listener, choosing by the type given
     * to setListener; other types get only what the superclass binds.
     */
    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);

        final Bundle bundle;
        switch (dialog.getType()) {
            case 2002://更新版本
                bundle = dialog.getBundleData();
                // The detail button opens the release notes without dismissing, so a mandatory
                // prompt is still there on return; with no bean an empty detail string is sent.
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckUpdateBean bean = bundle != null ? (CheckUpdateBean) bundle.getParcelable("CheckUpdateBean") : null;
                        Intent intent = new Intent(SettingsActivity.this, UpdateDetailActivity.class);
                        intent.putExtra("detail", bean == null ? "" : bean.getUpgrade_content());
                        startActivity(intent);
                    }
                });
                // The update button passes the package hash and URL to UpdateService and then
                // dismisses; with no bean nothing starts, but the dialog still closes.
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckUpdateBean bean = bundle != null ? (CheckUpdateBean) bundle.getParcelable("CheckUpdateBean") : null;
                        if (bean != null) {
                            Intent intent = new Intent(SettingsActivity.this, UpdateService.class);
                            intent.putExtra("package_hash", bean.getPackage_hash());
                            intent.putExtra("pakage_url", bean.getUrl());
                            startService(intent);
                        }
                        // Dismissing with state loss allowed lets the dialog close even after the
                        // activity has saved its state.
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            case 2004:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearCache();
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

    /**
     * Adds the image loader's disk cache size to the two ImageDiskCache figures on an IO thread,
     * then writes the formatted total into the clear-cache row on the main thread.
     */
    private void loadCacheSize() {
        // Single.just(0) only triggers the chain so the size reads inside map run off the main
        // thread; the emitted value is ignored.
        cacheSizeDisposable = Single.just(0)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        long glideCacheSize = ImageLoader.getInstance().getDiskCacheSize();
                        long arsCacheSize = ImageDiskCache.getInstance().getSize();
                        long arsTempSize = ImageDiskCache.getInstance().getDiskSize();

                        Logger2.log("cache glideSize-----" + FileUtils.formatSize(glideCacheSize));
                        Logger2.log("cache ArsDiskCacheSize-----" + FileUtils.formatSize(arsCacheSize));
                        Logger2.log("cache arsDiskTempSize-----" + FileUtils.formatSize(arsTempSize));

                        return FileUtils.formatSize(glideCacheSize + arsCacheSize + arsTempSize);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String sizeString) throws Exception {
                        // The total is appended in parentheses after the clear_cache label.
                        clearCacheView.setText(String.format(Locale.getDefault(), getString(R.string.clear_cache) + " (%s)", sizeString));
                    }
                });
    }

    /**
     * Deletes this user's preview directory for the current backup device, then clears the image
     * caches and the h5cache folder, showing the loading dialog while the work runs.
     */
    private void clearCache() {
        if (loadingDialog == null) loadingDialog = new ArsLoadingDialog();

        String userId = AccountPreferences.getInstance().getUserId();
        // The preview directory depends on both the account id and the backup device id.
        String deviceId = BackupPreferences.getInstance().getDevice().id;

        clearCacheDisposable = Flowable.fromArray(new File[]{new File(PathUtils.getPreviewDir(userId, deviceId))})
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Subscription>() {
                    @Override
                    public void accept(Subscription subscription) throws Exception {
                        if (loadingDialog != null) loadingDialog.showLoading(getSupportFragmentManager());
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .filter(new Predicate<File>() {
                    // If the preview directory is absent, nothing is emitted for it and the chain
                    // goes straight to the cache stage.
                    @Override
                    public boolean test(File file) throws Exception {
                        return file.exists();
                    }
                })
                .map(new Function<File, String>() {
                    @Override
                    public String apply(File file) throws Exception {
                        FileUtils.deleteRecursively(file);
                        return file.getAbsolutePath();
                    }
                })
                .concatWith(Flowable.just("")
                        .subscribeOn(Schedulers.io())
                        .map(new Function<String, String>() {
                            // concatWith starts this stage only after the preview deletion
                            // completes, so the caches are cleared second; this stage emits
                            // exactly one empty string.
                            @Override
                            public String apply(String s) throws Exception {
                                ImageLoader.getInstance().clearDiskCache();
                                ImageDiskCache.getInstance().delete();
                                ImageDiskCache.getInstance().clearDiskDir();
                                // The h5cache folder under the app's cache directory is removed
                                // along with the image caches.
                                File h5CacheDir = new File(getCacheDir().getAbsolutePath() + "/h5cache/");
                                FileUtils.deleteRecursively(h5CacheDir);
                                return "";
                            }
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Runs for each emitted item, so once for the cache stage and once more if
                        // the preview directory existed.
                        UiUtil.showShortToast("删除成功");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any failure also closes the dialog and measures the size again, as on
                        // completion, so the row shows what is actually left.
                        Logger2.log("cache clear----" + throwable.getMessage());
                        UiUtil.showShortToast("删除错误");
                        if (loadingDialog != null) loadingDialog.dismiss();
                        loadCacheSize();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // On completion the dialog closes and the cache is measured again, so the
                        // row shows the new size.
                        if (loadingDialog != null) loadingDialog.dismiss();
                        loadCacheSize();
                    }
                });
    }

    /**
     * Asks the server for the latest release. The result is used only when its sys_hash equals the
     * fixed constant below; any other response is ignored with no message.
     */
    private void checkUpdate() {
        updateCheckDisposable = RetrofitClient.getDomain().execute(this, new CheckUpdateRequest(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                CheckUpdateBean updateBean = (CheckUpdateBean) response.getData();
                // Missing response data returns silently with no toast.
                if (updateBean == null) return;
                String sysHash = "f622bc40cd09b4eda1f30c2d51bc8c35";
                if (sysHash.equals(updateBean.getSys_hash())) {
                    // Stores the server's version code so the next initViews can show the
                    // new-version badge.
                    AppPreferences.getInstance().setCloudVersion(updateBean.getVersion_code());
                    int appVersion = AppPreferences.getInstance().getAppVersionCode();
                    if (appVersion < updateBean.getVersion_code()) {
                        // The update is mandatory when the installed version is below the minimum.
                        // For example, installed 10, latest 12 and minimum 11 give a forced
                        // update, while minimum 9 gives an optional one.
                        showUpdateDialog(appVersion < updateBean.getMin_version_code(), updateBean);
                    } else {
                        UiUtil.showShortToastRes(R.string.no_update);
                    }
                }
            }
        });
    }

}
