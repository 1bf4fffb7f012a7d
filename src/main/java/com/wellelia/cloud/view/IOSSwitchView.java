/*
 * Draws a pill-shaped on/off switch and animates it between states. The progress field links the
 * parts: 0 means fully on and 1 means fully off. onDraw turns progress into the size of a white
 * overlay on the coloured track and into the horizontal offset of the thumb. Touch events change
 * checked through animateTo, which starts a short ToggleAnimation that sweeps progress and
 * repaints on each frame. set changes the state at once, with no animation and no listener call.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.wellelia.cloud.util.UiUtil;

/**
 * Simple toggle switch with iOS-like behavior
 *
 */
public class IOSSwitchView extends View {

    /**
     * Together with defaultHeight, this is the only size onMeasure ever reports; the parent's
     * measure specs are ignored.
     */
    private final int defaultWidth = UiUtil.dp2px(57.6f);
    //默认的高度，与宽度按比例
    private final int defaultHeight = UiUtil.dp2px(45.9F);
    // 滑块的半径
    private final float circleRadius = UiUtil.dp2px(14.4F);
    private final int onColor = 0xff4dd963;
    private final int offColor = 0xffe5e5e5;
    private final int shadowColor = 0x18000000;

    /**
     * The track, the overlay and the thumb all reuse this paint, so each draw helper sets its
     * colour before drawing.
     */
    private final Paint fillPaint;
    private final Paint shadowPaint;
    // 当前状态：是否开
    private boolean checked;
    // 滑动进度 0.0(开起)~1.0(关闭)
    private float progress;
    // 滑块的宽度
    private float thumbWidth;
    // 当前的滑块偏移距离
    private float thumbOffset;
    // 状态改变监听器
    private OnCheckedChangeListener checkedChangeListener;

    /**
     * The thumb radius is smaller than circleRadius, so a rim of the track stays visible around
     * the thumb.
     */
    private float shadowRadius = UiUtil.dp2px(13.5F);

    public IOSSwitchView(Context context) {
        super(context);
        fillPaint = new Paint();
        shadowPaint = new Paint();
        init();
    }

