/*
 * Stand-in for the PhotoView library of com.bm.library (not served by any registry): an ImageView
 * that, once enabled, fits its picture to the view and lets the user pinch-zoom it (up to the
 * maximum scale), drag it while zoomed, double-tap to zoom in or back, and rotate it in code.
 */
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private final Matrix matrix = new Matrix();
    private boolean enabled;
    private float maxScale = 2.5f;
    private float scale = 1f;
    private float rotation;
    private float transX;
    private float transY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor()));
                updateMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale <= 1f) {
                    return false;
                }
                transX -= distanceX;
                transY -= distanceY;
                updateMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                scale = scale > 1f ? 1f : Math.min(2f, maxScale);
                transX = 0;
                transY = 0;
                updateMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
    }

    /**
     * Turns zooming on; from here on the picture is fitted and transformed by the view itself.
     */
    public void enable() {
        enabled = true;
        super.setScaleType(ScaleType.MATRIX);
        updateMatrix();
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
        if (scale > maxScale) {
            scale = maxScale;
            updateMatrix();
        }
    }

    /**
     * Turns the picture by the given degrees (clockwise), on top of the turns before.
     */
    public void rotate(float degrees) {
        rotation = (rotation + degrees) % 360f;
        updateMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Once enabled the picture is always fitted to the view (FIT_CENTER) through the matrix.
        super.setScaleType(enabled ? ScaleType.MATRIX : scaleType);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = 1f;
        transX = 0;
        transY = 0;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // While zoomed the drag belongs to the picture, not to a pager around it.
            getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        }
        return true;
    }

    private void updateMatrix() {
        Drawable drawable = getDrawable();
        // Fields are still unset while ImageView's constructor runs.
        if (!enabled || drawable == null || matrix == null) {
            return;
        }
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        if (viewWidth <= 0 || viewHeight <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        boolean sideways = Math.round(Math.abs(rotation) / 90f) % 2 == 1;
        float fit = sideways ? Math.min(viewWidth / dh, viewHeight / dw) : Math.min(viewWidth / dw, viewHeight / dh);
        float total = fit * scale;
        // Keep the zoomed picture covering the view where it is larger than the view.
        float shownWidth = (sideways ? dh : dw) * total;
        float shownHeight = (sideways ? dw : dh) * total;
        float maxX = Math.max(0, (shownWidth - viewWidth) / 2f);
        float maxY = Math.max(0, (shownHeight - viewHeight) / 2f);
        transX = Math.max(-maxX, Math.min(maxX, transX));
        transY = Math.max(-maxY, Math.min(maxY, transY));
        matrix.reset();
        matrix.postTranslate(-dw / 2f, -dh / 2f);
        matrix.postRotate(rotation);
        matrix.postScale(total, total);
        matrix.postTranslate(getPaddingLeft() + viewWidth / 2f + transX, getPaddingTop() + viewHeight / 2f + transY);
        setImageMatrix(matrix);
    }
}
