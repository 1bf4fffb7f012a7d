package com.wellelia.cloud.widget.swipe;

/**
 * Lets every item swipe, and keeps at most one item open: opening one closes the one open before.
 */
public class SwipeActionCallback implements SwipeTouchListener.Callback {

    private SwipeableItem openItem;

    @Override
    public boolean canSwipe(SwipeableItem item) {
        return item.getSwipeWidth() > 0;
    }

    @Override
    public void onSwipeStateChanged(SwipeableItem item, boolean open) {
        if (open) {
            if (openItem != null && openItem != item) {
                SwipeTouchListener.close(openItem);
            }
            openItem = item;
        } else if (openItem == item) {
            openItem = null;
        }
    }
}
