/*
 * Sets up the navigation bar each time a layout is set: a back button, the title when one is given
 * and, when isSearchable is true, a search button. The search box is found or made lazily: the
 * layout's own search_view is used when present, otherwise a hidden one is laid over the content.
 * Keywords submitted in the box flow to onSearch, and showLoading and hideLoading pass straight to
 * the navigation bar.
 */
package com.wellelia.cloud.activity;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.widget.searchview.SearchView;

/**
 * Base for screens with a search button in the title bar: the button opens a search box over the
 * top of the screen, and a submitted keyword goes to {@link #onSearch(String)}.
 */
public abstract class AbstractSearchActivity extends BaseActivity {

    private SearchView searchView;

    @Override
    public void setContentView(int layoutResID) {
        // The layout is set first, so getSearchView can find search_view in it.
        super.setContentView(layoutResID);
        getNavigationBar().showBackButton();
        // getTitleText is called twice, so an override should return the same value each time.
        if (getTitleText() != null) {
            setTitle(getTitleText());
        }
        if (isSearchable()) {
            initSearch();
        }
    }

    /**
     * Sets the title bar's title.
     */
    protected void setTitle(String text) {
        getNavigationBar().setTitle(text);
    }

    /**
     * The search box: the layout's view with id search_view, or one laid over the top of the
     * content when the layout has none.
     */
    public SearchView getSearchView() {
        if (searchView == null) {
            // Cached after the first lookup; a later setContentView with another layout keeps the
            // old box.
            searchView = findView(R.id.search_view);
            if (searchView == null) {
                searchView = new SearchView(this);
                searchView.setVisibility(View.GONE);
                ViewGroup content = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
                // Added last to the content frame, so it is drawn above the layout; it stays GONE
                // until shown.
                content.addView(searchView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
            }
        }
        return searchView;
    }

    /**
     * Shows the search button in the title bar and sends submitted keywords to onSearch.
     */
    protected void initSearch() {
        String hint = getSearchHint();
        if (hint != null) {
            getSearchView().setSearchHint(hint);
        }
        getSearchView().setOnSearchSubmitListener(new SearchView.OnSearchSubmitListener() {
            @Override
            public void onSearchSubmit(String keyword) {
                onSearch(keyword);
            }
        });
        getNavigationBar().setRightButton2(R.drawable.ic_search_purple, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
    }

    /**
     * Opens the search box.
     */
    protected void startSearch() {
        getSearchView().show();
    }

    /**
     * The title of the screen; null leaves the title to the screen.
     */
    protected String getTitleText() {
        return null;
    }

    /**
     * The hint of the search box; null keeps the box's own.
     */
    protected String getSearchHint() {
        return null;
    }

    /**
     * Whether the title bar offers search.
     */
    public boolean isSearchable() {
        return true;
    }

    /**
     * A keyword was submitted from the search box.
     */
    protected void onSearch(String keyword) {
    }

    public void showLoading() {
        getNavigationBar().showLoading();
    }

    public void hideLoading() {
        getNavigationBar().hideLoading();
    }
}
