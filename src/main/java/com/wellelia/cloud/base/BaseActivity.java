/*
 * Provides the shared behaviour that screens extend: binding the toolbar after setContentView, a
 * reusable loading dialog, a navigation bar built on first use, toasts, confirm-button actions for
 * alarm dialogs, and a list of Rx disposables. Each instance pushes itself onto ActivityStack in
 * onCreate and removes itself in onDestroy. It is registered with ServiceChatManager from onResume
 * until onStop. One network-unavailable dialog is held in a static field shared by every instance,
 * so showing it from one activity replaces the copy owned by another. Permission results reach
 * MPermissions only when a generated proxy class exists for the concrete subclass.
 */
package com.wellelia.cloud.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.application.ActivityStack;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.NetworkUngelivableDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.ui.NavBar;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.LifecycleUtil;
import com.wellelia.cloud.util.UiUtil;
import com.uber.autodispose.AutoDisposeConverter;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionProxy;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity implements BaseAlarmDialog.OnBindListener {

    /**
     * Static, so only one network dialog exists across all activities; it is replaced when another
     * activity's fragment manager shows it, and cleared in onDestroy when its owning activity goes
     * away.
     */
    private static NetworkUngelivableDialog networkDialog;
    /**
     * Created lazily by addDisposables and stays null until the first call.
     */
    private List<Disposable> disposables;
    private Toolbar toolbar;
    /**
     * Built on the first showLoadingDialog call and reused for every later call.
     */
    private ArsLoadingDialog loadingDialog;
    /**
     * Built on the first getNavigationBar call; showNavigationBar and hideNavigationBar do nothing
     * until then.
     */
    private NavBar navigationBar;

    /**
     * Instantiates the generated permission proxy for the given object, or returns null if there is none.
     */
    private static PermissionProxy findPermissionProxy(Object activity) {
        try {
            // The name comes from the runtime class, so each subclass looks up its own generated
            // class. For a subclass named Foo the lookup is for "Foo$$PermissionProxy". Any
            // failure, such as class not found, not instantiable or wrong type, is swallowed and
            // yields null.
            Class<?> clazz = Class.forName(activity.getClass().getName() + "$$PermissionProxy");
            return (PermissionProxy) clazz.newInstance();
        } catch (Exception e) {
        }
        return null;
    }

    protected FragmentActivity asFragmentActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    private void initToolbar() {
        // Runs from setContentView, so the layout is already inflated; a layout without
        // R.id.toolbar leaves the field null and keeps whatever action bar the theme provides.
        toolbar = findView(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    protected void showBackButton() {

        // getSupportActionBar returns null when neither a toolbar nor a theme action bar is set,
        // so call this after setContentView with a toolbar layout or an action-bar theme.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setTranslucentStatusBar() {
        // The translucent-status flag is applied only on API 21 and above; older devices are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void closeActivity() {
        finish();
    }

    public void showNetworkUnavailableDialog() {
        // A dialog attached to another activity's fragment manager is not reshown here. It is
        // dismissed with state loss allowed, because that activity may already have saved its
        // state, and then dropped so a new one is created below.
        if (networkDialog != null && networkDialog.getFragmentManager() != getSupportFragmentManager()) {
            if (networkDialog.isAdded()) {
                networkDialog.dismissAllowingStateLoss();
            }
            networkDialog = null;
        }
        if (networkDialog == null) {
            networkDialog = new NetworkUngelivableDialog();
        }
        // The fixed tag lets the fragment manager find this dialog by name.
        networkDialog.show(getSupportFragmentManager(), "dialog_network_ungelivable");
    }

    public void dismissNetworkUnavailableDialog() {
        // Dismisses whichever activity's copy is held, no matter which activity makes the call.
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }
    }

    /**
     * The cast is unchecked, so a wrong view type fails with ClassCastException at the caller's
     * assignment rather than inside this method; the catch only rethrows.
     */
    @SuppressWarnings("unchecked")
    public <E extends View> E findChildView(View parentView, int id) {
        try {
            return (E) parentView.findViewById(id);
        } catch (ClassCastException ex) {
            throw ex;
        }
    }

    /**
     * Chooses the confirm-button action by dialog type. Types other than the three handled return
     * early, so no listener is set on the button here.
     */
    @Override
    public void onBind(final AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        OnClickListener confirmClickListener = null;
        switch (dialog.getType()) {
            case 2006:
                confirmClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            case 2028:
                confirmClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This activity finishes first. LoginActivity then starts with NEW_TASK
                        // and CLEAR_TASK, which removes every activity in the task, so login
                        // becomes the only screen.
                        finish();
                        Intent launchIntent = new Intent(dialog.getHostActivity(), LoginActivity.class);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(launchIntent);
                    }
                };
                break;
            case 2009:
                confirmClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();

                        // Stays false when the dialog carries no bundle, and Bundle.getBoolean
                        // also returns false for a missing key.
                        boolean needLogin = false;
                        Bundle bundle = dialog.getBundleData();
                        if (bundle != null) {
                            needLogin = bundle.getBoolean("needLogin");
                        }

                        if (needLogin) {
                            // The launch is posted after UiUtil's default delay and uses the
                            // application instance as context, so it does not need this activity
                            // to be alive when it runs.
                            UiUtil.postWithDefaultDelay(new Runnable() {
                                @Override
                                public void run() {
                                    PcsLoginNavigator.launchPcsList(ArsCloudApplication.getInstance());
                                }
                            });
                        }
                    }
                };
                break;
            default:
                return;
        }
        viewHelper.setOnClickListener(R.id.confirm_btn, confirmClickListener);
    }

    /**
     * Creates the list even for an empty or null argument, so the list is non-null after any call.
     */
    protected final void addDisposables(Disposable... disposables) {
        if (this.disposables == null) {
            this.disposables = new LinkedList<>();
        }
        if (disposables != null && disposables.length > 0) {
            // Flowable.fromArray with no scheduler emits synchronously, so every disposable is in
            // the list before this method returns.
            Flowable.fromArray(disposables)
                    .subscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            BaseActivity.this.disposables.add(disposable);
                        }
                    });
        }
    }

    /**
     * Same unchecked cast as findChildView, searched through this activity's window with
     * findViewById.
     */
    @SuppressWarnings("unchecked")
    protected <E extends View> E findView(int id) {
        try {
            return (E) findViewById(id);
        } catch (ClassCastException ex) {
            throw ex;
        }
    }

    public View inflateView(int layoutId) {
        // With a null parent, the root's layout_* attributes from XML are not applied until the
        // view is added to a parent.
        return LayoutInflater.from(this).inflate(layoutId, null);
    }

    protected void setFlagEnabled(boolean enable) {
    }

    protected void showToastResource(int resId) {
        UiUtil.showShortToastRes(resId);
    }

    protected void showToast(String msg) {
        UiUtil.showShortToast(msg);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    protected void showErrorToast(String errorMessage) {
        UiUtil.showLongToast(errorMessage);
    }

    protected void showPermissionTipDialog(String requestName) {
        // requestName is put into the localized tip text with String.format in the default locale.
        // This activity is registered as the listener with code 2026 for the dialog's callback.
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.need_some_permission_tip), requestName))
                .setConfirmText(R.string.go_set)
                .setCancelText(R.string.cancel)
                .setListener(this, 2026)
                .show(getSupportFragmentManager(), "dialog_permission_tip");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else {
            int rotation = getResources().getConfiguration().orientation;
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start on top of an existing task only brings that task forward
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                // Returning before pushActivity keeps this finished instance out of ActivityStack,
                // while onDestroy still calls removeActivity for it.
                finish();
                return;
            }
        }
        // Each created activity is pushed here and removed in onDestroy, so the count logged there
        // follows the live instances.
        ActivityStack.getInstance().pushActivity(this);
    }

    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        // The shared reference is cleared only when the dialog belongs to this activity. A
        // destroyed activity's dialog is then not kept, while a dialog owned by another activity
        // stays.
        if (networkDialog != null && networkDialog.getActivity() == this) {
            networkDialog = null;
        }
        Logger2.log("appManager count-----------" + ActivityStack.getInstance().getActivityCount());
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button closes this activity; super is still called afterwards and its result
            // is returned.
            case android.R.id.home:
                closeActivity();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (String permisson : permissions) {
            Logger2.log("permisson----------" + permisson);
        }
        for (int grantResult : grantResults) {
            Logger2.log("grantResults----------" + grantResult);
        }
        // The proxy instance is created only to test that a generated class exists for this
        // subclass. MPermissions is called only in that case, and super runs every time.
        PermissionProxy permissionProxy = findPermissionProxy(this);
        if (permissionProxy != null) {
            MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();

        // Registration lasts from onResume to onStop, so a paused screen that is still visible
        // stays registered.
        ServiceChatManager.getInstance().registerActivity(this);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();

        ServiceChatManager.getInstance().unregisterActivity(this);
    }

    /**
     * Hands each stored disposable to RxBus for disposal, and the list keeps its entries
     * afterwards. A list that is null or empty means nothing happens.
     */
    protected final void clearDisposables() {
        if (disposables != null) {
            if (disposables.isEmpty()) {
                return;
            }
            Flowable.fromIterable(disposables)
                    .subscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            RxBus.getInstance().dispose(disposable);
                        }
                    });
        }
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ArsLoadingDialog();
        }
        // Reuses the same dialog instance on every call.
        loadingDialog.showLoading(getSupportFragmentManager());
    }

    @Override
    public void setContentView(int layoutResID) {
        // The toolbar can only be found after inflation, so initToolbar runs after
        // super.setContentView.
        super.setContentView(layoutResID);
        initToolbar();
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Delegates to LifecycleUtil for an AutoDispose converter tied to this activity.
     */
    protected <T> AutoDisposeConverter<T> bindLifecycle() {
        return LifecycleUtil.bindLifecycle(this);
    }

    public NavBar getNavigationBar() {
        if (navigationBar == null) {
            // Wraps the R.id.navigation_bar view of the current content, so the first call must
            // come after setContentView.
            navigationBar = new NavBar(findView(R.id.navigation_bar));
        }
        return navigationBar;
    }

    public NavBar getTitleBar() {
        return getNavigationBar();
    }

    /**
     * Turns on the bar's loading state; this does nothing until getNavigationBar has built the
     * bar.
     */
    public void showNavigationBar() {
        if (navigationBar != null) {
            navigationBar.showLoading();
        }
    }

    public void hideNavigationBar() {
        if (navigationBar != null) {
            navigationBar.hideLoading();
        }
    }
}
