/*
 * Draws a filled isosceles triangle whose base lies on one edge of the view and whose apex touches
 * the middle of the opposite edge, optionally with a border in a second colour. Styled attributes
 * set the direction, colours and border width at construction. On first draw the outline path and,
 * with a border, an inset inner path are built and cached. onDraw fills the outline in the border
 * colour and then the inner path in the fill colour over it, so the border shows along the slanted
 * sides.
 */
package com.wellelia.cloud.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.wellelia.cloud.R;

public class TriangleView extends View {

    /**
     * 0 puts the apex at the bottom, 1 at the top, 2 at the left and 3 at the right; createPath
     * treats any other value as 0.
     */
    private int direction;
    private Paint paint = new Paint();
    private int borderWidth;
    private int borderColor;
    private int innerColor;
    private Path trianglePath;
    private Path innerPath;

    public TriangleView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Values are read by index into the TriangleView styleable: 0 direction, 1 border
            // colour, 2 border width, 3 fill colour. Both colours default to theme_blue and the
            // width to 0, which means no border.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TriangleView);
            direction = typedArray.getInt(0, 0);
            innerColor = typedArray.getColor(3, getResources().getColor(R.color.theme_blue));
            borderColor = typedArray.getColor(1, getResources().getColor(R.color.theme_blue));
            borderWidth = typedArray.getDimensionPixelSize(2, 0);
            typedArray.recycle();
        } else {
            // Without attributes only the fill colour is set; borderWidth stays 0, so onDraw never
            // uses the border colour.
            innerColor = getResources().getColor(R.color.theme_blue);
        }
        paint.setAntiAlias(true);
    }

    // Angle between the triangle's base and its sides, used to inset the inner triangle by the border width
    private double computeAngle(int direction) {
        double angle = 0;
        switch (direction) {
            default:
            case 1:
            case 0:
                // The slope of a side is height over half the width, so a 20 by 10 view gives
                // atan(1), which is 45 degrees.
                angle = Math.atan(getHeight() * 2d / getWidth());
                break;
            case 2:
            case 3:
                angle = Math.atan(getWidth() * 2d / getHeight());
                break;
        }
        return angle;
    }

    /**
     * offsetX moves the two base corners inward along the base and offsetY moves the apex back
     * toward the base; with both 0 the vertices sit on the view's edges.
     */
    private Path createPath(int direction, float offsetX, float offsetY) {
        TriangleVertices vertices = new TriangleVertices();
        vertices.start = new PointF();
        vertices.mid = new PointF();
        vertices.end = new PointF();
        switch (direction) {
            default:
            case 0:
                vertices.start.x = offsetX;
                vertices.mid.x = getWidth() / 2;
                vertices.end.x = getWidth() - offsetX;
                vertices.start.y = 0;
                vertices.mid.y = getHeight() - offsetY;
                vertices.end.y = 0;
                break;
            case 1:
                vertices.start.x = offsetX;
                vertices.mid.x = getWidth() / 2;
                vertices.end.x = getWidth() - offsetX;
                vertices.start.y = getHeight();
                vertices.mid.y = offsetY;
                vertices.end.y = getHeight();
                break;
            case 2:
                vertices.start.x = getWidth();
                vertices.mid.x = offsetY;
                vertices.end.x = getWidth();
                vertices.start.y = offsetX;
                vertices.mid.y = getHeight() / 2;
                vertices.end.y = getHeight() - offsetX;
                break;
            case 3:
                vertices.start.x = 0;
                vertices.mid.x = getWidth() - offsetY;
                vertices.end.x = 0;
                vertices.start.y = offsetX;
                vertices.mid.y = getHeight() / 2;
                vertices.end.y = getHeight() - offsetX;
                break;
        }
        return buildPath(vertices);
    }

    /**
     * The path is left open; filling it joins the last vertex back to the first.
     */
    private Path buildPath(TriangleVertices vertices) {
        Path path = new Path();
        path.moveTo(vertices.start.x, vertices.start.y);
        path.lineTo(vertices.mid.x, vertices.mid.y);
        path.lineTo(vertices.end.x, vertices.end.y);
        return path;
    }

    private Path getInnerPath() {
        // Built on first use from the view's size at that moment, then reused as is.
        if (null == innerPath) {
            double angle = computeAngle(this.direction);
            // Moving each slanted side inward by borderWidth shifts where it meets the base by
            // borderWidth/sin(angle) and shifts the apex by borderWidth/cos(angle). At 45 degrees
            // a border of 2 gives about 2.83 for both.
            float offsetX = (float) (borderWidth / Math.sin(angle));
            float offsetY = (float) (borderWidth / Math.cos(angle));
            innerPath = createPath(this.direction, offsetX, offsetY);
        }
        return innerPath;
    }

    private Path getTrianglePath() {
        if (null == trianglePath) {
            trianglePath = createPath(this.direction, 0, 0);
        }
        return trianglePath;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path drawPath;
        if (borderWidth > 0) {
            paint.setColor(borderColor);
            canvas.drawPath(getTrianglePath(), paint);
            paint.setColor(innerColor);
            drawPath = getInnerPath();
        } else {
            paint.setColor(innerColor);
            drawPath = getTrianglePath();
        }
        canvas.drawPath(drawPath, paint);
    }

    class TriangleVertices {
        PointF start, mid, end;
    }
}
