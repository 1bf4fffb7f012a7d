/*
 * Plays a loading animation built from two animated vector drawables in one image view, running
 * only while the view is attached or set visible. startAnimating and stopAnimating, guarded by the
 * started flag, pair callback registration with a delayed start. 350 ms after starting, the show
 * drawable is put into the image view and started. Each drawable carries a callback from
 * ArsLoadingDialog that is built from the image view and the other drawable.
 */
package com.wellelia.cloud.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;

import io.reactivex.functions.Consumer;
import io.reactivex.Flowable;

import java.util.concurrent.TimeUnit;

public class ArsLoadingView extends LinearLayout {

    private AnimatedVectorDrawableCompat showDrawable;

    private AnimatedVectorDrawableCompat hideDrawable;

    private ImageView imageView;

    private android.support.graphics.drawable.Animatable2Compat.AnimationCallback showCallback;

    private android.support.graphics.drawable.Animatable2Compat.AnimationCallback hideCallback;

    private io.reactivex.disposables.Disposable disposable;

    /**
     * Attach, detach and setVisibility can each call start or stop, so this flag keeps callbacks
     * from being registered twice or unregistered when never registered.
     */
    private boolean started = false;

    public ArsLoadingView(Context context) {
        super(context);

        initViews(context);
    }

    public ArsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public ArsLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    @TargetApi(21)
    public ArsLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initViews(context);
    }

    private void startAnimating() {
        if (started) {
            return;
        }
        registerCallbacks();
        // delay runs the wait off the main thread, and observeOn brings accept back to it, since
        // accept touches the image view. Disposing the subscription in stopAnimating within the
        // 350 ms cancels the start.
        disposable = Flowable.just(Integer.valueOf(1)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).delay(350L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer o) throws Exception {
                imageView.setImageDrawable(showDrawable);
                showDrawable.start();
            }
        });
        started = true;
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_ars_loading, this, true);
        showDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.ic_ars_loading_show);
        hideDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.ic_ars_loading_hide);
        imageView = findViewById(R.id.loading_image);
        // The show drawable's callback is constructed with the hide drawable, and the hide
        // drawable's with the show drawable; registerCallbacks attaches each to the drawable it is
        // named for.
        showCallback = new ArsLoadingDialog.HideAnimationCallback(imageView, hideDrawable);
        hideCallback = new ArsLoadingDialog.ShowAnimationCallback(imageView, showDrawable);
    }

    private void stopAnimating() {
        if (!started) {
            return;
        }
        unregisterCallbacks();
        RxBus.getInstance().dispose(disposable);
        started = false;
    }

    private void registerCallbacks() {
        showDrawable.registerAnimationCallback(showCallback);
        hideDrawable.registerAnimationCallback(hideCallback);
    }

    private void unregisterCallbacks() {
        showDrawable.unregisterAnimationCallback(showCallback);
        hideDrawable.unregisterAnimationCallback(hideCallback);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimating();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimating();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any value other than VISIBLE, INVISIBLE as well as GONE, stops the animation.
        if (visibility == VISIBLE) {
            startAnimating();
        } else {
            stopAnimating();
        }
    }
}
