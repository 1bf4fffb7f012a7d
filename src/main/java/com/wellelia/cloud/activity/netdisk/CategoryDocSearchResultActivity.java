/*
 * Search-result form of the document list: new title, selection turned off so the pager never
 * locks, and the search bar hidden after the parent's setup.
 */
package com.wellelia.cloud.activity.netdisk;

import com.wellelia.cloud.R;

public class CategoryDocSearchResultActivity extends CategoryDocActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.search_result);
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
