/*
 * Animates two translucent white waves that fill the lower part of the view. Each measure pass
 * recomputes the geometry and creates a fresh WaveRunnable. Each onDraw fills the current paths
 * and posts the runnable 4 ms later; the runnable shifts the phase, rebuilds both paths and
 * invalidates, which calls onDraw again and keeps the loop going. The paths stay empty until the
 * runnable first runs.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    private Paint paint;
    private Path firstWave;
    private Path secondWave;
    private int phase = 0;
    private int baseline;
    private int width;
    private int height;
    private int halfWidth;
    private int phaseOffset;
    private int amplitude;
    private WaveRunnable waveRunnable;

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initWaves() {
        waveRunnable = new WaveRunnable();
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        halfWidth = width / 2;
        // One cosine period spans 2 * halfWidth, which is the full width, so two thirds of
        // halfWidth shifts the second wave by a third of a period. A width of 300 gives halfWidth
        // 150, an offset of 100 and an amplitude of 10.
        phaseOffset = halfWidth * 2 / 3;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(0x19ffffff);
        firstWave = new Path();
        secondWave = new Path();
        amplitude = halfWidth / 15;
        // The centre line sits at 55% of the height plus one amplitude, so the crests rise exactly
        // to 55%.
        baseline = (int) (height * .55 + amplitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(firstWave, paint);
        canvas.drawPath(secondWave, paint);
        postDelayed(waveRunnable, 4);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initWaves();
    }

    // Advances the phase and rebuilds both cosine wave paths
    private class WaveRunnable implements Runnable {

        private int step = 10;

        @Override
        public void run() {
            firstWave.reset();
            secondWave.reset();
            // Each path starts at the bottom-left corner and ends at the bottom-right, so closing
            // it encloses the area below the curve.
            firstWave.moveTo(0, height);
            secondWave.moveTo(0, height);
            phase += step;
            // Wrapping after one full period, 2 * halfWidth, leaves the wave's shape unchanged.
            if (phase >= halfWidth * 2) {
                phase = 0;
            }
            for (int wx = 5; wx < width - 5; wx++) {
                firstWave.lineTo(wx, (float) (baseline + amplitude * Math.cos((float) (phase + wx) / halfWidth * Math.PI)));
                secondWave.lineTo(wx, (float) (baseline + amplitude * Math.cos((float) (phase + wx + phaseOffset) / halfWidth * Math.PI)));
            }
            firstWave.lineTo(width, height);
            secondWave.lineTo(width, height);
            firstWave.close();
            secondWave.close();
            invalidate();
        }
    }
}
