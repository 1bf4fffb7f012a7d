/*
 * Shows the splash screen and asks for storage and phone-state permissions each time the activity
 * starts. Once both are held, it runs a one-time startup: it copies the MQTT CA certificate out of
 * the assets and starts the scan and MQTT services. After a one-second delay it may also route
 * through app-lock verification. resolveNextStep then picks a destination; for a logged-in user it
 * logs into the public cloud, and on success or on the offline fallback it may log into the
 * default or last-used device first. Every path stores a JumpTarget in the shared jumpTarget field
 * and calls jumpToTarget, which cancels pending requests, hides the spinner and opens the chosen
 * screen.
 */
package com.wellelia.cloud.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.initialize.InitializeDeviceActivity;
import com.wellelia.cloud.activity.initialize.InitializePCSActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.CcsUser;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.base.MobileLoginRequest;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ArsMQTTService;
import com.wellelia.cloud.service.ArsPipeService;
import com.wellelia.cloud.service.ScanFileService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.ui.SessionManager;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.SessionCleaner;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.JuhuaLoadingView;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {
    /**
     * Must equal the case handled by the permission proxy, which dispatches grants and denials for
     * this code to the annotated methods below.
     */
    private static final int PERMISSION_REQUEST_CODE = 9;
    /**
     * Only onActivityResult checks this code; a RESULT_OK there lets startup continue.
     */
    private static final int REQ_APP_LOCK_VERIFY = 4101;
    /**
     * onBind wires the confirm and cancel buttons only for dialogs of this type.
     */
    private static final int DIALOG_TYPE_REQ_PERMISSION = 2026;

    /**
     * Used only on the offline path, to find the last device record for the account and session.
     */
    private RecordRepository deviceDao;
    private CcsUserStore userDao;
    /**
     * Requested in onStart; startSplash runs only when both are held.
     */
    private String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * 启动页跳转
     */
    private JumpTarget jumpTarget;
    /**
     * Holds the cloud login response set in loginCloud's onSuccess; its devicelist and userinfo
     * choose the device to log into.
     */
    private DeviceBean device;

    /**
     * Guards startSplash so it runs once per instance, because onStart requests permissions again
     * every time the activity comes back, e.g. from the settings screen or the app-lock screen.
     */
    private boolean started = false;

    /**
     * jumpToTarget disposes the last three, so a late callback cannot cause a second jump;
     * onDestroy disposes all four, including the start delay.
     */
    private Disposable startDisposable;
    private Disposable loginDisposable;
    private Disposable adDisposable;
    private Disposable deviceDisposable;

    private JuhuaLoadingView loadingView;

    /**
     * Holds a destination code and its extras until jumpToTarget runs it. The weak reference keeps
     * a pending jump from holding the activity alive, and the jump is skipped once the activity is
     * gone. Codes: 0 device login (openScan), 1 account login, 2 guide, 3 device initialization, 4
     * device initialization with a mode, 5 main screen.
     */
    private static class JumpTarget {
        private WeakReference<SplashActivity> activityRef;
        private int target;
        private boolean openScan = false;
        /**
         * -1 means the login screen gets no prefill; openLoginActivity adds the extras only for
         * other values.
         */
        private int errorCode = -1;
        private String account;
        private String password;
        private String message;

        public JumpTarget(SplashActivity activity, int target, boolean openScan, int errorCode, String account, String password, String message) {
            this.activityRef = new WeakReference<>(activity);
            this.target = target;
            this.openScan = openScan;
            this.errorCode = errorCode;
            this.account = account;
            this.password = password;
            this.message = message;
        }

        /**
         * 执行跳转
         */
        private void executeJump() {
            Logger2.verbose("adtestjump------------------" + target);
            if (activityRef.get() == null) {
                // 如果Activity已经被销毁，则无需跳转
                return;
            }
            // A code outside 0–5 matches no case, so nothing opens and the splash stays.
            switch (target) {
                case 0:
                    activityRef.get().openLoginPcsActivity(openScan);
                    break;
                case 1:
                    activityRef.get().openLoginActivity(errorCode, account, password);
                    break;
                case 2:
                    activityRef.get().openGuideActivity();
                    break;
                case 3:
                    activityRef.get().openInitializePcsActivity();
                    break;
                case 4:
                    activityRef.get().openInitializeDeviceActivity(message);
                    break;
                case 5:
                    activityRef.get().openMainActivity();
                    break;
            }
        }


    }

    /**
     * Adds code, account and password only when errorCode is not -1. That happens only after a
     * cloud failure with code 1, so the login screen can show the error with the fields filled in.
     */
    private void openLoginActivity(int errorCode, String account, String password) {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        if (errorCode != -1) {
            intent.putExtra("code", errorCode);
            intent.putExtra("usr", account);
            intent.putExtra("pwd", password);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Sets the cached DDNS endpoint for this hardware id on the pipe client before the request,
     * then logs into the device through the local secure client. The navigator callbacks only set
     * jumpTarget. The jumpToTarget call after navigateAfterLogin uses whatever target is set when
     * it returns, which is otherwise the device-login target that loginCloud set.
     */
    private void loginDevice(final DeviceBean.Device device) {
        // 通道 ddns
        DDNSBean ddns = DdnsStore.getDdns(device.hardware_id);
        if (ddns != null) {
            // 通道提前初始化
            ArsPipeClient.getInstance().setDdns(ddns.getPcsId(), ddns.getPcs_ddns_domain(), ddns.getPcs_ddns_port());
        }
        // The current connectivity is sent with the login request.
        final boolean netSet = NetworkUtils.isNetworkConnected(asFragmentActivity());
        deviceDisposable = RetrofitClient.getLocalSecure().execute(this, new MobileLogin(device, netSet), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // 登录成功，跳转到对应的页面
                ArsCloudSessionBean session = (ArsCloudSessionBean) baseResponse.getData();
                PcsLoginNavigator.navigateAfterLogin(SplashActivity.this, session, device,
                        new PcsLoginNavigator.DoneCallback() {
                            @Override
                            public void onDone() {
                                // Device session ready: go to the main screen.
                                jumpTarget = new JumpTarget(SplashActivity.this, 5, false, -1, null, null, null);
                            }
                        },
                        new PcsLoginNavigator.Callback2() {
                            @Override
                            public void onCallback() {
                                jumpTarget = new JumpTarget(SplashActivity.this, 0, false, -1, null, null, null);
                            }
                        },
                        new PcsLoginNavigator.InitCallback() {
                            @Override
                            public void onDone() {
                                jumpTarget = new JumpTarget(SplashActivity.this, 3, false, -1, null, null, null);
                            }

                            @Override
                            public void onMode(String mode) {
                                // The mode string becomes an int in openInitializeDeviceActivity,
                                // so it must be numeric or parseInt throws NumberFormatException.
                                jumpTarget = new JumpTarget(SplashActivity.this, 4, false, -1, null, null, mode);
                            }
                        },
                        new LvmAbnormalDialog.LvmAbnormalCallback() {
                            @Override
                            public void onRetry() {
                                // Runs the whole device login again, replacing deviceDisposable;
                                // no jump happens until that new attempt finishes.
                                loginDevice(device);
                            }

                            @Override
                            public void onClose() {
                                // Closing the dialog jumps at once to device login without scan.
                                jumpTarget = new JumpTarget(SplashActivity.this, 0, false, -1, null, null, null);
                                jumpToTarget();
                            }
                        });
                jumpToTarget();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                switch (errorCode) {
                    // 15031: the device is restarting, so show a toast and fall back to the device
                    // login screen.
                    case 15031:
                        // 存储正在重启
                        UiUtil.showShortToast(getString(R.string.device_resetting));
                        jumpTarget = new JumpTarget(SplashActivity.this, 0, false, -1, null, null, null);
                        jumpToTarget();
                        break;
                    // 15032 and 10008 return without setting a target, without jumping and without
                    // the base onFailure handling, so the splash and spinner stay as they are.
                    case 15032:
                        return;
                    case 10008:
                        return;
                    default:
                        // 其他错误时跳转的目标
                        super.onFailure(errorCode, errorMsg);
                        jumpTarget = new JumpTarget(SplashActivity.this, 0, false, -1, null, null, null);
                        jumpToTarget();
                        break;
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Transport errors get the base handling, then the same device login fallback.
                super.onError(throwable);
                // 登录失败时需要执行
                jumpTarget = new JumpTarget(SplashActivity.this, 0, false, -1, null, null, null);
                jumpToTarget();
            }
        });

    }

    private void openInitializeDeviceActivity(String mode) {
        Intent intent = new Intent(SplashActivity.this, InitializeDeviceActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, this activity included, so no
        // finish() is needed here; the same holds for the main and PCS initialization screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("mode", Integer.parseInt(mode));
        startActivity(intent);
    }

    private void openLoginPcsActivity(boolean openScan) {
        // openScan is true when the account has no devices or no local records were found offline,
        // so the login screen can start by scanning.
        Intent intent = new Intent(this, LoginPCSActivity.class);
        intent.putExtra("openScan", openScan);
        startActivity(intent);
        finish();
    }

    /**
     * The spinner is found here, and resolveNextStep and jumpToTarget use it, so they must only
     * run after this method. Both are reached only through the delayed task below or through the
     * app-lock result that this task starts.
     */
    private void startSplash() {
        if (started) {
            return;
        }
        started = true;
        loadingView = (JuhuaLoadingView) findView(R.id.juhua_splash);
        // 启动文件扫描服务
        startService(new Intent(asFragmentActivity(), ScanFileService.class));

        // Runs before the delay so the MQTT service has the certificate path before any topic
        // subscription in loginCloud.
        prepareMqttCertificate();

        // Emits once after 1000 ms on the main thread. The app-lock check is made then, not at the
        // time of the call.
        startDisposable = Flowable.just(1).delay(1000L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                // 如果用户已登录，并且已设置应用锁密码，就执行验证流程
                if (AppPreferences.getInstance().isLoggedIn() && !TextUtils.isEmpty(AccountPreferences.getInstance().getAppLockPassword())) {
                    Intent intent = new Intent(asFragmentActivity(), AppLockVerifyActivity.class);
                    startActivityForResult(intent, REQ_APP_LOCK_VERIFY);
                } else {
                    // 一切就绪，开始跳转
                    resolveNextStep();
                }
            }
        });
    }

    /**
     * 将MQTT证书导出到SD卡，并启动ArsMQTTService
     */
    private void prepareMqttCertificate() {
        // 将证书导出到SD卡，供MQTT服务使用
        String caPath = getExternalFilesDir("") + "/";
        // The certificate lives in the app's external files directory and is copied from assets
        // only when no file exists there yet, so later starts reuse it.
        File caFile = new File(caPath + "ca.crt");
        if (!caFile.exists()) {
            InputStream caStream = null;
            FileOutputStream outputStream = null;
            try {
                // The result is only logged; FileOutputStream creates or truncates the file either
                // way.
                Logger2.debug("SplashActivity MQTT ==== ca.crt file create result: " + caFile.createNewFile());
                caStream = getAssets().open("ca.crt");
                outputStream = new FileOutputStream(caFile);
                // Copies in 1024-byte chunks; read returns the count filled, e.g. 1024 then a
                // shorter tail, and -1 at end of stream.
                byte[] buffer = new byte[1024];
                int flag;
                while ((flag = caStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, flag);
                }
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try, so a failure to close one still lets the
                // other close.
                if (caStream != null) {
                    try {
                        caStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // 拷贝完成，启动服务
        String ca_file = caFile.getAbsolutePath();
        Logger2.debug("SplashActivity MQTT ==== certificate path: " + ca_file);
        // The absolute path goes to ArsMQTTService as the "ca_file" string extra.
        Intent intent = new Intent(SplashActivity.this, ArsMQTTService.class);
        Bundle bundle = new Bundle();
        bundle.putString("ca_file", ca_file);
        intent.putExtras(bundle);
        startService(intent);
    }

    /**
     * 配置跳转目标
     */
    private void resolveNextStep() {
        loadingView.setVisibility(View.VISIBLE);
        // The guide shows when the stored last version is below the installed one, e.g. last 12
        // and current 13 gives the guide, while 13 and 13 does not.
        int currentCode = AppPreferences.getInstance().getAppVersionCode();
        long lastCode = AppPreferences.getInstance().getLastVersion();
        boolean needGuided = lastCode < currentCode;
        if (needGuided) {
            jumpTarget = new JumpTarget(SplashActivity.this, 2, false, -1, null, null, null);
        } else if (AppPreferences.getInstance().isLoggedIn()) {
            jumpTarget = new JumpTarget(SplashActivity.this, 1, false, -1, null, null, null);
            // login ArsPipeClient
            Intent intent = new Intent(getApplicationContext(), ArsPipeService.class);
            Bundle bundle = new Bundle();
            String account = AccountPreferences.getInstance().getUsername();
            String password = AccountPreferences.getInstance().getPassword();
            bundle.putString("account", account);
            bundle.putString("password", password);
            bundle.putBoolean("is_login", true);
            intent.putExtras(bundle);
            startService(intent);
            // login Ars Cloud
            loginCloud(account, password);
            return;
        } else {
            // Not logged in: plain login screen, no prefill.
            jumpTarget = new JumpTarget(SplashActivity.this, 1, false, -1, null, null, null);
        }
        jumpToTarget();

    }

    /**
     * 跳转到目标页面
     */
    private void jumpToTarget() {
        Logger2.verbose("adtest skipAD-------------------");
        if (jumpTarget != null) {
            if (adDisposable != null && !adDisposable.isDisposed()) adDisposable.dispose();
            if (loginDisposable != null && !loginDisposable.isDisposed()) loginDisposable.dispose();
            if (deviceDisposable != null && !deviceDisposable.isDisposed()) deviceDisposable.dispose();
            loadingView.setVisibility(View.GONE);
            jumpTarget.executeJump();
        }
    }

    /**
     * Finishes the splash so back does not return to it.
     */
    private void openGuideActivity() {
        Intent intent = new Intent();
        intent.setClass(this, GuideActivity.class);
        startActivity(intent);
        finish();
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void openInitializePcsActivity() {
        Intent intent = new Intent(this, InitializePCSActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_APP_LOCK_VERIFY:
                if (resultCode == Activity.RESULT_OK) {
                    // 应用锁验证成功，继续跳转
                    resolveNextStep();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        deviceDao = new RecordRepository();
        userDao = new CcsUserStore();
        // The share intent is copied to the application-wide field only when present, so an
        // earlier value is not cleared by a plain launch.
        if (getIntent().getParcelableExtra("shareIntent") != null) {
            ArsCloudApplication.pendingIntent = getIntent().getParcelableExtra("shareIntent");
        }
    }

    @Override
    protected void onDestroy() {
        Logger2.info("Splash activity onDestroy");
        Logger2.verbose("adtest" + "jump------------------onDestroy");
        if (startDisposable != null && !startDisposable.isDisposed()) startDisposable.dispose();
        if (adDisposable != null && !adDisposable.isDisposed()) adDisposable.dispose();
        if (loginDisposable != null && !loginDisposable.isDisposed()) loginDisposable.dispose();
        if (deviceDisposable != null && !deviceDisposable.isDisposed()) deviceDisposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Runs on every start; the proxy routes the outcome to the annotated methods, and
        // startSplash ignores repeat grants.
        super.onStart();
        MPermissions.requestPermissions(SplashActivity.this, PERMISSION_REQUEST_CODE, permissions);
    }

    @PermissionGrant(PERMISSION_REQUEST_CODE)
    public void onStoragePermissionGranted() {
        String info = "";
        if (!PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            info = "存储卡读写";
            showPermissionTipDialog(info);
            return;
        }
        if (!PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE, this)) {
            info = "手机配置";
            showPermissionTipDialog(info);
            return;
        }
        startSplash();
    }

    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            case DIALOG_TYPE_REQ_PERMISSION:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openPermissionSettings(SplashActivity.this);
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                        finish();
                    }
                });
                break;
        }
    }

    @PermissionDenied(PERMISSION_REQUEST_CODE)
    public void onStoragePermissionDenied() {
        if (!PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
            showPermissionTipDialog("存储卡读写");
            return;
        }
        if (!PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE, this)) {
            showPermissionTipDialog("手机配置");
            return;
        }
    }

    /**
     * 使用公有云账号进行登录
     */
    public void loginCloud(final String userName, final String password) {
        loginDisposable = RetrofitClient.getDefault().execute(this, new MobileLoginRequest(userName,
                password), new BaseCallback() {

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // false on the online path; onError sets it true on the offline path.
                ArsCloudApplication.isDebugMode = false;
                device = (DeviceBean) baseResponse.getData();

                // 记录最后登录的公有云账号
                if (!TextUtils.isEmpty(AppPreferences.getInstance().getLastArsUid()) && !device.userinfo.id.equals(AppPreferences.getInstance().getLastArsUid())) {
                    SessionCleaner.clean();
                }
                AppPreferences.getInstance().setLastArsUid(device.userinfo.id);

                // user session
                AccountPreferences.getInstance().setArsSession(device.user_session);
                AccountPreferences.getInstance().saveUser(device.userinfo);
                // Clears the selected device before a device login sets a new one.
                AccountPreferences.getInstance().setPcsId(null);
                // 保存账号登录信息
                SessionManager.saveAccount(device, password);
                AppPreferences.getInstance().updateAccountAvatar(userName, device.userinfo.avatar);

                // MQTT Subscribe topics
                List<String> topics = new ArrayList<>();
                topics.add(ArsMQTTClient.multicastUserWildcard(device.userinfo.id));
                topics.add(ArsMQTTClient.multicastUserAllTopic());
                topics.add(ArsMQTTClient.unicastClientWildcard(DeviceUtils.getDeviceId()));
                ArsMQTTClient.getInstance().subscribeAll(topics);

                boolean noDevice = true;
                Logger2.debug("未检测到默认设备 -- > 进入设备列表");
                if (null != device.devicelist && !device.devicelist.isEmpty()) {
                    noDevice = false;
                }
                // Fallback target: device login, with scan opened when the account has no devices.
                jumpTarget = new JumpTarget(SplashActivity.this, 0, noDevice, -1, null, null, null);

                // Logs into the device whose id equals default_storage_id, and loginDevice then
                // does the jump. With no default id or no match, the fallback jump happens
                // instead.
                if (!noDevice && !TextUtils.isEmpty(device.userinfo.default_storage_id)) {
                    for (DeviceBean.Device d : device.devicelist) {
                        if (device.userinfo.default_storage_id.equals(d.id)) {
                            loginDevice(d);
                            return;
                        }
                    }
                }
                jumpToTarget();
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // Code 1 opens the login screen with the error code and the entered credentials;
                // other codes get the base handling and a plain login screen.
                if (errorCode == 1) {
                    jumpTarget = new JumpTarget(SplashActivity.this, 1, false, errorCode, userName, password, null);
                } else {
                    // other error codes
                    super.onFailure(errorCode, errorMsg);
                    jumpTarget = new JumpTarget(SplashActivity.this, 1, false, -1, null, null, null);
                }
                jumpToTarget();
            }

            @Override
            public void onError(Throwable throwable) {
                Logger2.error("公有云登录：" + throwable.getMessage());
                ArsCloudApplication.isDebugMode = true;
                // 获取本地记录
                List<PcsInfo> list = RecordRepository.getRecords(userName);
                // No local device records for this account: device login with scan opened.
                if (list == null || list.isEmpty()) {
                    jumpTarget = new JumpTarget(SplashActivity.this, 0, true, -1, null, null, null);
                    jumpToTarget();
                    return;
                }
                // 获取本地公有云账号信息
                CcsUser user = userDao.getCcsUser(userName);
                if (user == null) {
                    jumpToTarget();
                    return;
                }
                // 获取本地密码
                String localPassword = user.getPwd();

                // The cached password must equal the one used for the cloud attempt, or no cached
                // session is restored.
                if (!password.equals(localPassword)) {
                    jumpToTarget();
                    return;
                }

                // 记录最后登录的公有云账号
                if (!TextUtils.isEmpty(AppPreferences.getInstance().getLastArsUid()) && !user.getSex().equals(AppPreferences.getInstance().getLastArsUid())) {
                    SessionCleaner.clean();
                }
                AppPreferences.getInstance().setLastArsUid(user.getSex());

                // user session
                AccountPreferences.getInstance().setArsSession(user.getNickName());
                AccountPreferences.getInstance().setPcsId(null);
                DeviceBean.User cloudUser = new DeviceBean.User(user.getAvatar(), user.getSession(), user.getSex(), user.getHxUserName(), user.getHxUserSession(), user.getDefaultPcsId(), user.getUid(), user.getRegTime(), user.getAccount());
                AccountPreferences.getInstance().saveUser(cloudUser);
                AppPreferences.getInstance().updateAccountAvatar(userName, user.getAvatar());

                // MQTT Subscribe topics
                List<String> topics = new ArrayList<>();
                topics.add(ArsMQTTClient.multicastUserWildcard(user.getSex()));
                topics.add(ArsMQTTClient.multicastUserAllTopic());
                topics.add(ArsMQTTClient.unicastClientWildcard(DeviceUtils.getDeviceId()));
                ArsMQTTClient.getInstance().subscribeAll(topics);

                String session = user.getSession();
                if (TextUtils.isEmpty(session)) {
                    jumpToTarget();
                    return;
                }
                // 查询最后使用的设备信息，跳转到最后使用的设备
                PcsInfo pcsInfo = deviceDao.findRecord(userName, session);
                if (pcsInfo == null) {
                    jumpToTarget();
                    return;
                }
                DeviceBean.Device lastDevice = SessionManager.toDevice(pcsInfo);
                loginDevice(lastDevice);
            }
        });
    }


}
