/*
 * Shows playback progress as a TextView whose background fills from left to right: a translucent
 * bar for secondaryProgress, an opaque bar for progress, then the current and total time strings,
 * with the TextView's own text drawn last on top. Touches set progress from the finger's
 * horizontal position and report to a SeekBarListener in the order start, changes, stop. Setters
 * store the value and request a redraw; setProgress also reports a change as not coming from the
 * user.
 */
package com.wellelia.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.wellelia.cloud.R;

public class VideoSeekBar extends TextView {

    private Paint paint = new Paint();
    private int themeColor;
    /**
     * progress and secondaryProgress are scaled against max, so with max 100 a progress of 25
     * fills a quarter of the width.
     */
    private int max = 100;
    private int progress;
    private int secondaryProgress;
    private SeekBarListener listener;
    private String progressTimeText = "00:00:00";
    private String endTimeText = "00:00:00";
    /**
     * Progress at the moment the current touch began, compared on release to decide whether one
     * last change is reported.
     */
    private int touchDownProgress;

    public interface SeekBarListener {
        void onStartTrackingTouch(VideoSeekBar seekBar);

        void onProgressChanged(VideoSeekBar seekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(VideoSeekBar seekBar);
    }

    public void setOnSeekBarChangeListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public VideoSeekBar(Context context) {
        super(context);
        init();
    }

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        themeColor = getResources().getColor(R.color.theme_blue);
        paint.setAntiAlias(true);
    }

    private void drawSecondaryProgress(Canvas canvas) {
        paint.setColor(themeColor);
        // Alpha 100 of 255 makes the buffered bar lighter; drawProgress sets alpha back to 255
        // before painting over it.
        paint.setAlpha(100);
        Rect secondaryProgressRect = new Rect();
        secondaryProgressRect.top = 0;
        secondaryProgressRect.bottom = getHeight();
        secondaryProgressRect.left = 0;
        secondaryProgressRect.right = (int) (getWidth() * secondaryProgress * 1.0f / max);
        canvas.drawRect(secondaryProgressRect, paint);
    }

    // Draws the times next to the progress bar, or right-aligned together when there is no room
    private void drawTimeText(Canvas canvas, int progressRight) {
        String allTimeText = progressTimeText + "/" + endTimeText;
        String separate = "/" + endTimeText;
        float separateWidth = paint.measureText(separate);
        float progressTimeTextWidth = paint.measureText(progressTimeText);
        float endTimeTextWidth = paint.measureText(endTimeText);
        float allTextWidth = paint.measureText(allTimeText);
        paint.setColor(getCurrentTextColor());
        paint.setTextSize(getTextSize());
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Offset from the vertical centre to the baseline, so drawing at height/2 plus this
        // centres the text's full top-to-bottom extent.
        int baseline = -fontMetrics.top - (fontMetrics.bottom - fontMetrics.top) / 2;
        float x;
        float y;
        float rightX = getWidth() - getPaddingRight() - separateWidth;
        // If the progress time placed right after the bar would reach the space kept for "/" plus
        // the end time, both are drawn together, aligned to the right. For example, with width
        // 300, no padding and a separator width of 60, the limit is 240; a bar ending at 200 with
        // a time 50 wide reaches 250 and switches to the combined form.
        if (getPaddingLeft() + progressRight + progressTimeTextWidth >= rightX) {
            x = getWidth() - getPaddingRight() - allTextWidth;
            y = getHeight() / 2 + baseline;
            canvas.drawText(allTimeText, x, y, paint);
        } else {
            // Otherwise the progress time follows the bar's right edge and only the end time is
            // aligned to the right.
            x = progressRight + getPaddingLeft();
            rightX = getWidth() - getPaddingRight() - endTimeTextWidth;
            y = getHeight() / 2 + baseline;
            canvas.drawText(progressTimeText, x, y, paint);
            canvas.drawText(endTimeText, rightX, y, paint);
        }
    }

    private int drawProgress(Canvas canvas) {
        paint.setColor(themeColor);
        paint.setAlpha(255);
        Rect progressRect = new Rect();
        progressRect.top = 0;
        progressRect.bottom = getHeight();
        progressRect.left = 0;
        progressRect.right = (int) (getWidth() * progress * 1.0f / max);
        canvas.drawRect(progressRect, paint);
        return progressRect.right;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawSecondaryProgress(canvas);
        int progressRight = drawProgress(canvas);
        drawTimeText(canvas, progressRight);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN breaks out of the switch, so the progress also jumps to the touched
                // position below.
                touchDownProgress = progress;
                if (null != listener) {
                    listener.onStartTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (null != listener) {
                    // A final change is reported only if the value differs from the one at touch
                    // down, even though each move already reported its own changes.
                    if (touchDownProgress != progress) {
                        listener.onProgressChanged(this, progress, true);
                    }
                    listener.onStopTrackingTouch(this);
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return super.onTouchEvent(event);
        }
        // The x coordinate maps linearly onto 0..max and is clamped. With width 400 and max 100, a
        // touch at x 100 gives 25, and a drag past either end stops at 0 or max.
        int progress = (int) (event.getX() / getWidth() * max);
        progress = Math.max(0, progress);
        progress = Math.min(max, progress);
        if (progress != this.progress) {
            if (null != listener) {
                listener.onProgressChanged(this, progress, true);
            }
            this.progress = progress;
            postInvalidate();
        }
        // Returning true for down and move keeps this view receiving the rest of the gesture.
        return true;
    }

    public void setEndTimeText(String endTimeText) {
        this.endTimeText = endTimeText;
        postInvalidate();
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(int progress) {
        // An equal value does nothing: no listener call and no redraw.
        if (this.progress != progress) {
            this.progress = progress;
            if (null != listener) {
                listener.onProgressChanged(this, progress, false);
            }
            postInvalidate();
        }
    }

    public void setProgressTimeText(String progressTimeText) {
        this.progressTimeText = progressTimeText;
        postInvalidate();
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
        postInvalidate();
    }
}
