/*
 * Draws a storage bar in three layers: a background image, the label in the theme colour near the
 * right edge, and, while progress is non-zero, the left fraction of a second image. The same label
 * is redrawn in white on top of that fraction. The white copy goes into the cropped progress
 * layer, so the part of the label over the filled region turns white and the rest keeps its
 * colour. Both images are converted from drawables on first use and cached for later draws.
 */
package com.wellelia.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.UiUtil;

/**
 * 用处：存储空间进度条，在背景图上按比例叠加进度图
 * 效果：展示进度以及展示文字
 */
public class StorageProgressView extends View {

    /**
     * 文字距右边的距离
     */
    private float rightMargin = UiUtil.dp2px(57.7f);
    /**
     * 字体大小（由sp换算为px）
     */
    private float textSize = UiUtil.sp2px(13.4f);

    private Paint bitmapPaint;
    private Bitmap backgroundBitmap;
    //进度图的画笔
    private Paint progressPaint;

    //处理文字
    private String text = "";
    private Paint valuePaint;
    private float progress = 0;
    private Paint progressTextPaint;
    //进度图
    private Bitmap progressBitmap;

    public StorageProgressView(Context context) {
        super(context);
        initPaints();
    }

    public StorageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public StorageProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StorageProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    /**
     * A BitmapDrawable returns its own bitmap at its own pixel size. Any other drawable is
     * rendered at the view's current size, which needs a laid-out view because createBitmap
     * rejects a zero width or height.
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    private void initPaints() {
        //绘制背景
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.WHITE);
        //绘制文字
        valuePaint = new Paint();
        valuePaint.setColor(ResourcesCompat.getColor(getResources(), R.color.theme_blue, null));
        valuePaint.setTextSize(textSize);
        //绘制进度
        progressPaint = new Paint();
        progressPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.theme_blue, null));
        //已完成的文字
        progressTextPaint = new Paint();
        progressTextPaint.setColor(Color.WHITE);
        progressTextPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //白色背景
        drawBackground(canvas);
        //展示文字
        drawText(canvas);
        //展示加载进度
        if (progress != 0) {
            drawProgress(canvas);
        }
    }

    /**
     * 绘制背景
     *
     * @param canvas canvas
     */
    private void drawBackground(Canvas canvas) {
        //白色背景
        canvas.drawBitmap(getBackgroundBitmap(), 0, 0, bitmapPaint);
    }

    /**
     * 绘制文字
     *
     * @param canvas canvas
     */
    private void drawText(Canvas canvas) {
        //测量文字宽度
        float textWidth = valuePaint.measureText(text);
        Paint.FontMetricsInt fontMetricsInt = valuePaint.getFontMetricsInt();
        // top is negative: height 40, top -30 and bottom 8 give a baseline of (40 - 8 + 30) / 2 =
        // 31, which centres the text vertically.
        int y = (getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        // The text ends rightMargin pixels from the right edge.
        canvas.drawText(text, getWidth() - rightMargin - textWidth, y, valuePaint);
    }

    /**
     * 绘制进度
     *
     * @param canvas canvas
     */
    private void drawProgress(Canvas canvas) {
        Bitmap progressBitmapTmp = getProgressBitmap();
        // A 300 px view at progress 0.4 gives 120 px. Progress that truncates to 0, or is
        // negative, returns without drawing.
        int width = (int) (getWidth() * progress);
        if (width <= 0) {
            return;
        }
        // A new bitmap is made on every draw, only as wide as the filled part, so both the
        // progress image and the white text are cut off at that width.
        Bitmap inputBitmap = Bitmap.createBitmap(width, getHeight(), Bitmap.Config.ARGB_8888);
        Canvas inputCanvas = new Canvas(inputBitmap);
        inputCanvas.drawBitmap(progressBitmapTmp, 0, 0, progressPaint);

        //绘制文字
        float textWidth = progressTextPaint.measureText(text);
        Paint.FontMetricsInt fontMetricsInt = progressTextPaint.getFontMetricsInt();
        int y = (getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        // Uses the same x and baseline as drawText, so the white copy lies exactly over the
        // coloured label.
        inputCanvas.drawText(text, getWidth() - rightMargin - textWidth, y, progressTextPaint);
        canvas.drawBitmap(inputBitmap, 0, 0, progressPaint);
    }

    /**
     * No repaint is requested; the new text shows on the next draw, such as the one setValue
     * triggers.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * 根据比例，重新绘制进度条
     *
     * @param progress 比例
     */
    public void setValue(float progress) {
        // A fraction of the view width; values above 1 just fill the whole bar.
        this.progress = progress;
        invalidate();
    }


    private Bitmap getBackgroundBitmap() {
        // Built on the first draw and never rebuilt, so it keeps the size from that first draw.
        if (backgroundBitmap == null) {
            backgroundBitmap = toBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_storage_progress_white, null));
        }
        return backgroundBitmap;
    }

    private Bitmap getProgressBitmap() {
        if (progressBitmap == null) {
            progressBitmap = toBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_storage_progress_blue, null));
        }
        return progressBitmap;
    }
}
