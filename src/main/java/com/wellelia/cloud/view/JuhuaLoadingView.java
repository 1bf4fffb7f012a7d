/*
 * Draws a ring of lineCount short lines around the centre and shifts their transparency so that a
 * bright line seems to travel round. A ValueAnimator is built the first time the view becomes
 * visible. It counts from lineCount down to 1 over duration milliseconds and repeats. Its listener
 * stores each value in currentFrame and repaints, and onDraw turns the frame into a per-line
 * alpha. Becoming gone or being detached cancels the animator, and both starting and cancelling
 * are posted to the view's queue.
 */
package com.wellelia.cloud.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;

import java.lang.ref.WeakReference;

/**
 * 用处：显示加载进度
 */
public class JuhuaLoadingView extends View {

    /**
     * 线条画笔
     */
    private Paint paint;
    /**
     * 当前帧数
     */
    private int currentFrame = 1;
    /**
     * 动画时长，单位ms
     */
    private int duration = 1000;
    /**
     * 线条颜色
     */
    private int color = Color.WHITE;
    /**
     * 线条总数
     */
    private int lineCount = 12;
    /**
     * 每条线的宽度
     */
    private int lineWidth = UiUtil.dp2px(1f);

    /**
     * Fraction of the half-height that each line occupies, measured inward from the outer edge.
     */
    private float lineRatio = 0.3882353f;
    private ValueAnimator animator;

    /**
     * Preferred edge length, used when the width spec is unspecified or only gives an upper limit.
     */
    private int size = UiUtil.dp2px(16f);

    private int centerX;
    private int centerY;

    public JuhuaLoadingView(Context context) {
        this(context, null);
    }

    public JuhuaLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JuhuaLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * 初始化自定义属性
     *
     * @param context 上下文
     * @param attrs   attributes
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.JuhuaLoadingView);
        // The case numbers are positions within the JuhuaLoadingView styleable array, so they must
        // follow that array's attribute order.
        for (int i = 0, size = array.getIndexCount(); i < size; i++) {
            int index = array.getIndex(i);
            switch (index) {
                case 0:
                    this.duration = array.getInt(index, this.duration);
                    break;
                case 1:
                    this.color = array.getColor(index, this.color);
                    break;
                case 2:
                    this.lineCount = array.getInt(index, this.lineCount);
                    break;
                case 3:
                    this.lineRatio = array.getFloat(index, this.lineRatio);
                    break;
                case 4:
                    lineWidth = array.getDimensionPixelSize(index, lineWidth);
                    break;
            }
        }
        array.recycle();

        //初始化线条画笔
        paint = new Paint();
        paint.setAntiAlias(true);//消除锯齿
        paint.setStrokeCap(Paint.Cap.ROUND);//设置线帽为圆头
        paint.setStyle(Paint.Style.STROKE);//设置画笔的风格
        paint.setStrokeWidth(lineWidth);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger2.log("juhua is detached");
        if (animator != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    animator.cancel();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer degrees between lines; 12 lines give 30.
        int rotate = 360 / lineCount;
        for (int i = 0; i < lineCount; i++) {
            paint.setColor(color);
            int index = (currentFrame + i) % lineCount;
            int alpha = index * 255 / lineCount;
            paint.setAlpha(alpha);
            float heightRatio = (1 - lineRatio);
            // Each line runs from y = centerY * lineRatio up to the top edge; centerY 20 gives
            // about 7.8 to 0. The rotation that follows accumulates, so every line is drawn at the
            // top of a canvas that has been turned one more step.
            canvas.drawLine(centerX, centerY - centerY * heightRatio, centerX, 0, paint);
            canvas.rotate(rotate, centerX, centerY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width spec is read, and the result is always square.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int performHeight = size;
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            performHeight = size;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            performHeight = Math.min(size, width);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            performHeight = width;
        }
        setMeasuredDimension(performHeight, performHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Runnable runnable;
        switch (visibility) {
            // Only GONE cancels the animator; INVISIBLE falls through to default and leaves it
            // running.
            case View.GONE:
                if (animator == null) {
                    return;
                }
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        animator.cancel();
                    }
                };
                break;
            case View.VISIBLE:
                // The animator is built once and then reused, so it keeps the duration and
                // lineCount in effect at the first visible call.
                if (animator == null) {
                    animator = ValueAnimator.ofInt(lineCount, 1);
                    animator.setDuration(duration);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    animator.addUpdateListener(new IndexUpdateListener(this));
                }
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        animator.start();
                    }
                };
                break;
            default:
                return;
        }
        post(runnable);
    }

    private static class IndexUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        /**
         * The reference is weak, so this listener alone does not keep the view reachable while the
         * animator runs.
         */
        private WeakReference<JuhuaLoadingView> viewRef;

        public IndexUpdateListener(JuhuaLoadingView v) {
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (viewRef.get() == null) {
                return;
            }
            viewRef.get().currentFrame = (int) animation.getAnimatedValue();
            viewRef.get().postInvalidate();
        }
    }

    /**
     * No repaint is requested here; the new colour appears on the next frame that the animator
     * triggers.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
