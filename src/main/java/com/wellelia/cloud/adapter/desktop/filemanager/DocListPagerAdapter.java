/*
 * Supplies the tabs of a document list pager. There are seven titled pages, each a DocListFragment
 * built from the category at the same index in categoryTypes plus the mode and current search
 * keyword. titles and categoryTypes must keep the same length and order, because getCount counts
 * titles while getItem indexes categoryTypes.
 */
package com.wellelia.cloud.adapter.desktop.filemanager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.fragment.desktop.filemanager.DocListFragment;

public class DocListPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] titles;
    // document category passed to each tab's fragment, in tab order
    private final int[] categoryTypes = new int[]{
            7,
            8,
            9,
            10,
            11,
            12,
            0
    };
    private int mode;
    /**
     * Starts empty rather than null. setKeyword only affects fragments that getItem builds
     * afterwards, not pages that already exist.
     */
    private String keyword = "";

    public DocListPagerAdapter(Context context, FragmentManager fm, int mode) {
        super(fm);
        this.mode = mode;
        this.titles = new String[]{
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
        return DocListFragment.newInstance(categoryTypes[position], mode, keyword);
    }

    /**
     * instantiateItem returns the fragment already held for that position if there is one and
     * otherwise builds it through getItem, giving callers the live page.
     */
    public Fragment getPageFragment(ViewPager viewPager, int position) {
        return (Fragment) instantiateItem(viewPager, position);
    }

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
