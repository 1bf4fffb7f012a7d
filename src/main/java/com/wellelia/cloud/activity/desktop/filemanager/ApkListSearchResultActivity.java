/*
 * Shows the same keyword-filtered APK list under a search-result title, with the search button
 * hidden and searching turned off.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import com.wellelia.cloud.R;

public class ApkListSearchResultActivity extends ApkListActivity {

	@Override
	protected void initViews() {
		super.initViews();
        getNavigationBar().hideSearchButton();
	}
	
	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.search_result);
	}
}
