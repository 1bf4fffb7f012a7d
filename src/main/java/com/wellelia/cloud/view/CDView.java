/*
 * ImageView that draws a spinning disc: a fixed shadow bitmap, then the disc bitmap and a circular
 * inner image rotated together around (width / 2, cdSize). A Handler loop started from every
 * constructor invalidates every 30 ms. Each onDraw advances the angle by 0.3 degrees, so the spin
 * rate follows the number of draws. The ImageView setters are overridden to crop images to a
 * circle and keep them as innerBitmap, so images delivered through them never become the normal
 * drawable.
 */
package com.wellelia.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.image.ImageRequests;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 *
 * @desc CompactDisc view
 *
 */
public class CDView extends ImageView {
    private Bitmap cdBitmap;
    private Bitmap shadowBitmap;
    private Paint paint;
    private float rotationAngle = 0;
    private final float imageScale = 0.754717f; //120 dived 159
    private final float shadowOffsetRatio = 0.04329004329979f;
    private final long frameDelayMs = 30;
    private final float rotationStep = 0.3f;
    private Bitmap innerBitmap;
    private Handler handler;
    /**
     * Vertical position of the disc's center in pixels (189 dp). The rotation and all three draw
     * points are placed relative to it.
     */
    private final int cdSize;

    private Point cdDrawPoint;
    private Point innerDrawPoint;
    private Point shadowDrawPoint;

    public CDView(Context context) {
        super(context);
        cdSize = UiUtil.dp2px(189f);
        initViews();
    }

