/*
 * Backs a pager whose pages are the fragment classes in fragmentClasses, in array order. getItem
 * creates a fresh instance by class name with no arguments. getCount follows the array length, so
 * adding a class adds a page.
 */
package com.wellelia.cloud.adapter.desktop.filemanager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.wellelia.cloud.fragment.desktop.filemanager.LocalAllDataManagerFragment;
import com.wellelia.cloud.fragment.desktop.filemanager.LocalBackupDataManagerFragment;
import com.wellelia.cloud.fragment.desktop.filemanager.LocalDownloadedManagerFragment;

public class FileManagerPagerAdapter extends FragmentStatePagerAdapter {
    private final static Class<?>[] fragmentClasses =
            new Class<?>[]{LocalAllDataManagerFragment.class, LocalBackupDataManagerFragment.class, LocalDownloadedManagerFragment.class};

    private Context context;

    public FileManagerPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Fragment.instantiate needs a public no-argument constructor on each listed class.
        return Fragment.instantiate(context, fragmentClasses[position].getName());
    }

    @Override
    public int getCount() {
        return fragmentClasses.length;
    }
}
