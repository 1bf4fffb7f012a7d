/*
 * Shows loading as a bar whose layout width is animated. expand makes the view visible and grows
 * it from 0 to 60% of maxWidth in 500 ms. When that ends, ExpandListener starts a 4 s creep toward
 * 80%. collapse runs from the current width to the full maxWidth in 200 ms, and then
 * CollapseListener resets the width to 0 and hides the view. All three animators write the same
 * layout params, so each entry point first cancels the ones that are running.
 */
package com.wellelia.cloud.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.wellelia.cloud.util.DeviceInfo;

import java.lang.ref.WeakReference;

/**
 * 线形加载条：通过动画改变布局宽度来表示加载进度
 */
public class LineLoadingView extends View {

    private ValueAnimator widthAnimator;
    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;
    /**
     * Read once from DeviceInfo at construction. For example, 1080 gives 648 after expand and 864
     * after the creep, and collapse runs to 1080.
     */
    private int maxWidth;

    public LineLoadingView(Context context) {
        super(context);
        init();
    }

    public LineLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LineLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        maxWidth = DeviceInfo.getScreenWidth(getContext());
    }

    public void expand() {
        // Cancelling also delivers onAnimationEnd, so ExpandListener runs and creates a new
        // widthAnimator before the check below.
        if (expandAnimator != null && expandAnimator.isRunning()) {
            expandAnimator.cancel();
        }
        if (widthAnimator != null && widthAnimator.isRunning()) {
            widthAnimator.cancel();
        }
        // Cancelling the collapse makes CollapseListener set width 0 and GONE; this happens before
        // setVisibility below, so the bar restarts visible from zero.
        if (collapseAnimator != null && collapseAnimator.isRunning()) {
            collapseAnimator.cancel();
        }
        setVisibility(View.VISIBLE);
        // The view must already have layout params, because every update writes its width.
        expandAnimator = ValueAnimator.ofInt(0, (int) (maxWidth * 0.6));
        expandAnimator.addUpdateListener(new WidthUpdateListener(this));
        expandAnimator.addListener(new ExpandListener(this));
        expandAnimator.setDuration(500);
        expandAnimator.start();
    }

    public void collapse() {
        if (expandAnimator != null && expandAnimator.isRunning()) {
            expandAnimator.cancel();
        }
        if (widthAnimator != null && widthAnimator.isRunning()) {
            widthAnimator.cancel();
        }
        if (getVisibility() == View.GONE) {
            return;
        }
        // Starts from the current width, so a collapse that interrupts the expansion continues
        // from where the bar is.
        collapseAnimator = ValueAnimator.ofInt(getLayoutParams().width, maxWidth);
        collapseAnimator.addUpdateListener(new WidthUpdateListener(this));
        collapseAnimator.addListener(new CollapseListener(this));
        collapseAnimator.setDuration(200);
        collapseAnimator.start();
    }

    private static class WidthUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        private WeakReference<View> viewRef;

        private WidthUpdateListener(View view) {
            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (viewRef.get() == null) {
                return;
            }
            viewRef.get().getLayoutParams().width = (int) animation.getAnimatedValue();
            viewRef.get().requestLayout();
        }
    }

    private static class CollapseListener extends AnimatorListenerAdapter {

        private WeakReference<View> viewRef;

        private CollapseListener(View view) {
            viewRef = new WeakReference<View>(view);
        }

        /**
         * Cancel and end apply the same reset; Animator.cancel delivers both callbacks, so the bar
         * finishes at width 0 and GONE however the collapse stops.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            if (viewRef.get() == null) {
                return;
            }
            viewRef.get().getLayoutParams().width = 0;
            viewRef.get().requestLayout();
            viewRef.get().setVisibility(View.GONE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (viewRef.get() == null) {
                return;
            }
            viewRef.get().getLayoutParams().width = 0;
            viewRef.get().requestLayout();
            viewRef.get().setVisibility(View.GONE);
        }
    }

    private static class ExpandListener extends AnimatorListenerAdapter {

        private WeakReference<LineLoadingView> viewRef;

        private ExpandListener(LineLoadingView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (viewRef.get() == null) {
                return;
            }
            // The creep starts from wherever the expansion left the width: 60% after a normal end,
            // or less after a cancel.
            int current = viewRef.get().getLayoutParams().width;
            int next = (int) (viewRef.get().maxWidth * 0.8);
            viewRef.get().widthAnimator = ValueAnimator.ofInt(current, next);
            viewRef.get().widthAnimator.addUpdateListener(new WidthUpdateListener(viewRef.get()));
            viewRef.get().widthAnimator.setDuration(4000);
            viewRef.get().widthAnimator.start();
        }
    }
}
