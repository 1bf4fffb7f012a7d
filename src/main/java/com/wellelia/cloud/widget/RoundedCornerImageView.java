/*
 * An ImageView that clips its normal drawing to a rounded rectangle. Each draw renders the view
 * into an offscreen bitmap, paints an opaque rounded rectangle as a mask into a second bitmap, and
 * combines them with SRC_IN so the image shows only inside the mask. The radius is stored in
 * pixels but set and read in density-independent units, with a default of 100.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.wellelia.cloud.R;

/**
 * ImageView that draw round corner
 */
public class RoundedCornerImageView extends ImageView {

    /**
     * In pixels, already multiplied by density.
     */
    private float cornerRadius;
    private final float density;

    public RoundedCornerImageView(Context context) {
        super(context);
        this.density = getContext().getResources().getDisplayMetrics().density;
        readAttributes(context, null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.density = getContext().getResources().getDisplayMetrics().density;
        readAttributes(context, attrs);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.density = getContext().getResources().getDisplayMetrics().density;
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        int radius;
        if (attrs != null) {
            TypedArray  typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerImageView);
            // Reads index 0 of the RoundedCornerImageView styleable as an integer, using 100 when
            // the attribute is absent.
            radius = typedArray.getInt(0, 100);
        }else {
            // default radius is 100
            radius = 100;
        }
        setRoundness(radius);
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        // Both bitmaps are the full view size and are allocated again on every draw.
        Bitmap rounderBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap input = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas bitmapCanvas = new Canvas(rounderBitmap);
        Canvas inputImageCanvas = new Canvas(input);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // Renders the whole normal view, including background and image, into the offscreen bitmap
        // instead of the real canvas.
        super.draw(inputImageCanvas);


        bitmapCanvas.drawARGB(0, 0, 0, 0);
        // The black rounded rectangle is the mask. Only its alpha matters for the SRC_IN step that
        // follows.
        bitmapCanvas.drawRoundRect(new RectF(0, 0, w, h), cornerRadius, cornerRadius, paint);

        // SRC_IN keeps the source pixels only where the destination (the mask) is opaque. The
        // corners outside the rounded rectangle stay transparent.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        bitmapCanvas.drawBitmap(input, 0, 0, paint);
        canvas.drawBitmap(rounderBitmap, 0, 0, new Paint());
    }

    public float getRoundness() {
        return cornerRadius / density;
    }

    public void setRoundness(float roundness) {
        // The value is converted to pixels. At density 2, setRoundness(10) stores 20, and
        // getRoundness returns 10.
        this.cornerRadius = roundness * density;
    }
}
