/*
 * Supplies a view pager with pages held in two parallel lists, one of fragments and one of their
 * titles, both filled through addFragment. The pager asks getCount for the number of pages, then
 * calls getItem and getPageTitle with the same index, so both lists must stay the same length.
 */
package com.wellelia.cloud.adapter.backup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BackupCalllogHistoryFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = new ArrayList<Fragment>();
    private List<String> titles = new ArrayList<String>();

    public BackupCalllogHistoryFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {

        List<Fragment> fragments;
        fragments = this.fragments;
        Fragment fragment = null;
        fragment = fragments.get(position);
        return fragment;
    }

    /**
     * Appends to both lists together so index i names fragment i; nothing here notifies the pager
     * of the new page.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        List<Fragment> fragments;
        fragments = this.fragments;
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        List<String> titles;
        titles = this.titles;
        return titles.get(position);
    }

}
