/*
 * Draws a round skip button: a filled circle, the skip text centred on it, and a ring arc covering
 * sweepPercent of the circle, starting from the top. Measuring forces a square so the ring stays
 * round, and radius comes from that size. The colours, stroke width and progress time come from
 * layout attributes. The text colour is read once from the view's own text colours.
 */
package com.wellelia.cloud.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.UiUtil;

/**
 * 功能：跳过按钮的环形进度效果
 * 方式：绘制环形和文本
 */

public class SplashProgressSkipView extends AppCompatTextView {

    private int progressColor = Color.BLUE;
    private int backgroundColor = Color.BLACK;
    private int textColor = Color.WHITE;
    private int progressTime = 3000;
    private int strokeWidth = UiUtil.dp2px(1f);


    private Paint paint;
    private Rect bounds;
    private RectF arcBounds;
    //进度百分比
    private int sweepPercent;
    //方向，0为逆时针，非0为顺时针
    private int direction = 0;
    //跳过文本
    private String skipText = "跳过";
    private ValueAnimator animator;
    private int radius;

    public SplashProgressSkipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashProgressSkipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Does nothing while no animator exists.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SplashProgressSkipView);
        // The case numbers are positions within the SplashProgressSkipView styleable array.
        for (int i = 0, size = typedArray.getIndexCount(); i < size; i++) {
            int index = typedArray.getIndex(i);
            switch (index) {
                case 0:
                    backgroundColor = typedArray.getColor(index, backgroundColor);
                    break;
                case 1:
                    progressColor = typedArray.getColor(index, progressColor);
                    break;
                case 2:
                    strokeWidth = typedArray.getInt(index, strokeWidth);
                    break;
                case 3:
                    strokeWidth = typedArray.getDimensionPixelSize(index,
                            strokeWidth);
                    break;
                case 4:
                    progressTime = typedArray.getInt(index, progressTime);
                    break;
            }
        }
        typedArray.recycle();

        // Read only once, so later text colour changes do not reach onDraw.
        textColor = getTextColors().getDefaultColor();
        paint = new Paint();
        bounds = new Rect();
        arcBounds = new RectF();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        post(new Runnable() {
            @Override
            public void run() {
                cancelAnimation();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The TextView draws its own content first, and the circle below paints over whatever
        // falls inside its area.
        super.onDraw(canvas);
        getDrawingRect(bounds);
        int xMiddle = bounds.centerX();
        int yMiddle = bounds.centerY();

        //画中心圆形背景
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // The circle is inset by strokeWidth so that it sits inside the ring.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - strokeWidth, paint);

        //画文字
        TextPaint textPaint = getPaint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative. With ascent -30 and descent 8 the sum is -22, which puts the
        // baseline 11 px below the centre and centres the glyphs vertically.
        float fontHeight = textPaint.descent() + textPaint.ascent();
        float textDrawHeight = yMiddle - (fontHeight / 2);
        canvas.drawText(skipText, xMiddle, textDrawHeight, textPaint);

        //画环形线
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        // The ring's rectangle is inset by strokeWidth on each side.
        arcBounds.set(bounds.left + strokeWidth, bounds.top + strokeWidth, bounds.right - strokeWidth, bounds.bottom - strokeWidth);
        // -90 is twelve o'clock, and direction 0 gives a negative sweep, which runs anticlockwise.
        // The product is taken before the integer division: sweepPercent 25 gives -9000 / 100 =
        // -90, a quarter turn.
        canvas.drawArc(arcBounds, -90, (direction == 0 ? -360 : 360) * sweepPercent / 100, false, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //强制宽度和高度一致为宽高中的最大值
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // An 80 by 60 text measure becomes 80 by 80 with radius 40.
        int max = w > h ? w : h;
        radius = max / 2;
        setMeasuredDimension(max, max);
    }

    /**
     * Only stores the value.
     */
    public void setProgressTime(int progressTime) {
        this.progressTime = progressTime;
    }
}
