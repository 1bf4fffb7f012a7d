/*
 * Draws a spinning crescent from two overlapping discs, one in the text colour and one in the hint
 * colour shifted slightly down, on a canvas rotated by angle. Each draw posts RotateRunnable 30 ms
 * later; it adds 10 degrees and invalidates, which triggers the next draw.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 功能：加载动画：圆圈转动
 * <p/>
 * 两个圆的颜色分别取自 textColor 和 textColorHint
 */
public class RotateMoonView extends TextView {

    private Paint paint;
    private RotateRunnable rotateRunnable;
    private int angle;

    public RotateMoonView(Context context) {
        super(context);
        init();
    }

    public RotateMoonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotateMoonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        rotateRunnable = new RotateRunnable();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The width serves as the centre for both axes, so the discs are centred only in a square
        // view. A 106 px width gives r 53 and a 4 px shift.
        int r = getWidth() / 2;
        canvas.rotate(angle, r, r);
        paint.setColor(getTextColors().getDefaultColor());
        canvas.drawCircle(r, r, r, paint);
        paint.setColor(getHintTextColors().getDefaultColor());
        canvas.drawCircle(r, r + 2 * getWidth() / 53, r, paint);
        postDelayed(rotateRunnable, 30);
    }

    private class RotateRunnable implements Runnable {
        @Override
        public void run() {
            // 36 steps make a full turn.
            angle += 10;
            invalidate();
        }
    }
}
