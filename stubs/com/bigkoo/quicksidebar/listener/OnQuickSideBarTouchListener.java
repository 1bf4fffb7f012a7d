/*
 * Stand-in for the QuickSideBar library's OnQuickSideBarTouchListener (not served by any
 * registry): told which letter the finger is on (its index and the letter's centre y in the bar)
 * and whether the bar is being touched.
 */
package com.bigkoo.quicksidebar.listener;

public interface OnQuickSideBarTouchListener {
    void onLetterChanged(String letter, int position, int y);

    void onLetterTouching(boolean touching);
}
