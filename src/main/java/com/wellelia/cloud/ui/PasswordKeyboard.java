/*
 * Builds a phone-style number pad in code inside a given container and forwards each tap. Every
 * key view carries its value as a tag, and one shared click handler turns that tag back into a
 * digit, an erase or a done action. The pad sits in a bottom sheet whose behaviour the caller
 * supplies. Done collapses the sheet, and expandSheet opens it. Both listeners are optional and
 * can be replaced at any time.
 */
package com.wellelia.cloud.ui;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;

/**
 * Number pad for verification codes, in a bottom sheet: keys 1-9, then "done", 0 and erase. Digits
 * and erase go to the key listener, "done" to the complete listener.
 */
public class PasswordKeyboard implements View.OnClickListener {

    public interface OnKeyListener {
        void onDigit(int digit);

        void onErase();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Negative codes keep the two action keys apart from digits 0 to 9 in the same int tag.
     */
    private static final int KEY_DONE = -1;
    private static final int KEY_ERASE = -2;

    private final BottomSheetBehavior sheetBehavior;
    private OnKeyListener keyListener;
    private OnCompleteListener completeListener;

    /**
     * keyboardView must be a ViewGroup. The keys are added at construction, so creating two
     * keyboards on one view adds two pads.
     */
    private PasswordKeyboard(BottomSheetBehavior sheetBehavior, View keyboardView) {
        this.sheetBehavior = sheetBehavior;
        buildKeys((ViewGroup) keyboardView);
    }

    public static PasswordKeyboard create(BottomSheetBehavior sheetBehavior, View keyboardView) {
        return new PasswordKeyboard(sheetBehavior, keyboardView);
    }

    private void buildKeys(ViewGroup parent) {
        Context context = parent.getContext();
        int[][] rows = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {KEY_DONE, 0, KEY_ERASE}};
        LinearLayout pad = new LinearLayout(context);
        pad.setOrientation(LinearLayout.VERTICAL);
        int keyHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52,
                context.getResources().getDisplayMetrics());
        for (int[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int key : row) {
                TextView keyView = new TextView(context);
                keyView.setGravity(Gravity.CENTER);
                // A key of 0 or more is a digit and gets 24sp; the two action keys use 16sp.
                keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key >= 0 ? 24 : 16);
                keyView.setTextColor(context.getResources().getColor(R.color.text_black));
                if (key == KEY_DONE) {
                    keyView.setText(R.string.confirm);
                } else if (key == KEY_ERASE) {
                    keyView.setText("←");
                } else {
                    keyView.setText(String.valueOf(key));
                }
                keyView.setTag(key);
                keyView.setOnClickListener(this);
                // Width 0 with weight 1 splits each row into three equal columns. Every key is
                // 52dp high, so the four rows make 208dp.
                line.addView(keyView, new LinearLayout.LayoutParams(0, keyHeight, 1f));
            }
            pad.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        parent.addView(pad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setKeyListener(OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void expandSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void collapseSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Override
    public void onClick(View v) {
        // Every key's tag is the Integer set in buildKeys, so the unboxing holds for views of this
        // pad.
        int key = (Integer) v.getTag();
        if (key == KEY_DONE) {
            // The sheet collapses before onComplete runs, so a listener that reopens it with
            // expandSheet is not undone.
            collapseSheet();
            if (completeListener != null) {
                completeListener.onComplete();
            }
        } else if (key == KEY_ERASE) {
            if (keyListener != null) {
                keyListener.onErase();
            }
        } else if (keyListener != null) {
            keyListener.onDigit(key);
        }
    }
}
