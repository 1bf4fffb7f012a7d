/*
 * Renders a water-fill gauge. Two overlapping sine waves are drawn once per size change into a
 * bitmap, and on each draw a repeating BitmapShader scales and translates that bitmap to set wave
 * length, wave height, horizontal shift and water level. The fill is clipped to a circle or a
 * square, and in circle mode a text label shows maxProgress scaled by the water level ratio, in
 * MB. Nothing is drawn until setShowWave(true) has been called and the view has been sized;
 * callers animate the view by changing the shift or level ratios over time.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    public static final int FRONT_WAVE_COLOR   = Color.parseColor("#28FFFFFF");
    public static final int BACK_WAVE_COLOR    = Color.parseColor("#3CFFFFFF");
    public static final ShapeType DEFAULT_SHAPE = ShapeType.CIRCLE;
    public static enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private int progressTextColor = 0xFFFFFFFF;
    private float progressTextSize = 80f;
    /**
     * Used only by the circle-mode label; at 0 the label reads 0.0MB.
     */
    private float maxProgress = 0;

    /* Drawing WaveView */

    // shader containing repeated waves
    private BitmapShader waveShader;
    // shader matrix
    private Matrix       shaderMatrix;
    private Paint        wavePaint, borderPaint;

    // angular frequency: one full sine period across the view width
    private double angularFrequency;
    // height of the water even when without waves
    private float waterLevelY;
    // amplitude of horizontal (along Y axis) waves
    private float waveAmplitude;

    private boolean showWave;
	private float   viewWidth;

    /* Additional params */

    // default to be 0.05. Method setAmplitudeRatio(float) makes change to it
    private float amplitudeRatio = 0.05f;
    // default to be 1. Method setWaveLengthRatio(float) makes change to it
    private float waveLengthRatio = 1f;
    // default to be 0.5. Method setWaterLevelRatio(float) makes change to it
    private float waterLevelRatio = 0.5f;
    // default to be 0. Method setWaveShiftRatio(float) makes change to it
    private float waveShiftRatio = 0f;

    private int frontColor      = FRONT_WAVE_COLOR;
    private int backColor       = BACK_WAVE_COLOR;
    private ShapeType shapeType = DEFAULT_SHAPE;
    private Paint textPaint;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * The shader is not built here because the view has no size yet; onSizeChanged builds it.
     */
    private void initPaints() {
        shaderMatrix = new Matrix();

        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);

        textPaint = new Paint();
    }

    /**
     * Bakes the reference waves: one sine period spans the width, the amplitude is 5% of the
     * height and the resting level is at mid-height. onDraw's matrix scales relative to these
     * values (amplitudeRatio / 0.05f, about waterLevelY). Bitmap.createBitmap needs both sizes to
     * be positive.
     */
    private void buildWaveShader() {
        angularFrequency = 2 * Math.PI / getWidth();
        waveAmplitude    = getHeight() * 0.05f;
        waterLevelY      = getHeight() * 0.5f;

        viewWidth        = getWidth();

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas wavePathCanvas = new Canvas(bitmap);
        Paint wavePathPaint = new Paint();
        wavePathPaint.setStrokeWidth(2);
        wavePathPaint.setAntiAlias(true);

        // Draw default waves into the bitmap
        // y=Asin(wx+b)+h
        final int endX = getWidth() + 1;
        final int endY = getHeight() + 1;

        // Keeps the front wave's y for each column so the back wave can reuse it, shifted.
        float[] waveY = new float[endX];

        wavePathPaint.setColor(frontColor);
        for (int beginX = 0; beginX < endX; beginX++) {
            final double wx = beginX * angularFrequency;
            final float beginY = (float) (waterLevelY + waveAmplitude * Math
                    .sin(wx));

            // A vertical line from the wave surface down past the bottom fills the water column by
            // column.
            wavePathCanvas.drawLine(beginX, beginY, beginX, endY, wavePathPaint);
            waveY[beginX] = beginY;
        }

        wavePathPaint.setColor(backColor);
        // The back wave is the front wave shifted by a quarter of the width, a quarter period, and
        // wraps around by modulo: with width 400 the shift is 100 and endX is 401, so column 350
        // reads waveY[450 % 401] = waveY[49].
        int shift = (int) (viewWidth / 4);
        for (int beginX = 0; beginX < endX; beginX++) {
            wavePathCanvas.drawLine(beginX,
                    waveY[(beginX + shift) % endX], beginX, endY, wavePathPaint);
        }

        // REPEAT tiles the wave horizontally while it is shifted; CLAMP stretches the edge rows
        // vertically when the level moves the bitmap.
        waveShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT,
                Shader.TileMode.CLAMP);
        wavePaint.setShader(waveShader);
    }

    public float getAmplitudeRatio() {
        return amplitudeRatio;
    }

    public float getMprogressTextSize() {
        return progressTextSize;
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    public float getWaveLengthRatio() {
        return waveLengthRatio;
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    public float getmMaxProgress() {
        return maxProgress;
    }

    public int getmProgressTextColor() {
        return progressTextColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // modify paint shader according to showWave state
        if (showWave && waveShader != null) {
            // first call after showWave is set, assign it to our paint
            if (wavePaint.getShader() == null) {
                wavePaint.setShader(waveShader);
            }

            // scale shader according to waveLengthRatio and amplitudeRatio
            // this decides the size(waveLengthRatio for width, amplitudeRatio
            // for height) of waves
            shaderMatrix.setScale(waveLengthRatio / 1, amplitudeRatio / 0.05f,
                    0, waterLevelY);
            // translate shader according to waveShiftRatio and waterLevelRatio
            // this decides the start position(waveShiftRatio for x, waterLevelRatio for y) of waves
            shaderMatrix.postTranslate(
                    waveShiftRatio * getWidth(),
                    (0.5f - this.waterLevelRatio) * getHeight());

            // assign matrix to invalidate the shader
            waveShader.setLocalMatrix(shaderMatrix);

            float borderWidth = borderPaint == null ? 0 : borderPaint.getStrokeWidth();
            switch (shapeType) {
                case CIRCLE:
                    if (borderWidth > 0) {
                        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, (getWidth() - borderWidth) / 2f - 1f, borderPaint);
                    }
                    // The radius comes from the width alone, so in a non-square view the circle is
                    // sized by width and centred on both axes.
                    float radius = getWidth() / 2f - borderWidth;
                    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, wavePaint);

                    textPaint.setColor(progressTextColor);
                    textPaint.setTextSize(progressTextSize);

                    // Rounds to two decimals: maxProgress 200 with waterLevelRatio 0.3 gives
                    // round(6000) / 100 = 60.0, shown as 60.0MB.
                    String progressStr = Math.round(maxProgress * waterLevelRatio * 100f) / 100f + "MB";
                    float textWidth = textPaint.measureText(progressStr);
                    // Centred horizontally; the text baseline sits on the vertical centre, so the
                    // glyphs rise above it.
                    canvas.drawText(progressStr, getWidth() / 2 - textWidth / 2, getHeight() / 2, textPaint);
                    break;
                case SQUARE:
                    if (borderWidth > 0) {
                        canvas.drawRect(
                                borderWidth / 2f,
                                borderWidth / 2f,
                                getWidth() - borderWidth / 2f - 0.5f,
                                getHeight() - borderWidth / 2f - 0.5f,
                                borderPaint);
                    }
                    // Square mode draws only the fill, with no label.
                    canvas.drawRect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth, wavePaint);
                    break;
            }
        } else {
            // Clearing the shader lets the next draw with waves shown reattach it through the
            // getShader() == null check.
            wavePaint.setShader(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the baked waves for the new size, since period, amplitude and bitmap size all
        // depend on it.
        buildWaveShader();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {

        // The equality check skips redundant redraws when the ratio has not changed.
        if (this.amplitudeRatio != amplitudeRatio) {
            this.amplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    public void setMprogressTextSize(float progressTextSize) {
        this.progressTextSize = progressTextSize;
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /**
     * Does not request a redraw; the change shows on the next redraw triggered some other way.
     */
    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
    }

    /**
     * Uses postInvalidate, so unlike the invalidate-based setters it can be called from a non-UI
     * thread.
     */
    public void setWaterLevelRatio(float waterLevelRatio) {

        if (this.waterLevelRatio != waterLevelRatio) {
            this.waterLevelRatio = waterLevelRatio;
            postInvalidate();
        }
    }

    /**
     * No redraw is requested; the new length is applied by the next onDraw.
     */
    public void setWaveLengthRatio(float waveLengthRatio) {
        this.waveLengthRatio = waveLengthRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    /**
     * Affects only the circle-mode label; no redraw is requested.
     */
    public void setmMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setmProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
    }
}
