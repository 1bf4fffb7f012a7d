/*
 * Reuses the applicant list with its own layout and title, and with search turned off and the
 * search button hidden, so the inherited "keyword" extra filters what it shows.
 */
package com.wellelia.cloud.activity.mine.admin;

import com.wellelia.cloud.R;

public class PCSApplicantSearchResultActivity extends PCSApplicantActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pcs_applicant_search_result;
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
		getNavigationBar().hideSearchButton();
	}

}
