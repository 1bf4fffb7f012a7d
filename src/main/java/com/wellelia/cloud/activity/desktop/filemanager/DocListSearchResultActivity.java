/*
 * Reuses the document tabs as a search result screen: its pages get the intent's keyword, with its
 * own title, no search box and no selection.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import com.wellelia.cloud.R;

public class DocListSearchResultActivity extends DocListActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.search_result);
    }

    @Override
    protected void initViews() {
        super.initViews();
        getTitleBar().hideSearchView();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
