/*
 * Supplies the five tabs of a file chooser (picture, video, music, document, other), building each
 * page from a class array and a title array that are both indexed by position. Every fragment is
 * created by Fragment.instantiate with the same args bundle. Created fragments are kept in a
 * SparseArrayCompat, so asking for a position again returns the same instance.
 */
package com.wellelia.cloud.adapter.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wellelia.cloud.R;
import com.wellelia.cloud.fragment.chat.FileChooserOtherListFragment;
import com.wellelia.cloud.fragment.netdisk.UploadChooserAudioListFragment;
import com.wellelia.cloud.fragment.netdisk.UploadChooserDocListFragment;
import com.wellelia.cloud.fragment.netdisk.UploadChooserImageListFragment;
import com.wellelia.cloud.fragment.netdisk.UploadChooserVideoListFragment;

public class FileChooserPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must keep the same length and order as fragmentClasses: getCount reads this array, while
     * getItem indexes fragmentClasses with the same position.
     */
    private int[] titleResIds = {
            R.string.ars_picture, R.string.ars_video, R.string.ars_music, R.string.ars_doc, R.string.ars_other
    };

    private Class<?>[] fragmentClasses = {
            UploadChooserImageListFragment.class, UploadChooserVideoListFragment.class,
            UploadChooserAudioListFragment.class, UploadChooserDocListFragment.class, FileChooserOtherListFragment.class
    };

    private Context context;
    private Bundle args;

    private android.support.v4.util.SparseArrayCompat<Fragment> fragments;

    public FileChooserPagerAdapter(Context context, android.support.v4.app.FragmentManager fm, Bundle args) {
        super(fm);
        this.context = context;
        this.args = args;
        this.fragments = new android.support.v4.util.SparseArrayCompat<>();
    }

    @Override
    public Fragment getItem(int position) {
        // A cached fragment is returned as is, so each position keeps one fragment for as long as
        // this adapter lives.
        if (fragments.get(position) != null) {
            return fragments.get(position);
        }
        Fragment fragment = Fragment.instantiate(context, fragmentClasses[position].getName(), args);
        fragments.put(position, fragment);    // 存储引用
        return fragment;
    }

    @Override
    public int getCount() {
        return titleResIds.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titleResIds[position]);
    }
}
