package com.wellelia.cloud.widget.swipe;

import android.view.View;

/**
 * A list item whose content view slides left to reveal actions behind it.
 */
public interface SwipeableItem {

    /**
     * The view that slides.
     */
    View getSwipeView();

    /**
     * How far it slides when open, in pixels.
     */
    float getSwipeWidth();
}
