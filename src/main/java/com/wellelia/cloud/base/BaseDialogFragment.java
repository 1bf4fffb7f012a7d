package com.wellelia.cloud.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.h;
import android.support.v4.app.k;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.util.LifecycleUtil;
import com.uber.autodispose.e;

import io.reactivex.a.b_2;
import io.reactivex.c.f;
import io.reactivex.c_2;

import java.util.LinkedList;
import java.util.List;

public class BaseDialogFragment extends DialogFragment {

    private List<b_2> disposables;

    private Activity activity;

    protected final void addDisposables(b_2... disposables) {
        if (this.disposables == null) {
            this.disposables = new LinkedList<>();
        }
        if (disposables != null && disposables.length > 0) {
            c_2.a(disposables)
                    .b(new f<b_2>() {
                        @Override
                        public void a(b_2 disposable) throws Exception {
                            BaseDialogFragment.this.disposables.add(disposable);
                        }
                    });
        }
    }

    protected final void clearDisposables() {
        if (disposables != null) {
            if (disposables.isEmpty()) {
                return;
            }
            c_2.a(disposables)
                    .b(new f<b_2>() {
                        @Override
                        public void a(b_2 disposable) throws Exception {
                            RxBus.getInstance().dispose(disposable);
                        }
                    });
        }
    }

    public Activity getHostActivity() {
        return activity;
    }

    protected <T> e<T> bindLifecycle() {
        return LifecycleUtil.bindLifecycle(this);
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }

    @Override
    public Context getContext() {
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
    public void show(h manager, String tag) {
        if (manager == null) {
            return;
        }
        if (manager.a(tag) != null) {
            return;
        }
        if (isAdded()) {
            dismiss();
        }
        k transaction = manager.a();
        transaction.a(this, tag);
        transaction.d();
        manager.b();
    }
}
