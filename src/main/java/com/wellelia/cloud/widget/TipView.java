/*
 * Draws a small filled circle, red by default, that serves as a badge over another view.
 * setTargetView places the badge in a FrameLayout beside its target, and it first wraps the target
 * in a new FrameLayout when the target's parent is some other ViewGroup. Without an exact size,
 * the view measures itself to the circle's diameter. Its default layout params place it in the
 * top-end corner of that FrameLayout.
 */
package com.wellelia.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TipView extends View {
    private Paint paint;
    private int radius, bgColor;

    public TipView(Context context) {
        super(context);
        initView();
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private int dpToPx(float dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3.5dp at density 2.0 gives 7.0 + 0.5, truncated to 7 px.
        return (int) (dp * scale + 0.5f);
    }

    private void initView() {
        paint = new Paint();
        paint.setAntiAlias(true);

        bgColor = 0xffff0000;
        radius = dpToPx(3.5f);

        // Supplies top-end gravity with a 3dp top margin and a 25dp end margin; addView without
        // params reuses these, while params given by a parent or by XML inflation replace them.
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP
                    | Gravity.END);
            lp.setMargins(0, dpToPx(3), dpToPx(25), 0);
            setLayoutParams(lp);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(bgColor);
        // The width is used for both centre coordinates, which fits the square size that onMeasure
        // produces without an exact spec.
        canvas.drawCircle(getWidth() / 2, getWidth() / 2, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An exact size in either direction keeps both sizes as given; otherwise both become the
        // smaller of the width limit and the diameter, so with a 7 px radius and an AT_MOST 100
        // width the view measures 14 x 14.
        if (heightMode == MeasureSpec.EXACTLY
                || widthMode == MeasureSpec.EXACTLY) {
        } else {
            widthSize = Math.min(widthSize, radius * 2);
            heightSize = Math.min(widthSize, radius * 2);
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    public void setBgColor(int color) {
        bgColor = color;
        postInvalidate();
    }

    /**
     * Takes dp and converts it to pixels, then re-requests layout because the measured size
     * depends on the radius.
     */
    public void setRadius(int radius) {
        this.radius = dpToPx(radius);
        requestLayout();
    }

    /**
     * Detaches from any current parent first, so a null target simply removes the badge.
     */
    public void setTargetView(View tagetView) {
        // remove before exist parent
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (tagetView == null) {
            return;
        }

        if (tagetView.getParent() instanceof FrameLayout) {
            ((FrameLayout) tagetView.getParent()).addView(this);
        } else if (tagetView.getParent() instanceof ViewGroup) {
            ViewGroup parentContainer = (ViewGroup) tagetView.getParent();

            // The wrapper takes over the target's slot index and layout params so the surrounding
            // layout keeps its shape. The target then fills the wrapper, and the badge is added
            // last so it draws on top.
            int index = parentContainer.indexOfChild(tagetView);
            parentContainer.removeView(tagetView);

            FrameLayout badgeContainer = new FrameLayout(getContext());
            ViewGroup.LayoutParams lp = tagetView.getLayoutParams();

            badgeContainer.setLayoutParams(lp);

            tagetView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            parentContainer.addView(badgeContainer, index, lp);
            badgeContainer.addView(tagetView);

            badgeContainer.addView(this);
        } else if (tagetView.getParent() == null) {
            Log.e(getClass().getSimpleName(), "ParentView is needed");
        }
    }
}
