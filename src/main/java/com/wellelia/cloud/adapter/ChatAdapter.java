/*
 * Serves a caller-supplied list of fragments to a view pager through FragmentStatePagerAdapter, so
 * page count and content come straight from that list. Page 0 is titled with the conversation
 * string and every other page with the friend string.
 */
package com.wellelia.cloud.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wellelia.cloud.R;

import java.util.List;

public class ChatAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private List<Fragment> fragments;

    public ChatAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the friend title, so a third fragment would also be
        // titled friend.
        if (position == 0) {
            return context.getString(R.string.conversation);
        } else {
            return context.getString(R.string.friend);
        }
    }
}
