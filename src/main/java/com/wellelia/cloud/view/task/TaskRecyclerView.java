/*
 * Wires TaskLayoutManager and ItemSpacingDecoration into a horizontal list and adds
 * swipe-up-to-dismiss for single items. Every fling, and every release that leaves the list idle,
 * becomes a smooth scroll that centers the item computeFlingPosition picks. dispatchTouchEvent
 * tracks the child under the finger from ACTION_DOWN and lifts it as the finger moves up. On
 * ACTION_UP it either animates the child off the top or back into place. The optional
 * DragItemHelper decides which positions may be dismissed and hears about progress and finished
 * dismissals.
 */
package com.wellelia.cloud.view.task;

import android.animation.Animator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class TaskRecyclerView extends RecyclerView {

    private TaskLayoutManager layoutManager;

    public TaskRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TaskRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layoutManager = new TaskLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        addItemDecoration(new ItemSpacingDecoration());
        addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                int position = getChildAdapterPosition(view);
                layoutManager.findFirstVisibleItemPosition();
                layoutManager.findLastVisibleItemPosition();
                // Only the item at adapter position 0 starts at full size; the others start at 0.7
                // until scaleChildView rescales them on the next scroll.
                float scale = position == 0 ? 1.0f : 0.7f;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // Clears the upward offset a drag or dismiss left on the view, so a recycled view
                // comes back level.
                view.setTranslationY(0);
                view.clearAnimation();
            }
        });
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Replaces RecyclerView's own fling; returning true reports the fling as handled.
        smoothScrollToPosition(layoutManager.computeFlingPosition(velocityX, velocityY));
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return result;
        }

        // A velocity of 0 makes computeFlingPosition snap to the item nearest the first visible
        // one, at the capped speed of 600.
        int velocityX = 0, velocityY = 0;
        if (getScrollState() == SCROLL_STATE_IDLE) {  // snap to the nearest item when released without momentum
            fling(velocityX, velocityY);
        }

        return result;
    }

    private VelocityTracker velocityTracker;
    private float touchStartY;
    private boolean isDismissing = false;
    private View draggedView;
    private int draggedPosition;
    private TaskRecyclerView.DragItemHelper dragItemHelper;

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(e);
        }

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = e.getY();
                draggedView = findChildViewUnder(e.getX(), touchStartY);
                draggedPosition = getChildAdapterPosition(draggedView);
                if (velocityTracker != null) {
                    velocityTracker.clear();
                } else {
                    velocityTracker = VelocityTracker.obtain();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    boolean canDismiss = dragItemHelper != null && dragItemHelper.canDismiss(draggedPosition);
                    // Dismissible items follow 60% of the finger travel, while others move only 8%
                    // and so resist the drag. Downward travel is clamped to no offset.
                    float scale = 0.6f;
                    if (!canDismiss) {
                        scale = 0.08f;
                    }
                    float deltaY = scale * (e.getY() - touchStartY);
                    draggedView.setTranslationY(deltaY < 0 ? deltaY : 0);

                    // In dismiss mode the event is consumed before super, so the list no longer
                    // scrolls sideways. isHuge reports when the lift passes 200 pixels.
                    if (isDismissing) {
                        boolean isHuge = deltaY < -200;
                        if (dragItemHelper != null) {
                            dragItemHelper.onDragProgress(draggedView, isHuge);
                        }
                        return true;
                    }

                    // The first upward pass of -30 snaps the list to the nearest item and switches
                    // to dismiss mode. Example: a dismissible item crosses it after just over 50
                    // pixels of finger travel, a locked item after 375.
                    if (deltaY < -30) {
                        fling(0, 0);
                        isDismissing = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (draggedView != null) {
                    boolean canDismiss = dragItemHelper != null && dragItemHelper.canDismiss(draggedPosition);
                    if (canDismiss) {
                        float deltaY = 0.6f * (e.getY() - touchStartY);
                        if (deltaY < -200) {
                            dismissView(draggedView);
                        } else {
                            // Units of 1000 give pixels per second, so an upward flick faster than
                            // 1500 dismisses even a short lift.
                            velocityTracker.computeCurrentVelocity(1000);
                            boolean fastEnough = velocityTracker.getYVelocity() < -1500;
                            if (fastEnough) {
                                dismissView(draggedView);
                            } else {
                                restoreView(draggedView);
                            }
                        }
                    } else {
                        restoreView(draggedView);
                    }
                    velocityTracker.recycle();
                    velocityTracker = null;
                    draggedView = null;

                    // Ends dismiss mode and withholds this ACTION_UP from super, which also never
                    // saw the gesture's later moves.
                    if (isDismissing) {
                        isDismissing = false;
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    private void dismissView(final View view) {
        // Moves the view up by its bottom coordinate, which puts its bottom edge at the list's
        // top, within 100 ms.
        view.animate().translationY(-view.getBottom()).setDuration(100)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (dragItemHelper != null) {
                            // The position is read when the animation ends, so it reflects the
                            // adapter at that moment.
                            int pos = getChildAdapterPosition(view);
                            dragItemHelper.onDismissed(pos);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    private void restoreView(View view) {
        // Clearing the listener stops one set by an earlier dismissView on this view from firing
        // onDismissed.
        view.animate().translationY(0).setDuration(100).setListener(null).start();
    }

    public void setDragItemHelper(DragItemHelper dragItemHelper) {
        this.dragItemHelper = dragItemHelper;
    }

    /**
     * Callbacks supplied through setDragItemHelper. canDismiss is asked on each move and release,
     * onDragProgress on each move in dismiss mode, and onDismissed once a dismiss animation ends.
     */
    public interface DragItemHelper {
        boolean canDismiss(int position);

        void onDismissed(int position);

        void onDragProgress(View view, boolean isHuge);
    }
}
