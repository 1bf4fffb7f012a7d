/*
 * Serves pager pages from fragment classes titled by string resource ids, creating each fragment
 * once with the shared arguments bundle and keeping it in a sparse array by position.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SparseArrayCompat;

public class UploadChooserPagerAdapter extends FragmentStatePagerAdapter {

	private int[] titleResIds;
	
	private Context context;
	
	private Bundle arguments;
	
	private SparseArrayCompat<Fragment> fragments;
	
	private Class<?>[] fragmentClasses;
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		
		// A cached fragment is returned first, so arguments reach a page only when it is first
		// created.
		if (fragments.get(position) != null) {
			fragment = fragments.get(position);
		} else {
			fragment = Fragment.instantiate(context, fragmentClasses[position].getName(), arguments);
			fragments.put(position, fragment);
		}
		
		return fragment;
	}

	@Override
	public int getCount() {
		// The page count follows the titles, so fragmentClasses needs at least as many entries.
		return titleResIds.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(titleResIds[position]);
	}

	/**
	 * Protected, so only subclasses or code in this package can construct it.
	 */
	protected UploadChooserPagerAdapter() {
		super(null);
	}

}
