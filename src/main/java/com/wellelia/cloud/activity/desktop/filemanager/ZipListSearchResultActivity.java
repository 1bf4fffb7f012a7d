/*
 * Reuses ZipListActivity for keyword results: the title becomes the search-result string, further
 * searching is off and the search box is hidden after the parent's setup.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.os.Bundle;

import com.wellelia.cloud.R;

public class ZipListSearchResultActivity extends ZipListActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.search_result);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getNavigationBar().hideSearchBox();
    }
}
