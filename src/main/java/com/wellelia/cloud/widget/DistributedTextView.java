/*
 * Draws its text spread over the full measured width instead of letting TextView draw it: the
 * first letter at the left edge, the last at the right edge and the rest evenly spaced between. A
 * trailing ASCII or full-width colon is drawn at the far right first, and its width is taken off
 * the space left for the letters.
 */
package com.wellelia.cloud.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DistributedTextView extends TextView {
    public DistributedTextView(Context context) {
        super(context);
    }

    public DistributedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DistributedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public DistributedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw never calls super, so this paint, colored with the current text color, does all
        // the drawing.
        Paint p = getPaint();
        p.setColor(getCurrentTextColor());
        int width_text_view = getMeasuredWidth();
        String text_string = getText().toString();

        float baselineY = getBaseline();

        if (text_string.endsWith(":") || text_string.endsWith("：")) {
            String colon = text_string.substring(text_string.length() - 1);
            float width_colon = p.measureText(colon);
            text_string = text_string.substring(0, text_string.length() - 1);
            width_text_view -= (int) width_colon;
            canvas.drawText(colon, width_text_view, baselineY, p);
        }

        if (text_string.isEmpty()) {
            return;
        }

        String first = text_string.substring(0, 1);
        float width_first = p.measureText(first);
        canvas.drawText(first, 0, baselineY, p);

        String last = text_string.substring(text_string.length() - 1, text_string.length());
        float width_last = p.measureText(last);
        canvas.drawText(last, width_text_view - width_last, baselineY, p);

        // With two letters only the first and last are drawn; with three the middle one is
        // centered.
        if (text_string.length() == 3) {
            String text_mid = text_string.substring(1, 2);
            float width_mid = p.measureText(text_mid);
            canvas.drawText(text_mid, (width_text_view - width_mid) / 2f, baselineY, p);
        } else if (text_string.length() > 3) {
            float letter_spacing = width_text_view;
            for (int i = 0; i < text_string.length(); i++) {
                String letter = text_string.substring(i, i+1);
                letter_spacing -= p.measureText(letter);
            }
            // The gap is the leftover width split into length - 1 spaces. Example: width 300 and
            // four letters 40 wide give 140 / 3, about 46.67, so the letters start at 0, 86.67,
            // 173.33 and 260.
            letter_spacing = letter_spacing / (text_string.length() - 2 + 1);

            for (int i = 1; i < text_string.length() - 1; i++) {
                String letter = text_string.substring(i, i + 1);
                float width = p.measureText(letter);
                // The x adds i gaps and i - 1 copies of this letter's own width to the first
                // letter's width.
                canvas.drawText(letter, width_first + i * letter_spacing + (i - 1) * width, baselineY, p);
            }
        }
    }
}
