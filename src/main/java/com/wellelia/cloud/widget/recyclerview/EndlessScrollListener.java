/*
 * Calls onLoadMore when a downward scroll brings the last visible item within five of the end. The
 * loading flag blocks further calls until the subclass clears it. The position is read from a
 * linear, grid or staggered layout manager.
 */
package com.wellelia.cloud.widget.recyclerview;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page once when the list is scrolled near its end; it asks again only after
 * {@link #finishLoading()} or {@link #reset()}.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * How many items before the end the next page is asked for.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private RecyclerView.LayoutManager layoutManager;

    private boolean loading = false;

    public EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * The list switched its layout manager (list/grid): the new one is read from now on.
     */
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Scrolls up or only sideways, a load already running, or a missing layout manager all
        // skip the check.
        if (dy <= 0 || loading || layoutManager == null) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        int lastVisible = findLastVisibleItemPosition();
        // Example: 20 items and last visible position 15 give 15 + 5 >= 20, so a page is asked
        // for; at position 14 it is not. An empty list never asks.
        if (totalItemCount > 0 && lastVisible + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            onLoadMore();
        }
    }

    private int findLastVisibleItemPosition() {
        // GridLayoutManager extends LinearLayoutManager, so grids take this branch too.
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // One last position per span; the largest is the one furthest down.
            int[] last = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            int max = -1;
            for (int position : last) {
                max = Math.max(max, position);
            }
            return max;
        }
        // Any other layout manager gives -1, so a page is asked for only while the list holds four
        // items or fewer.
        return -1;
    }

    /**
     * The page asked for has arrived (or failed): the next scroll to the end may ask again.
     */
    public void finishLoading() {
        loading = false;
    }

    /**
     * Back to the start state, for a list that is loaded anew.
     */
    public void reset() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Loads the next page.
     */
    public abstract void onLoadMore();
}
