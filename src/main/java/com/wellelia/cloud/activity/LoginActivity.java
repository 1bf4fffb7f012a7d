/*
 * Runs the phone-number login screen. Saved accounts prefill the form, and both the login button
 * and the keyboard Done action first request READ_PHONE_STATE under code 2; only the grant
 * callback calls login, which validates input, starts ArsPipeService and calls performLogin. A
 * successful cloud login stores the session and account, subscribes MQTT topics, then opens the
 * PCS screen with scanning (no devices) or logs into the default device through loginWithDevice. A
 * network error falls back to a locally cached user with the same password and that user's
 * recorded device. Server code 1 leads to device verification and code 2 to a captcha.
 */
package com.wellelia.cloud.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.account.AccountLockActivity;
import com.wellelia.cloud.activity.account.FAQActivity;
import com.wellelia.cloud.activity.account.FindPwdActivity;
import com.wellelia.cloud.activity.account.LoginVerifyActivity;
import com.wellelia.cloud.activity.account.register.RegisterActivity;
import com.wellelia.cloud.adapter.AccountAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.CcsUser;
import com.wellelia.cloud.cache.db.PcsInfo;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.cache.db.dao.DdnsStore;
import com.wellelia.cloud.cache.db.dao.RecordRepository;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.LvmAbnormalDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DDNSBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.PreferenceAccount;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.MobileLogin;
import com.wellelia.cloud.retrofit.base.MobileLoginRequest;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.service.ArsPipeService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.ui.CaptchaLoader;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.ui.SessionManager;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.DeviceUtils;
import com.wellelia.cloud.util.FileNameValidator;
import com.wellelia.cloud.util.SessionCleaner;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.JuhuaLoadingView;
import com.wellelia.cloud.widget.ClearEditText;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView avatarView;
    private ImageView accountListArrow;
    private ListView accountListView;
    private View accountListUnderFrame;
    private ClearEditText usernameEdit, passwordEdit, verifyCodeEdit;
    private ImageView verifyCodeImage;
    private LinearLayout verifyCodeLayout;
    private View verifyCodeDivider;
    private TextView rememberPwdView;

    private JuhuaLoadingView loadingView;
    /**
     * Saved accounts from AppPreferences. initViews prefills from index 0, the username watcher
     * matches against them, and the adapter's delete callback removes entries from this same list.
     */
    private List<PreferenceAccount> accounts;
    private CcsUserStore accountDao;
    private CaptchaLoader captchaLoader;
    /**
     * Set true after the first failure with code 2 and never reset in this class. From then on
     * login demands a captcha and performLogin sends the four-argument request.
     */
    private boolean verifyCodeRequired = false;
    /**
     * Response of the last successful cloud login. Its devicelist and userinfo decide which screen
     * or device comes next.
     */
    private DeviceBean device;


    /**
     * Logs into one storage device through the local secure client. A cached DDNS record for the
     * device's hardware id is handed to ArsPipeClient first. Every outcome except a successful
     * navigation falls back to the PCS login screen without scanning, and each callback hides the
     * spinner that performLogin or the offline path left visible.
     */
    private void loginWithDevice(final DeviceBean.Device device) {
        DDNSBean ddns = DdnsStore.getDdns(device.hardware_id);
        if (ddns != null) {
            ArsPipeClient.getInstance().setDdns(ddns.getPcsId(), ddns.getPcs_ddns_domain(), ddns.getPcs_ddns_port());
        }
        boolean isWired = NetworkUtils.isWiredNetwork(asFragmentActivity());
        RetrofitClient.getLocalSecure().request(this, new MobileLogin(device, isWired), new BaseCallback() {
            @Override
            public void onError(Throwable error) {
                super.onError(error);
                launchPcsLoginWithoutScan();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                // Only this code replaces the base failure handling with a specific toast. Both
                // branches still fall back to the PCS screen.
                if (errorCode == 15031) {
                    //设备处于重启状态
                    UiUtil.showShortToast(getString(R.string.device_resetting));
                } else {
                    super.onFailure(errorCode, error);
                }
                launchPcsLoginWithoutScan();
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(BaseResponse baseBean) {
                ArsCloudSessionBean sessionBean = (ArsCloudSessionBean) baseBean.getData();
                // PcsLoginNavigator decides where the new session leads. Its callback and the LVM
                // dialog's close both fall back to PCS login, while retry calls loginWithDevice
                // again with the same device, as often as the user retries.
                PcsLoginNavigator.navigateAfterLogin(LoginActivity.this, sessionBean, device, null, new PcsLoginNavigator.Callback2() {
                    @Override
                    public void onCallback() {
                        launchPcsLoginWithoutScan();
                    }
                }, null, new LvmAbnormalDialog.LvmAbnormalCallback() {
                    @Override
                    public void onRetry() {
                        loginWithDevice(device);
                    }

                    @Override
                    public void onClose() {
                        launchPcsLoginWithoutScan();
                    }
                });
                // The spinner is hidden right after handing off to the navigator, not when
                // navigation completes.
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the saved avatar when the text exactly equals a saved account name, otherwise hides
     * the avatar view. Called only from fillAccount.
     */
    private void updateAvatar(String account) {
        for (PreferenceAccount item : accounts) {
            if (item.account.equals(account)) {
                avatarView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadDefault(asFragmentActivity(), item.avatar, avatarView);
                return;
            }
        }
        avatarView.setVisibility(View.GONE);
    }

    /**
     * Writes an account and password into the fields with both cursors at the end. Setting the
     * username fires the watcher (when accounts exist), which runs updateAccountState, but the
     * final setRememberChecked wins: remember is checked exactly when pwd is non-empty, so a saved
     * account with a null pwd ends up unchecked.
     */
    private void fillAccount(String account, String pwd) {
        updateAvatar(account);
        usernameEdit.setText(account);
        usernameEdit.setSelection(account.length());
        passwordEdit.requestFocus();
        passwordEdit.setText(pwd);
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        setRememberChecked(!TextUtils.isEmpty(pwd));
    }

    /**
     * The checked state lives in the view's tag as a Boolean. isRememberChecked reads it back and
     * treats a missing tag as unchecked.
     */
    private void setRememberChecked(boolean checked) {
        rememberPwdView.setCompoundDrawablesWithIntrinsicBounds(0, 0, checked ? R.drawable.checkbox_login_checked : R.drawable.checkbox_login_uncheck, 0);
        rememberPwdView.setTag(checked);
    }

    /**
     * Runs on every username edit. A saved account restores its remember state from whether a
     * password is stored and shows its avatar. Any other text, including a prefix of a saved name,
     * unchecks remember and hides the avatar.
     */
    private void updateAccountState(String account) {
        for (PreferenceAccount item : accounts) {
            if (item.account.equals(account)) {
                setRememberChecked(!TextUtils.isEmpty(item.getPwd()));
                avatarView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadDefault(asFragmentActivity(), item.avatar, avatarView);
                return;
            }
        }
        setRememberChecked(false);
        avatarView.setVisibility(View.GONE);
    }

    private void startVerifyActivity(String username, String pwd) {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, LoginVerifyActivity.class);
        intent.putExtra("usr", username);
        intent.putExtra("pwd", pwd);
        // Request code 0x1000 is handled in onActivityResult, which logs into the returned device
        // or falls back to the PCS screen.
        startActivityForResult(intent, 0x1000);
    }


    /**
     * first=true asks the PCS screen to open its scanner, used when the account has no bound
     * device. finish() closes this screen in every case.
     */
    private void launchPcsLogin(boolean first) {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, LoginPCSActivity.class);

        if (first) {
            intent.putExtra("openScan", true);
        }
        startActivity(intent);
        finish();
    }

    private void initViews() {
        avatarView = (ImageView) findView(R.id.avatarView);
        accountListArrow = (ImageView) findView(R.id.accountListArrow);
        accountListView = (ListView) findView(R.id.accountListView);
        accountListUnderFrame = findView(R.id.accountListUnderFrame);
        usernameEdit = (ClearEditText) findView(R.id.et_username);
        passwordEdit = (ClearEditText) findView(R.id.et_pwd);
        verifyCodeEdit = (ClearEditText) findView(R.id.et_verify_code);
        verifyCodeImage = (ImageView) findView(R.id.img_verify_code);
        verifyCodeLayout = (LinearLayout) findView(R.id.verify_code_layout);
        verifyCodeDivider = findView(R.id.verify_code_divider);
        loadingView = (JuhuaLoadingView) findView(R.id.juhua_login);
        rememberPwdView = (TextView) findView(R.id.tv_remember_pwd);

        findView(R.id.btn_login).setOnClickListener(this);
        findView(R.id.tv_register).setOnClickListener(this);
        findView(R.id.btn_problem).setOnClickListener(this);
        rememberPwdView.setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);
        // Puts the spinner just right of screen centre, for example 540 + 30 = 570 px on a 1080 px
        // wide screen where dpToPx(10) gives 30 px.
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
        layoutParams1.leftMargin = DeviceInfo.getScreenWidth((Context) this) / 2 + DeviceInfo.dpToPx(this, 10.0F);
        loadingView.setLayoutParams(layoutParams1);


        // Without saved accounts the dropdown arrow stays hidden and no watcher, adapter or item
        // listener is installed.
        if (accounts.isEmpty()) {
            accountListArrow.setVisibility(View.GONE);
        } else {
            accountListArrow.setVisibility(View.VISIBLE);
            accountListArrow.setOnClickListener(this);
            usernameEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateAccountState(s.toString());
                }
            });
            accountListView.setAdapter(new AccountAdapter(new AccountAdapter.OnAccountDeleteListener() {
                @Override
                public void onAccountDelete(PreferenceAccount item) {
                    // Removing the last entry hides the arrow and collapses the list, so an empty
                    // dropdown is never left open.
                    accounts.remove(item);
                    if (accounts.isEmpty()) {
                        accountListArrow.setVisibility(View.GONE);
                        collapseAccountList();
                    }
                }
            }));
            accountListView.setOnItemClickListener(this);
        }
        // Prefills the form with the first saved account, password included when one was stored.
        if (accounts != null && !accounts.isEmpty()) {
            PreferenceAccount lastAccount = accounts.get(0);
            fillAccount(lastAccount.account, lastAccount.getPwd());
        }

        //设置登录输入框的软键盘回车监听
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //判断是否为回车键
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Pressing Done in the password field takes the same permission route as the
                    // login button, so login still runs only from the grant callback.
                    MPermissions.requestPermissions(LoginActivity.this, 2, Manifest.permission.READ_PHONE_STATE);
                    return true;
                }
                return false;
            }
        });
        verifyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //判断是否为回车键
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Same as the password field: Done on the captcha field starts the permission
                    // request rather than logging in directly.
                    MPermissions.requestPermissions(LoginActivity.this, 2, Manifest.permission.READ_PHONE_STATE);
                    return true;
                }
                return false;
            }
        });
        // Runs last, so the offline notice appears over the already prefilled form when the intent
        // carries onConflict=true.
        showConflictDialog();
    }

    private void showConflictDialog() {
        if (getIntent() != null && getIntent().getBooleanExtra("onConflict", false)) {
            // A non-cancelable notice with only a confirm button, reported to this activity under
            // id 0x7d6.
            SimpleAlertDialog.newInstance()
                    .setTitle("下线通知")
                    .setMessage("你的账号在其他手机登录")
                    .setConfirmText(R.string.confirm)
                    .setShowCancelBtn(false)
                    .setDialogCancelable(false)
                    .setCancelOutside(false)
                    .setListener(this, 0x7d6)
                    .show(getSupportFragmentManager(), "dialog_offline_tip");
        }
    }

    /**
     * Arrow icon, list and under-frame change together; the under-frame is visible only while the
     * list is collapsed.
     */
    private void expandAccountList() {
        accountListArrow.setImageResource(R.drawable.ic_arrow_up_blue);
        accountListView.setVisibility(View.VISIBLE);
        accountListUnderFrame.setVisibility(View.GONE);
    }

    private void collapseAccountList() {
        accountListArrow.setImageResource(R.drawable.ic_arrow_down_blue);
        accountListView.setVisibility(View.GONE);
        accountListUnderFrame.setVisibility(View.VISIBLE);
    }

    private boolean isRememberChecked() {
        Object tag = rememberPwdView.getTag();
        return tag != null ? (boolean) tag : false;
    }

    /**
     * Used after the first code-2 failure. It reveals the captcha row and marks the captcha as
     * required before loading the first image.
     */
    private void showVerifyCode() {
        verifyCodeLayout.setVisibility(View.VISIBLE);
        verifyCodeDivider.setVisibility(View.VISIBLE);
        verifyCodeRequired = true;
        refreshCaptcha();
    }

    /**
     * The CaptchaLoader is created once and then reused. Each call loads an image for the current
     * trimmed username, including when the image is tapped.
     */
    private void refreshCaptcha() {
        String usr = usernameEdit.getText().toString().trim();
        if (captchaLoader == null) {
            captchaLoader = new CaptchaLoader(verifyCodeImage);
        }
        captchaLoader.loadCaptcha(usr);
    }

    private void launchPcsLoginWithoutScan() {
        launchPcsLogin(false);
    }

    /**
     * Checks run in order: phone format, empty account, empty password, then the captcha only if
     * required. Each failure shakes the field involved and stops. When all pass, ArsPipeService is
     * started with the account, password and is_login=true, and the cloud request is sent at the
     * same time.
     */
    private void login(boolean remember) {
        String account = usernameEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();

        final boolean b = FileNameValidator.isValidPhone(account);
        if (!b) {
            usernameEdit.shake();
            showToastResource(R.string.input_phone_error);
            return;
        }
        if (TextUtils.isEmpty(account)) {
            usernameEdit.shake();
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            passwordEdit.shake();
            return;
        }
        // The captcha field is checked only once the server has asked for it.
        if (verifyCodeRequired && TextUtils.isEmpty(verifyCodeEdit.getText().toString().trim())) {
            verifyCodeEdit.shake();
            return;
        }
        Intent intentPipe = new Intent(getApplicationContext(), ArsPipeService.class);
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        bundle.putString("password", pwd);
        bundle.putBoolean("is_login", true);
        intentPipe.putExtras(bundle);
        startService(intentPipe);
        performLogin(account, pwd, remember);
    }

    /**
     * Called for code 2. The permission is checked again, and login uses the current state of the
     * remember toggle. Without the permission, the tip dialog is shown.
     */
    @PermissionGrant(2)
    public void onPhoneStatePermissionGranted() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_PHONE_STATE, this)) {
            login(isRememberChecked());
        } else {
            showPermissionTipDialog("手机配置");
        }
    }

    @Override
    public void onBind(AlarmViewHelper viewHolder, BaseAlarmDialog alarmDialog) {
        super.onBind(viewHolder, alarmDialog);
        // For alarm dialogs of type 2026, confirm opens the app's permission settings, and both
        // buttons dismiss with state loss allowed.
        switch (alarmDialog.getType()) {
            case 2026:
                viewHolder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionHelper.openPermissionSettings(asFragmentActivity());
                        alarmDialog.dismissAllowingStateLoss();
                    }
                });
                viewHolder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alarmDialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    /**
     * Shows the spinner and sends the login request, with the captcha and flag 1 added once the
     * captcha is required. Every path that leaves this screen or ends the attempt hides the
     * spinner, either here or in loginWithDevice.
     */
    public void performLogin(final String account, final String pwd, final boolean remember) {
        loadingView.setVisibility(View.VISIBLE);
        MobileLoginRequest request;
        if (verifyCodeRequired) {
            String verifyCode = verifyCodeEdit.getText().toString().trim();
            request = new MobileLoginRequest(account, pwd, verifyCode, 1);
        } else {
            request = new MobileLoginRequest(account, pwd);
        }
        RetrofitClient.getInstance().request(LoginActivity.this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse baseBean) {
                // A successful online login clears the flag that the offline fallback sets.
                ArsCloudApplication.isDebugMode = false;
                device = (DeviceBean) baseBean.getData();
                //如果不是同一个账号
                if ((!TextUtils.isEmpty(AppPreferences.getInstance().getLastArsUid())) && (!device.userinfo.id.equals(AppPreferences.getInstance().getLastArsUid()))) {
                    SessionCleaner.clean();
                }
                AppPreferences.getInstance().setLastArsUid(device.userinfo.id);
                AccountPreferences.getInstance().setArsSession(device.user_session);
                AccountPreferences.getInstance().saveUser(device.userinfo);
                AccountPreferences.getInstance().setPassword(pwd);
                AccountPreferences.getInstance().setPcsId(null);
                SessionManager.saveAccount(device, pwd);
                // The password is kept in the saved-account list only when remember is checked.
                // The avatar is kept either way for the dropdown.
                PreferenceAccount preferenceAccount = new PreferenceAccount(account, remember ? pwd : null, device.userinfo.avatar);
                AppPreferences.getInstance().addAccount(preferenceAccount);
                //订阅Topics
                List<String> topics = new ArrayList<>();
                // Three topics: wildcards for this user id, the topic for all users, and the
                // unicast wildcard for this handset's device id.
                topics.add(ArsMQTTClient.multicastUserWildcard(device.userinfo.id));
                topics.add(ArsMQTTClient.multicastUserAllTopic());
                topics.add(ArsMQTTClient.unicastClientWildcard(DeviceUtils.getDeviceId()));
                ArsMQTTClient.getInstance().subscribeAll(topics);

                // With no bound device, the PCS screen opens with scanning. Otherwise only the
                // device whose id equals default_storage_id is logged into. An empty default, or
                // no matching id, falls back to the PCS screen without scanning.
                if (device.devicelist == null || device.devicelist.isEmpty()) {
                    //没有绑定硬盘
                    launchPcsLogin(true);
                } else {
                    //绑定过硬盘
                    if (!TextUtils.isEmpty(device.userinfo.default_storage_id)) {
                        for (DeviceBean.Device item : device.devicelist) {
                            if (device.userinfo.default_storage_id.equals(item.id)) {
                                loginWithDevice(item);
                                // Returning leaves the spinner visible; loginWithDevice's
                                // callbacks hide it.
                                return;
                            }
                        }
                    }
                    launchPcsLoginWithoutScan();
                }
                // Reached only after launchPcsLogin, which has already called finish().
                loadingView.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                loadingView.setVisibility(View.GONE);
                //errorCode为1不允许登陆，要先做设备验证
                if (errorCode == 1) {//未验证设备
                    startVerifyActivity(account, pwd);
                } else if (errorCode == 2) {
                    if (verifyCodeRequired) {
                        super.onFailure(errorCode, errorMsg);
                        refreshCaptcha();
                        //验证码不正确
                    } else {
                        showVerifyCode();
                    }
                } else {
                    super.onFailure(errorCode, errorMsg);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Offline fallback when the request itself fails. It sets the debug flag, then
                // looks up the cached user by the trimmed account. Only an exact match between the
                // typed password and the cached one restores a session from cached fields and
                // tries the recorded device.
                super.onError(e);
                boolean requestAutoLogin = false;
                ArsCloudApplication.isDebugMode = true;
                CcsUser ccsUser = accountDao.getCcsUser(account);
                //自动登录
                if (ccsUser != null) {
                    String rawPwd = ccsUser.getPwd();
                    if (pwd.equals(rawPwd)) {
                        // Same clean rule as the online path, with the cached getSex() value
                        // standing as the user id.
                        if (!TextUtils.isEmpty(AppPreferences.getInstance().getLastArsUid())
                                && !ccsUser.getSex().equals(AppPreferences.getInstance().getLastArsUid())) {
                            SessionCleaner.clean();
                        }
                        AppPreferences.getInstance().setLastArsUid(ccsUser.getSex());
                        AccountPreferences.getInstance().setArsSession(ccsUser.getNickName());
                        AccountPreferences.getInstance().setPcsId(null);
                        // Rebuilds a DeviceBean.User from the cached columns, so
                        // AccountPreferences holds the same shape as after an online login.
                        DeviceBean.User user = new DeviceBean.User(ccsUser.getAvatar(), ccsUser.getSession(), ccsUser.getSex(), ccsUser.getHxUserName(),
                                ccsUser.getHxUserSession(), ccsUser.getDefaultPcsId(), ccsUser.getUid(), ccsUser.getRegTime(), ccsUser.getAccount());
                        AccountPreferences.getInstance().saveUser(user);
                        AccountPreferences.getInstance().setPassword(pwd);
                        AppPreferences.getInstance().updateAccountAvatar(account, ccsUser.getAvatar());
                        //订阅Topics
                        List<String> topics = new ArrayList<>();
                        topics.add(ArsMQTTClient.multicastUserWildcard(ccsUser.getSex()));
                        topics.add(ArsMQTTClient.multicastUserAllTopic());
                        topics.add(ArsMQTTClient.unicastClientWildcard(DeviceUtils.getDeviceId()));
                        ArsMQTTClient.getInstance().subscribeAll(topics);

                        // Looks up the device recorded for this account and getSession() value.
                        // When one is found, loginWithDevice takes over and the spinner is left
                        // for its callbacks to hide.
                        RecordRepository recordRepository = new RecordRepository();
                        String recordUserId = ccsUser.getSession();
                        if (!TextUtils.isEmpty(recordUserId)) {
                            final PcsInfo record = recordRepository.findRecord(account, recordUserId);
                            if (record != null) {
                                final DeviceBean.Device device = SessionManager.toDevice(record);
                                loginWithDevice(device);
                                requestAutoLogin = true;
                                return;
                            }
                        }
                    }
                }
                // Reached when there is no cached user, the password differs, or no record exists.
                // The spinner is hidden and the user stays on the form.
                if (!requestAutoLogin) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    @PermissionDenied(2)
    public void onPhoneStatePermissionDenied() {
        // Denial shows the same tip dialog as a grant that failed the recheck.
        showPermissionTipDialog("手机配置");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of device verification. OK clears the debug flag and logs into the returned
            // device, or opens the PCS screen when no device came back. Any other result leaves
            // the form as it was.
            case 0x1000: {
                if (resultCode == RESULT_OK) {
                    ArsCloudApplication.isDebugMode = false;
                    if (data != null) {
                        final DeviceBean.Device device = (DeviceBean.Device) data.getParcelableExtra("device");
                        if (device != null) {
                            loginWithDevice(device);
                            return;
                        }
                    }
                    launchPcsLoginWithoutScan();
                }
                break;
            }
            case 0x1010: {
                // Registration returns a name and password. They are filled in and login starts
                // through the permission request, using whatever remember state is current.
                if (resultCode == RESULT_OK && data != null) {
                    String account = data.getStringExtra("name");
                    String pwd = data.getStringExtra("pwd");
                    usernameEdit.setText(account);
                    passwordEdit.setText(pwd);
                    MPermissions.requestPermissions(LoginActivity.this, 2, Manifest.permission.READ_PHONE_STATE);
                }
                break;
            }
        }
    }

    /**
     * Sends the task to the background instead of finishing, so back never leaves this screen for
     * an earlier activity.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accountListArrow: {
                if (accountListView.isShown()) {
                    collapseAccountList();
                } else {
                    expandAccountList();
                }
                break;
            }
            case R.id.btn_login: {
                MPermissions.requestPermissions(LoginActivity.this, 2, Manifest.permission.READ_PHONE_STATE);
                break;
            }
            case R.id.tv_register: {
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivityForResult(intent, 0x1010);
                break;
            }
            // These ids are not wired in initViews. They reach this method through other listeners
            // that are given this activity, such as the problem bottom sheet below.
            case R.id.find_pwd_btn: {
                Intent intent = new Intent(this, FindPwdActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.img_verify_code: {
                refreshCaptcha();
                break;
            }
            case R.id.btn_problem: {
                final LinearBottomSheetDialog linearBottomSheetDialog = new LinearBottomSheetDialog(this, R.layout.dialog_login_problem);
                linearBottomSheetDialog.setClickListener(this);
                linearBottomSheetDialog.show();
                break;
            }
            case R.id.faq_btn: {
                Intent intent = new Intent(this, FAQActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.account_lock_btn: {
                Intent intent = new Intent(this, AccountLockActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.tv_remember_pwd: {
                setRememberChecked(!isRememberChecked());
                break;
            }
        }
    }

    /**
     * accountDao and accounts must be set before initViews, which reads accounts. An intent with
     * code=1 goes straight to device verification using the usr and pwd extras, the same path as a
     * code-1 login failure.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTranslucentStatusBar();
        accountDao = new CcsUserStore();
        accounts = AppPreferences.getInstance().getAccountList();
        initViews();
        ArsCloudApplication.isDebugMode = false;
        if (getIntent().getIntExtra("code", -1) == 1) {
            startVerifyActivity(getIntent().getStringExtra("usr"), getIntent().getStringExtra("pwd"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Collapses the list, then fills the chosen account. Setting the username fires the
        // watcher, but fillAccount sets the remember state last.
        collapseAccountList();
        PreferenceAccount item = (PreferenceAccount) parent.getItemAtPosition(position);
        fillAccount(item.account, item.getPwd());
    }
}
