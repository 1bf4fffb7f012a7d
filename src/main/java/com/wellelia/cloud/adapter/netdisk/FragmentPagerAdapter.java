/*
 * Serves pages for a pager from an array of fragment classes, building each fragment on its first
 * request and reusing it afterwards from a parallel array of the same length.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class FragmentPagerAdapter extends FragmentStatePagerAdapter{
	
	private Fragment[] fragments;
	
	private Class[] fragmentClasses;
	
	private Context context;
	
	public FragmentPagerAdapter(Context context, FragmentManager fm, Class[] fragmentClasses) {
		super(fm);
		this.context = context;
		this.fragmentClasses = fragmentClasses;
		fragments = new Fragment[fragmentClasses.length];
	}

	@Override
	public Fragment getItem(int position) {
		if (fragments[position] == null) {
			// Created by class name with no arguments; every later call for this position returns
			// this cached instance.
			fragments[position] = Fragment.instantiate(context, fragmentClasses[position].getName());
		}
		
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
