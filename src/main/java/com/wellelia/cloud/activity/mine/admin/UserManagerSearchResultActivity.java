/*
 * Reuses the user-manager screen to show search results: it swaps in its own layout and a
 * search-result title, turns searching off, and hides the navigation bar's progress indicator
 * after the inherited view setup has run.
 */
package com.wellelia.cloud.activity.mine.admin;

import com.wellelia.cloud.R;

public class UserManagerSearchResultActivity extends UserManagerActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_manager_search_result;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.search_result);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        getNavigationBar().hideProgress();
    }

}
