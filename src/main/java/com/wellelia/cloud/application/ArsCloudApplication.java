/*
 * Application subclass that sets up process-wide services and state at startup. onCreate stores
 * the instance and main-thread handles in statics, starts crash reporting, chat and the foreground
 * tracker, and subscribes to bus events for forced logout and storage-location changes.
 * AppForegroundListener, exposed through getAppLockListener, starts the enabled backup services
 * shortly after the app returns to the foreground. It also shows the app-lock screen when the app
 * was away longer than the configured timeout. Statics such as getMainHandler are only filled in
 * once onCreate has run.
 */
package com.wellelia.cloud.application;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wellelia.cloud.activity.AppLockResetPasswordActivity;
import com.wellelia.cloud.activity.AppLockVerifyActivity;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.SplashActivity;
import com.wellelia.cloud.activity.mine.settings.security.AppLockManageActivity;
import com.wellelia.cloud.activity.mine.settings.security.AppLockSettingActivity;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.BackupBean;
import com.wellelia.cloud.event.AccountOfflineEvent;
import com.wellelia.cloud.event.LocationHolder;
import com.wellelia.cloud.event.StorageChangedEvent;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.receiver.NetworkUngelivableReceiver;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.DateUtils2;
import com.wellelia.cloud.util.ForegroundTracker;
import com.wellelia.cloud.util.Logger2;
import com.mob.MobSDK;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArsCloudApplication extends BaseApplication {

    public static boolean isDebugMode = false;

    public static boolean isAppVisible;

    public static String currentAccountId = "";

    public static String currentAccountName = "";

    /**
     * Set by onStorageModeChanged before StorageChangedEvent is posted.
     */
    public static boolean isLocalStorage;

    public static Intent pendingIntent = null;

    /**
     * Set in onCreate, so getInstance returns null before then.
     */
    private static ArsCloudApplication instance;

    public static ArsCloudApplication getInstance() {
        return instance;
    }

    private static Thread mainThread;
    private static Handler mainHandler;
    private static Looper mainLooper;
    private static int mainThreadId;

    public List<String> pendingPaths = new ArrayList<>();
    public List<BackupBean> backupBeans = new ArrayList<>();

    private AppForegroundListener appLockListener;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    public String getEasemobAppKey() {
        String appTag = "EASEMOB_APPKEY";
        try {
            PackageManager packageManager = this.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // Reads the manifest meta-data value stored under this key; null is returned when the
            // package lookup fails.
            return applicationInfo.metaData.getString(appTag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private class AppForegroundListener implements ForegroundTracker.ForegroundListener{

        @Override
        public void onForeground() {
            // 检查自动化同步设置, 决定是否启动同步服务
            if(!AppPreferences.getInstance().isLoggedIn()||!AccountPreferences.getInstance().hasPcsId()){
                return;
            }

            // This point is reached only when the user is logged in and has a pcs id. The backup
            // flags are read now and fixed inside the runnable.
            String hardWareId = BackupPreferences.getInstance().getHardwareId();
            boolean isAutoBackupMusic = BackupPreferences.getInstance().isAutoBackupMusic();
            boolean isAutoBackupAlbum = BackupPreferences.getInstance().isAutoBackupAlbum();
            boolean isAutoBackupFile = BackupPreferences.getInstance().isAutoBackupFile();

            // Clears every pending callback on the shared main handler, so foreground switches
            // within two seconds start the backups only once. Anything else posted on this handler
            // is dropped as well.
            ArsCloudApplication.getMainHandler().removeCallbacksAndMessages(null);
            ArsCloudApplication.getMainHandler().postDelayed(new BackupStartRunnable(isAutoBackupMusic, hardWareId, isAutoBackupAlbum, isAutoBackupFile), 2000L);
            if(!AccountPreferences.getInstance().isAppLockEnabled())
            {
                return;
            }
            // The lock screen is not shown while a lock, reset, manage, setting or splash screen
            // is on top, which also keeps the verify screen from stacking on itself.
            if(ActivityStack.getInstance().getTopActivity() instanceof AppLockSettingActivity||ActivityStack.getInstance().getTopActivity() instanceof AppLockVerifyActivity){
                return;
            }
            if(ActivityStack.getInstance().getTopActivity() instanceof AppLockResetPasswordActivity||ActivityStack.getInstance().getTopActivity() instanceof AppLockManageActivity){
                return;
            }
            if(ActivityStack.getInstance().getTopActivity() instanceof SplashActivity){
                return;
            }
            long backgroundTime = ArsCloudApplication.getInstance().getBackgroundTime();
            long currentTime = System.currentTimeMillis();
            // The timeout is stored in minutes. For example, a value of 5 gives 300000 ms, so
            // returning 6 minutes after recordBackgroundTime opens AppLockVerifyActivity.
            long expireTime = AccountPreferences.getInstance().getAppLockTimeout()*60*1000L;
            if((currentTime-backgroundTime)>expireTime){
                Intent intent = new Intent(ArsCloudApplication.getInstance(), AppLockVerifyActivity.class);
                // The verify screen is started from the top activity, so ActivityStack must hold
                // at least one activity here.
                ActivityStack.getInstance().getTopActivity().startActivity(intent);
            }

        }

        @Override
        public void onBackground() {
            // The time recorded here is what onForeground compares against the lock timeout.
            ArsCloudApplication.getInstance().recordBackgroundTime();

            NetworkUngelivableReceiver.getInstance().setNetworkConnected(true);
        }

        /**
         * Holds the backup flags and hardware id read at foreground time. It starts one service
         * for each enabled backup kind and passes the hardware id under extra_hardware_id.
         */
        private class BackupStartRunnable implements Runnable {

            private final boolean isAutoBackupMusic;
            private final String hardWareId;
            private final boolean isAutoBackupAlbum;
            private final boolean isAutoBackupFile;

            public BackupStartRunnable(final boolean isAutoBackupMusic, final String hardWareId,
                                       final boolean isAutoBackupAlbum, final boolean isAutoBackupFile) {
                this.isAutoBackupMusic = isAutoBackupMusic;
                this.hardWareId = hardWareId;
                this.isAutoBackupAlbum = isAutoBackupAlbum;
                this.isAutoBackupFile = isAutoBackupFile;
            }

            @Override
            public void run() {
                if (isAutoBackupMusic) {
                    Intent localMusicServiceIntent  =
                            new Intent(ArsCloudApplication.getInstance(), BackupAudioService.class);
                    localMusicServiceIntent.putExtra("extra_hardware_id", hardWareId);
                    ArsCloudApplication.getInstance().startService(localMusicServiceIntent);
                }

                if (isAutoBackupAlbum) {
                    Intent localAlbumServiceIntent  =
                            new Intent(ArsCloudApplication.getInstance(), BackupAlbumService.class);
                    localAlbumServiceIntent.putExtra("extra_hardware_id", hardWareId);
                    ArsCloudApplication.getInstance().startService(localAlbumServiceIntent);
                }

                if (isAutoBackupFile) {
                    Intent backupFileIntent = new Intent(ArsCloudApplication.getInstance(),
                            BackupFileService.class);
                    backupFileIntent.putExtra("extra_hardware_id", hardWareId);
                    ArsCloudApplication.getInstance().startService(backupFileIntent);
                }
            }
        }
    };

    public ForegroundTracker.ForegroundListener getAppLockListener(){
        return appLockListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        long startTime = System.currentTimeMillis();
        Logger2.d("application oncreate:------");
        instance = this;
        // Created on the main thread inside onCreate, so it posts to the main looper.
        mainHandler = new Handler();
        mainLooper = getMainLooper();
        mainThread = Thread.currentThread();
        mainThreadId = android.os.Process.myTid();


        MobSDK.init(this);
        ForegroundTracker.init(this);
        appLockListener = new AppForegroundListener();
        /**
         * 第二个参数appId=部署应用包的APP ID, 第三个参数为true时, 说明是开发设备,将会显示调试的Log;
        */
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // The process name limits crash upload to the main process, whose name equals the package
        // name.
        String processName = readProcessName(android.os.Process.myPid());

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // A null name, returned when /proc cannot be read, is treated as the main process.
        if (processName == null || processName.equals(packageName)) {
            strategy.setUploadProcess(true);
        } else {
            strategy.setUploadProcess(false);
        }
        try {
            // The app version reported with crashes is the package versionName with beta appended.
            strategy.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"beta");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

        ServiceChatManager.getInstance().init(this);
        Logger2.d("application oncreate finish:------"+(System.currentTimeMillis()-startTime));

        /*** 被迫下线 */
        RxBus.getInstance().observe(AccountOfflineEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<AccountOfflineEvent>() {
            @Override
            public void accept(AccountOfflineEvent event) throws Exception {
                // observeOn delivers these events on the main thread, where the login screen is
                // started.
                Logger2.log("account offline: " + DateUtils2.formatTime(System.currentTimeMillis()));
                onAccountOffline(event);
            }
        });

        /*** 存储位置切换 */
        RxBus.getInstance().observe(LocationHolder.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<LocationHolder>() {
            @Override
            public void accept(LocationHolder event) throws Exception {
                onStorageModeChanged(event);
            }
        });

        // The shared NetworkUngelivableReceiver receives local broadcasts with this action, and
        // nothing in this class unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                NetworkUngelivableReceiver.getInstance(),
                new IntentFilter("action_pipe_network_stats"));
    }

    private void onStorageModeChanged(LocationHolder event) {
        // The flag is set before the event is posted, so subscribers to StorageChangedEvent read
        // the new value through isLocalStorage.
        isLocalStorage = event.getLocation() == LocationHolder.Location.LOCAL;
        RxBus.getInstance().post(new StorageChangedEvent());
    }

    private void onAccountOffline(AccountOfflineEvent value) {
        // The pipe client, the stored login and the chat session are all logged out before the
        // login screen opens.
        ArsPipeClient.getInstance().logout();
        AppPreferences.getInstance().logout();
        ServiceChatManager.getInstance().logout(false,null);

        Intent intent = new Intent(ArsCloudApplication.getInstance(), LoginActivity.class);
        intent.putExtra("onConflict", true);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the existing back stack so only the login screen remains; the onConflict extra is
        // set to true.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static int getMainThreadId() {
        return mainThreadId;
    }

    public static boolean isLocalStorage() {
        return isLocalStorage;
    }

    private static String readProcessName(int pid) {
        BufferedReader cmdlineReader = null;
        try {
            // /proc/<pid>/cmdline holds the process name followed by NUL bytes. trim strips them
            // because it removes every character at or below a space.
            cmdlineReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = cmdlineReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (cmdlineReader != null) {
                    cmdlineReader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
