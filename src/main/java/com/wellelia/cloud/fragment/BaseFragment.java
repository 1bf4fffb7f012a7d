/*
 * Base for all fragments in the app. It keeps the host activity from onAttach, builds the view
 * through the abstract createContentView, and then sets up the toolbar and calls the onViewReady
 * hook in onActivityCreated. Subclasses therefore do their view setup in onViewReady, when the
 * view and host exist. It also caches a NavBar wrapper for each view instance, passes permission
 * results to MPermissions, and keeps Rx disposables that disposeAll later hands to RxBus.
 */
package com.wellelia.cloud.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.ui.NavBar;
import com.wellelia.cloud.util.LifecycleUtil;
import com.wellelia.cloud.util.Logger2;
import com.uber.autodispose.AutoDisposeConverter;
import com.zhy.m.permission.MPermissions;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 描述：所有Fragment的基类
 * <p/>
 */
public abstract class BaseFragment extends Fragment implements BaseAlarmDialog.OnBindListener {

    private Toolbar toolbar;
    private NavBar navigationBar;
    /**
     * Set only when the attach context is an Activity, so it stays null before onAttach or for any
     * other context.
     */
    private Activity activity;

    /**
     * Created lazily by the first addDisposables call, so it stays null if nothing is ever added.
     */
    private List<io.reactivex.disposables.Disposable> disposables;

    /**
     * 根据提供的布局id加载布局
     *
     * @param layoutId  布局id
     * @param container 父容器
     * @return 加载后的布局
     */
    protected View inflateLayout(int layoutId, ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        // attachToRoot is false: the container supplies layout params, but the caller adds the
        // view itself.
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public android.content.Context getContext() {
        // This returns the host only when it is a BaseActivity, and null otherwise, including
        // before onAttach.
        return getBaseActivity();
    }

    /**
     * View创建并初始化完成后回调
     */
    public void onViewReady() {
        // do nothing
    }

    /**
     * 获取baseActivity
     *
     * @return 获取baseActivity
     */
    public BaseActivity getBaseActivity() {
        if (activity instanceof BaseActivity) {
            return (BaseActivity) activity;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar comes first so that onViewReady overrides can already use the action bar.
        initToolbar();
        onViewReady();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container);
        // The NavBar wraps a view from the previous layout, so it is dropped here and
        // getNavigationBar wraps the new one on next use.
        navigationBar = null;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Logger2.log("baseFragment--------onRequestPermissionsResult");
        // MPermissions gets the result before the platform handler, so annotated callbacks on this
        // fragment receive it.
        MPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * 关联的Activity
     *
     * @return Activity
     */
    public Activity getHostActivity() {
        return activity;
    }

    /**
     * lookup a view with the given id
     *
     * @param id view id
     * @param <E> view type
     * @return return target view
     */
    protected <E extends View> E findView(int id) {
        try {
            return (E) getView().findViewById(id);
        } catch (ClassCastException cce) {
            // The cast to E is unchecked, so a wrong type usually fails at the caller's assignment
            // rather than in this block.
            throw cce;
        }
    }

    /**
     * 初始化toolbar
     */
    protected void initToolbar() {
        toolbar = findView(R.id.toolbar);
        // Layouts without a toolbar id are allowed; no action bar is set in that case.
        if (toolbar != null) {
            getBaseActivity().setSupportActionBar(toolbar);
        }
    }

    /**
     * 获取NavigationBar
     *
     * @return NavigationBar
     */
    public NavBar getNavigationBar() {
        // Built on first use after each onCreateView. It needs the view, so calling it before the
        // view exists fails in findView.
        if (navigationBar == null) {
            navigationBar = new NavBar(findView(R.id.navigation_bar));
        }
        return navigationBar;
    }

    /**
     * 展示权限禁用提示,主要是点击不再提醒的时候就无法申请权限了，只能通过设置修改了之前的选择才能继续使用功能
     */
    protected void showPermissionTip(String permissionTip) {
        // The message fills the need_some_permission_tip format with the given text. The dialog is
        // shown in the child fragment manager under a fixed tag, with this fragment as its
        // listener.
        SimpleAlertDialog
                .newInstance()
                .setTitle(R.string.tip)
                .setMessage(String.format(Locale.getDefault(), getString(R.string.need_some_permission_tip),
                        permissionTip))
                .setConfirmText(R.string.go_set)
                .setCancelText(R.string.cancel)
                .setListener(this, 2026)
                .show(getChildFragmentManager(), "dialog_permission_tip");
    }

    /**
     * 返回与本Fragment生命周期绑定的AutoDispose对象
     *
     * @param <T> 泛型
     * @return 核心{@link e}
     */
    protected <T> AutoDisposeConverter<T> bindLifecycle() {
        // The returned converter comes from LifecycleUtil and is used with Rx "as" calls to tie
        // subscriptions to this fragment's lifecycle.
        return LifecycleUtil.bindLifecycle(this);
    }

    /**
     * 添加disposables
     *
     * @param disposables disposables
     */
    protected final void addDisposables(io.reactivex.disposables.Disposable... disposables) {
        // A call with no arguments or a null array still creates the list, and adds nothing.
        if (this.disposables == null) {
            this.disposables = new LinkedList<>();
        }
        if (disposables != null && disposables.length > 0) {
            // Flowable.fromArray with no scheduler emits synchronously, so every disposable is in
            // the list before this method returns.
            Flowable.fromArray(disposables).subscribe(new Consumer<io.reactivex.disposables.Disposable>() {
                @Override
                public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                    BaseFragment.this.disposables.add(disposable);
                }
            });
        }
    }

    /**
     * 创建contentView
     *
     * @param inflater  布局加载器
     * @param container 父容器
     * @return contentView
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected final void disposeAll() {
        if (disposables != null && !disposables.isEmpty()) {
            // Each stored disposable goes to RxBus, which decides how it is disposed. The list
            // itself is not changed here.
            Flowable.fromIterable(disposables).subscribe(new Consumer<io.reactivex.disposables.Disposable>() {
                @Override
                public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                    RxBus.getInstance().dispose(disposable);
                }
            });
        }
    }

    @Override
    public void onBind(AlarmViewHelper helper, BaseAlarmDialog dialog) {
        // do nothing
    }
}
