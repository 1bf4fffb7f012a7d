/*
 * View that blurs a given bitmap once when it is set, then draws its top part scaled to fill the
 * view under a cover color. setBitmap runs the blur and schedules a redraw; onDraw draws nothing
 * until a bitmap has been set.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.wellelia.cloud.util.StackBlur;
import com.wellelia.cloud.util.UiUtil;

public class BlurImageView extends View {

    private Bitmap bitmap;
    private Paint paint;
    private int coverColor = 0x7F000000;

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    /**
     * Returns the same Bitmap object it received, after StackBlur.blur with a radius of 4 dp and
     * with its density set to 160.
     */
    private Bitmap blur(Bitmap bitmap) {

        long start = System.currentTimeMillis();
        StackBlur.blur(bitmap, UiUtil.dp2px(4f), true);

        Log.e("TaskActivity", "blur time:" + (System.currentTimeMillis() - start));
        bitmap.setDensity(160);
        return bitmap;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
    }

    private void drawBlurred(Canvas canvas, Bitmap bitmap) {
        int width = getWidth();
        int height = getHeight();

        int bitmapWidth = bitmap.getWidth();

        // take the top part of the bitmap that matches the view's aspect ratio
        Rect destRect = new Rect(0, 0, width, height);
        // The source keeps the full bitmap width and takes a height matching the view's aspect
        // ratio. For a 400 px wide bitmap in a 200 x 100 view, that is the top 400 x 200, drawn
        // scaled into 200 x 100.
        Rect rect = new Rect(0, 0, bitmapWidth, (int) (bitmapWidth * 1.0f / width * height));

        canvas.drawBitmap(bitmap, rect, destRect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (bitmap != null) {
            drawBlurred(canvas, bitmap);
            canvas.drawColor(coverColor);
        }

    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = blur(bitmap);
        postInvalidate();
    }

    public void setCoverColor(int color) {
        this.coverColor = color;
        postInvalidate();
    }
}
