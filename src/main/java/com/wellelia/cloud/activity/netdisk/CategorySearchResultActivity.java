/*
 * Search-result form of the category screen, with a new title, selection turned off, and the
 * search bar hidden after the parent's view setup.
 */
package com.wellelia.cloud.activity.netdisk;

public class CategorySearchResultActivity extends CategoryActivity {
    @Override
    protected String getTitleText() {
        return getString(com.wellelia.cloud.R.string.search_result);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getNavigationBar().hideSearchBar();
    }
}
