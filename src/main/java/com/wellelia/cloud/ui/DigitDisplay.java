/*
 * Mirrors a six-digit entry from a PasswordKeyboard into six TextViews and keeps the digits for
 * getInput. A digit fills the first empty slot and erase clears the last filled one, so the filled
 * slots always start at index 0 with no gaps.
 */
package com.wellelia.cloud.ui;

import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;

public class DigitDisplay implements PasswordKeyboard.OnKeyListener {

    private TextView[] digitViews = new TextView[6];
    /**
     * null marks an empty slot, and index i matches digitViews[i].
     */
    private Integer[] digits = new Integer[6];

    private DigitDisplay(View root) {
        digitViews[0] = (TextView) root.findViewById(R.id.tv_num1);
        digitViews[1] = (TextView) root.findViewById(R.id.tv_num2);
        digitViews[2] = (TextView) root.findViewById(R.id.tv_num3);
        digitViews[3] = (TextView) root.findViewById(R.id.tv_num4);
        digitViews[4] = (TextView) root.findViewById(R.id.tv_num5);
        digitViews[5] = (TextView) root.findViewById(R.id.tv_num6);
    }

    public static DigitDisplay create(View layout) {
        return new DigitDisplay(layout);
    }

    @Override
    public void onErase() {
        // Scans from the end to clear the last filled slot; with every slot empty, nothing
        // changes. Entering 3 and 7, erasing, then entering 5 leaves 3 and 5 in slots 0 and 1.
        for (int i = digits.length - 1; i >= 0; --i) {
            if (digits[i] != null) {
                digits[i] = null;
                digitViews[i].setText(null);
                return;
            }
        }
    }

    @Override
    public void onDigit(int digit) {
        // Once all six slots are filled, further digits are ignored.
        for (int i = 0; i < digits.length; ++i) {
            if (digits[i] == null) {
                digits[i] = digit;
                digitViews[i].setText(String.valueOf(digit));
                return;
            }
        }
    }

    /**
     * Empty slots are skipped, so the earlier trace returns "35", and no input gives a result of
     * length zero.
     */
    public String getInput() {
        StringBuilder builder = new StringBuilder();
        for (Integer digit : digits) {
            if (digit != null) {
                builder.append(digit);
            }
        }
        return builder.toString();
    }
}
