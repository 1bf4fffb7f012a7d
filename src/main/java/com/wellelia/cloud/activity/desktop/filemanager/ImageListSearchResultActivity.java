/*
 * Reuses the image list with the inherited search extras: titled as a search result, not
 * searchable, and the search button is hidden after setup.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.os.Bundle;

import com.wellelia.cloud.R;

public class ImageListSearchResultActivity extends ImageListActivity {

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
        getNavigationBar().hideSearchButton();
    }
}
