/*
 * Feeds a pager with one PhotoViewFragment per UrlBean, reaching displayed fragments through
 * instantiateItem and rebuilding every page whenever the data set changes.
 */
package com.wellelia.cloud.adapter.netdisk;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.fragment.netdisk.PhotoViewFragment;

import java.util.List;

public class PhotoViewPagerAdapter extends FragmentStatePagerAdapter {

	private List<UrlBean> urls;

	public PhotoViewPagerAdapter(FragmentManager fm, List<UrlBean> urls) {
		super(fm);
		this.urls = urls;
	}

	@Override
	public Fragment getItem(int position) {
		return createFragment(position);
	}

	public PhotoViewFragment getFragment(ViewPager viewPager, int position) {
		// Returns the fragment the manager already holds for this position, creating it through
		// getItem if there is none.
		return (PhotoViewFragment) instantiateItem(viewPager, position);
	}

	public PhotoViewFragment createFragment(int position) {
		return PhotoViewFragment.newInstance(urls.get(position));
	}

	/**
	 * Returns true in every case once openContent has been called on the fragment.
	 */
	public boolean openContent(ViewPager viewPager, int position) {
		PhotoViewFragment fragment = getFragment(viewPager, position);
		fragment.openContent();
		return true;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public int getCount() {
		// A null list gives an empty pager instead of failing.
		if (urls != null) {
			return urls.size();
		}
		
		return 0;
	}

	/**
	 * 告知PhotoViewPager的数据已经发生变化
	 * 使用此方法之后数据发生变化时对应的Fragment会被销毁
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
