/*
 * Serves as the base dialog fragment: it keeps the host activity captured in onAttach, collects Rx
 * disposables, and shows and dismisses itself in ways that tolerate saved state. show skips a null
 * manager or a tag that is already present, adds the fragment with commitAllowingStateLoss, and
 * then runs executePendingTransactions, so the fragment is added before show returns. dismiss
 * always goes through dismissAllowingStateLoss, so calls made after the host has saved its state
 * do not throw.
 */
package com.wellelia.cloud.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.util.LifecycleUtil;
import com.uber.autodispose.AutoDisposeConverter;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.util.LinkedList;
import java.util.List;

public class BaseDialogFragment extends DialogFragment {

    private List<Disposable> disposables;

    /**
     * Set in onAttach only when the context is an Activity; it is null before attach and is
     * returned by both getHostActivity and getContext.
     */
    private Activity activity;

    /**
     * The list is created on the first call; fromArray emits synchronously, so the items are
     * stored before the method returns.
     */
    protected final void addDisposables(Disposable... disposables) {
        if (this.disposables == null) {
            this.disposables = new LinkedList<>();
        }
        if (disposables != null && disposables.length > 0) {
            Flowable.fromArray(disposables)
                    .subscribe(new Consumer<Disposable>() {
                        @Override
                        public void accept(Disposable disposable) throws Exception {
                            BaseDialogFragment.this.disposables.add(disposable);
                        }
                    });
        }
    }

    /**
     * Each stored disposable is disposed through RxBus; the list itself keeps its entries.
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

    public Activity getHostActivity() {
        return activity;
    }

    protected <T> AutoDisposeConverter<T> bindLifecycle() {
        return LifecycleUtil.bindLifecycle(this);
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public Context getContext() {
        // Returns the captured activity instead of the framework's host context, so it is null
        // before onAttach.
        return activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager == null) {
            return;
        }
        // A fragment already registered under this tag blocks the show, so two show calls with the
        // same tag add only one dialog.
        if (manager.findFragmentByTag(tag) != null) {
            return;
        }
        if (isAdded()) {
            dismiss();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
        // Runs the commit at once, so a later show with the same tag finds this fragment through
        // findFragmentByTag.
        manager.executePendingTransactions();
    }
}