    public CDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cdSize = UiUtil.dp2px(189f);
        initViews();
    }

    public CDView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cdSize = UiUtil.dp2px(189f);
        initViews();
    }

    @TargetApi(21)
    public CDView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        cdSize = UiUtil.dp2px(189f);
        initViews();
    }

    private void initViews() {
        handler = new Handler();
        paint = new Paint();
        paint.setAntiAlias(true);
        cdBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_cd);
        shadowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_cd_shadow);
        startRotation();
    }


    /**
     * only control self horizontal xPosition but vertical yPosition
     *
     * @return cd outer image draw point
     */
    private Point getCDDrawPoint() {
        // Computed on first draw and cached, so a later change of width does not move the disc. x
        // centers the bitmap horizontally, and y puts its center at cdSize.
        if (cdDrawPoint == null) {
            int x = (getWidth() - cdBitmap.getWidth()) / 2;
            int y = cdSize - cdBitmap.getHeight() / 2;

            cdDrawPoint = new Point(x, y);
        }

        return cdDrawPoint;
    }

    /**
     * only control self horizontal xPosition but vertical yPosition
     *
     * @return cd inner image draw point
     */
    private Point getInnerDrawPoint() {

        if (innerDrawPoint == null) {
            // The inner image is centered in a square of disc width minus offset, which is within
            // a pixel of setInnerImage's newSize. For a 200 px disc, offset is 49, the square is
            // 151 and newSize is 150; y puts the square's center at cdSize.
            int offset = (int) (cdBitmap.getWidth() * 0.24528301f);
            int x = (getWidth() - cdBitmap.getWidth() + offset) / 2;
            int y = cdSize - (cdBitmap.getHeight() - offset) / 2;

            innerDrawPoint = new Point(x, y);
        }

        return innerDrawPoint;
    }

    /**
     * only control self horizontal xPosition but vertical yPosition
     *
     * @return shadow draw point
     */
    private Point getShadowDrawPoint() {

        if (shadowDrawPoint == null) {
            int x = (getWidth() - shadowBitmap.getWidth()) / 2;
            // The shadow sits a fraction of its own height above the disc's top, so it depends on
            // the cached disc point.
            int y = getCDDrawPoint().y - (int)(shadowBitmap.getHeight() * shadowOffsetRatio);

            shadowDrawPoint = new Point(x, y);
        }

        return shadowDrawPoint;
    }

    /**
     * Redraws and reposts itself every frameDelayMs until stopRotation removes it. The angle
     * itself changes only in onDraw.
     */
    private Runnable rotateRunnable = new Runnable() {

        @Override
        public void run() {
            invalidate();
            handler.postDelayed(rotateRunnable, frameDelayMs);
        }
    };

    /**
     * Each call starts another posting chain. It is called from initViews and must be called again
     * after a detach to resume spinning.
     */
    public void startRotation() {
        handler.postDelayed(rotateRunnable, frameDelayMs);
    }

    /**
     * Display picture from File
     *
     * @param file
     */
    public void loadFile(File file) {
        ImageRequests.with(getContext()).asBitmap()
            .placeholder(R.drawable.ic_music)
            .error(R.drawable.ic_launcher)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE).encodeQuality(75)
            .load(file)
            .into(this);
    }

    /**
     * Display picture from Url
     *
     * @param url pictureUrl
     */
    public void loadUrl(String url) {
        ImageLoader.getInstance().loadDefault(getContext(), url, this);
    }

    public void stopRotation() {
        handler.removeCallbacks(rotateRunnable);
    }

    public void loadAvatar() {
        loadUrl(AccountPreferences.getInstance().getUser().avatar);
    }

    /**
     * Stops the redraw loop so the Handler no longer posts to a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotation();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Point p = getShadowDrawPoint();
        canvas.drawBitmap(shadowBitmap, p.x, p.y, paint);
        canvas.save();
        // Only the disc and inner image are inside save/restore, so they turn while the shadow
        // drawn before them stays still.
        canvas.rotate(rotationAngle, getWidth() / 2, cdSize);
        rotationAngle += rotationStep;

        p = getCDDrawPoint(); //draw out side view
        canvas.drawBitmap(cdBitmap, p.x, p.y, paint);

        if (innerBitmap != null) {
            p = getInnerDrawPoint();
            canvas.drawBitmap(innerBitmap, p.x, p.y, paint); //draw inner bitmap
        }

        canvas.restore();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setInnerImage(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        setInnerImage(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        setInnerImage(resId);
    }

    public void setInnerImage (int resId) {
        setInnerImage(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * 设置CD中间的圆形图片
     *
     * @param bitmap cd inner view bitmap
     */
    public void setInnerImage(Bitmap bitmap) {
        // A null bitmap, as from a failed decode in the int and String overloads, leaves the
        // current inner image unchanged.
        if (bitmap == null) return;
        if (cdBitmap == null) cdBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_cd);

        // newSize is the disc width times 120/159, and the source's shorter side is scaled to it.
        // For a 200 px disc and a 480 x 360 picture: newSize 150, minSize 360, scale about 0.417.
        // The centered 360 x 360 square starting at x 60 is scaled to 150 x 150.
        int newSize = (int) (cdBitmap.getWidth() * imageScale);
        int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float scale = newSize / (float) minSize;

        if (scale != 1) {
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - minSize) / 2, (bitmap.getHeight() - minSize) / 2,
                minSize, minSize, matrix, true);
        }

        innerBitmap = Bitmap.createBitmap(newSize, newSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(innerBitmap);
        Paint paint = new Paint();
        // The opaque circle drawn first acts as a mask. With SRC_IN the picture is kept only where
        // the circle is, leaving the corners transparent.
        canvas.drawCircle(newSize / 2, newSize / 2, newSize / 2, paint);

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); //原图区域
        Rect dest = new Rect(0, 0, newSize, newSize); //绘制区域

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, dest, src, paint);

        // When scale is 1 no copy was made, so the caller's own bitmap is recycled and must not be
        // used afterwards.
        bitmap.recycle();

    }

    public void setInnerImage(Drawable drawable) {
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes of 0 or
        // less, so such sizes are raised to 1. Opaque drawables use RGB_565 to halve memory.
        if (drawable == null) { innerBitmap = null; return; }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ?
            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        setInnerImage(bitmap);
    }

    /**
     * decodeFile yields null for a missing or undecodable file, which the Bitmap overload ignores.
     */
    public void setInnerImage(String path) {
        setInnerImage(BitmapFactory.decodeFile(path));
    }
}
