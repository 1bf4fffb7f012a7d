/*
 * Reuses the audio list as a search result screen: it keeps the same loader and keyword filter,
 * but has its own title, no search box and no selection.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.os.Bundle;

import com.wellelia.cloud.R;

public class AudioListSearchResultActivity extends AudioListActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.search_result);
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Runs after super.onCreate, which has inflated the layout and set up the title bar.
        getTitleBar().hideSearchView();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