    public IOSSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fillPaint = new Paint();
        shadowPaint = new Paint();
        init();
    }

    public IOSSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint();
        shadowPaint = new Paint();
        init();
    }

    /**
     * The thumb centre is the left end of the track plus xOffset: an offset of 0 puts it on the
     * left cap and an offset of thumbWidth puts it on the right cap. drawPaint covers the whole
     * canvas with a radial gradient centred 10 px below the thumb and clamped to transparent, so
     * it only shows near the thumb. The white disc, 2 px smaller, is drawn last and leaves a thin
     * shaded edge.
     */
    private void drawThumbShadow(Canvas canvas, boolean enabled, float radius, float width, float xOffset) {
        float xCenter = (getWidth() - width) / 2 + xOffset;
        float yCenter = getWidth();
        yCenter = getHeight() / 2f;
        shadowPaint.setShader(new RadialGradient(xCenter,
                yCenter + 10, radius + 7,
                (enabled) ? 0x66000000 : 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
        fillPaint.setColor(shadowColor);

        canvas.drawCircle(xCenter, yCenter, radius, fillPaint);
        canvas.drawPaint(shadowPaint);

        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(xCenter, yCenter, radius - 2, fillPaint);
    }

    /**
     * The overlay shrinks with progress. At 1 it nearly fills the track, with its radius scaled by
     * 28/31; at 0 it vanishes. For example, radius 32 px, width 41 px and progress 0.5 give a
     * radius of about 14.5 px and a width of 20.5 px.
     */
    private void drawWhiteTrack(Canvas canvas, float radius, float width, float progress) {
        fillPaint.setColor(0xFFFFFFFF);
        radius = 28 * progress * radius / 31f;
        width = progress * width;

        float x1 = (getWidth() - width) / 2;
        float x2 = (getWidth() + width) / 2;
        float y = getHeight() / 2f;

        canvas.drawCircle(x1, y, radius, fillPaint);
        canvas.drawCircle(x2, y, radius, fillPaint);
        canvas.drawRect(x1, y - radius, x2, y + radius + 0.5f, fillPaint);
    }

    /**
     * Builds a capsule from two end circles plus the rectangle that joins them, centred in the
     * view.
     */
    private void drawTrack(Canvas canvas, float radius, float width, int color) {
        fillPaint.setColor(color);

        float x1 = (getWidth() - width) / 2;
        float x2 = (getWidth() + width) / 2;
        float y = getHeight() / 2f;

        canvas.drawCircle(x1, y, radius, fillPaint);
        canvas.drawCircle(x2, y, radius, fillPaint);
        canvas.drawRect(x1, y - radius, x2, y + radius + 0.5f, fillPaint);
    }

    /**
     * Clearing pressed here means that once a drag has flipped the switch, the following ACTION_UP
     * does not flip it back.
     */
    private void animateTo(boolean checked) {
        if (this.checked != checked) {
            this.pressed = false;
            this.checked = checked;

            ToggleAnimation anim = new ToggleAnimation(checked);
            anim.setDuration(100);
            startAnimation(anim);
        }
    }

    /**
     * Set on ACTION_DOWN and cleared by animateTo or by a cancel; ACTION_UP toggles only while
     * this is still set.
     */
    private boolean pressed;

    private boolean isInside(MotionEvent event) {
        Rect mRect = new Rect();
        mRect.set(0, 0, getWidth(), getHeight());
        return mRect.contains((int) event.getX(), (int) event.getY());
    }

    private void init() {
        // Distance the thumb travels between the two ends; a 32 px circleRadius gives 41 px.
        thumbWidth = circleRadius * 41 / 32f;
        fillPaint.setAntiAlias(true);
        shadowPaint.setAntiAlias(true);
        this.checked = false;
        this.progress = 1f;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the coloured track is the bottom layer, the white overlay goes over it,
        // and the thumb goes on top.
        drawTrack(canvas, circleRadius, thumbWidth, (this.checked) ? onColor : offColor);
        drawWhiteTrack(canvas, circleRadius, thumbWidth, progress);
        drawThumbShadow(canvas, true, shadowRadius, thumbWidth, thumbOffset);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(defaultWidth, defaultHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                pressed = false;
                // A drag may already have switched the state, so report it as UP does.
                if (this.checkedChangeListener != null) {
                    this.checkedChangeListener.onCheckedChanged(this, this.checked);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging right of the middle turns the switch on and left of it turns it off;
                // moves that stay on the same side do nothing.
                animateTo(event.getX() > getWidth() / 2);
                return true;
            case MotionEvent.ACTION_UP:
                if (isInside(event) && pressed) {
                    animateTo(!this.checked);
                }
                // The listener hears every ACTION_UP, with the current state, whether or not the
                // state changed.
                if (this.checkedChangeListener != null) {
                    this.checkedChangeListener.onCheckedChanged(this, this.checked);
                }

                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Set toggle state
     *
     * @param checked New toggle state
     */
    public void set(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Jumps straight to the end position: on gives progress 0 and offset thumbWidth, off
            // gives progress 1 and offset 0.
            progress = (checked) ? 0f : 1f;
            thumbOffset = thumbWidth * (1 - progress);
            postInvalidate();
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Listener for switch state changed events.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the state of the switch has changed.
         *
         * @param view    View who's state has changed.
         * @param checked Current state (true for on, false for off).
         */
        void onCheckedChanged(IOSSwitchView view, boolean checked);
    }

    class ToggleAnimation extends Animation {
        private boolean checkedTarget;

        ToggleAnimation(boolean checked) {
            this.checkedTarget = checked;
            // Resets progress to the opposite end, so every sweep starts from a resting position
            // even if an earlier animation was cut short.
            progress = (this.checkedTarget) ? 1f : 0f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // With thumbWidth 41 px, turning on at interpolatedTime 0.25 gives progress 0.75 and
            // an offset of about 10 px.
            progress = (this.checkedTarget) ? 1 - interpolatedTime : interpolatedTime;
            thumbOffset = thumbWidth * (1 - progress);
            postInvalidate();
        }
    }

}
