/*
 * Builds the document-category tabs of a pager from seven titles, the first and last taken from
 * string resources, each paired by index with a value in fileTypes. Each page is a
 * CategoryDocFragment created with the current keyword, the shared bundle and that position's type
 * value. getFragment lets callers reach the page the pager already holds.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.fragment.netdisk.CategoryDocFragment;

public class CategoryDocPagerAdapter extends FragmentStatePagerAdapter {

	private final String[] titles;
	
	/**
	 * Same length and order as titles; getCount reads titles, so both arrays must change together
	 * or getItem indexes past the end of this one.
	 */
	private final int[] fileTypes = { 2, 201, 203, 202, 204, 205, 299 };
	
	private String keyword = "";
	
	private Bundle bundle;
	
	public CategoryDocPagerAdapter(Context context, FragmentManager fm, Bundle bundle) {
		super(fm);
		this.bundle = bundle;
		titles = new String[] {
				context.getString(R.string.all),
				"Word",
				"Excel",
				"PPT",
				"PDF",
				"TXT",
				context.getString(R.string.ars_other)
		};
	}

	@Override
	public Fragment getItem(int position) {
		// The keyword is read only when a page is made, so setKeyword affects pages created after
		// the call, not pages already held.
		return CategoryDocFragment.newInstance(this.keyword, bundle, fileTypes[position]);
	}
	
	public Fragment getFragment(ViewPager viewPager, int position) {
		// instantiateItem returns the fragment the manager already has for this position, or
		// builds one through getItem.
		return (Fragment) instantiateItem(viewPager, position);
	}
	
	/**
	 * 
	 * @param keyword 搜索关键字
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
