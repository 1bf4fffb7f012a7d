/*
 * TextView that draws its own text. Text wider than the content area is split by measured width
 * into at most two left-aligned lines, the second ending in "..." when it overflows. Text that
 * fits is drawn right-aligned on one line. splitText grows a candidate substring one character at
 * a time, measuring it with the view's Paint.
 */
package com.wellelia.cloud.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Arrays;

/**
 * 自动断行的TextView。
 */
public class AutoSplitTextView extends TextView {
    public AutoSplitTextView(Context context) {
        super(context);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSplitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String[] splitText(String input, Paint textPaint, float lineWidth, int maxLine) {
        int inputLength = input.length();
        float inputWidth = textPaint.measureText(input);
        int start = 0;
        if (inputWidth <= lineWidth) {
            return new String[]{input};
        }
        // Lines needed by width, capped at maxLine. Example with 20 px characters, lineWidth 50
        // and "..." at 15 px: input "abcdef" (120 px) gets min(ceil(2.4), 2) = 2 lines. The loop
        // yields "ab" when "abc" reaches 60 px, then "c..." because "cd" plus the ellipsis is 55
        // px.
        String[] results = new String[Math.min((int) Math.ceil(inputWidth / lineWidth), maxLine)];
        float ellipsizeWidth = textPaint.measureText("...");//省略号的长度
        int end = 1;
        int lineIndex = 0;
        while (start < inputLength && lineIndex < results.length) {
            float subStringWidth = textPaint.measureText(input, start, end);
            int nextLineIndex = lineIndex + 1;
            if (nextLineIndex == results.length) { //最后一行特殊处理
                // Once the text plus the ellipsis would exceed the width, the last line is closed
                // with "..." in place of the overflowing character, and the lines are returned.
                if (subStringWidth + ellipsizeWidth > lineWidth) {
                    results[lineIndex] = input.subSequence(start, end - 1) + "...";
                    return results;
                }
            } else if (subStringWidth > lineWidth) {
                results[lineIndex] = (String) input.subSequence(start, end - 1);
                start = end - 1;
                lineIndex = nextLineIndex;
            }
            // When the end of the input is reached without overflow, the rest of the text becomes
            // the current line.
            if (end == inputLength) {
                results[lineIndex] = (String) input.subSequence(start, end);
                return results;
            }
            end++;
        }
        return results;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        //the input string
        String srcText = getText().toString();
        //the font height
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;
        float srcTextWidth = getPaint().measureText(srcText);
        //the first line should adjust
        float startY = getPaddingTop() - fontMetrics.ascent;

        //the line can contain text width
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (srcTextWidth > contentWidth) {
            float startX = getPaddingLeft();
            String[] lineText = splitText(srcText,getPaint(), contentWidth,2);
            System.out.printf("line indexs: %s\n", Arrays.toString(lineText));
            for (String line : lineText) {
                canvas.drawText(line, startX, startY, getPaint());
                startY += fontMetrics.leading + fontHeight;
            }
        }else{
            // Right-aligns the single line: x is the content's right edge minus the text width.
            canvas.drawText(srcText,getPaddingLeft()+contentWidth-srcTextWidth,startY,getPaint());
        }
    }
}
