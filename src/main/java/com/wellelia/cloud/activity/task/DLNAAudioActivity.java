/*
 * Presents a local audio list and a cloud audio list as two swipeable tabs. onCreate sets the
 * layout and then calls setupTabs. setupTabs reads the title and current path from the launching
 * intent and gives each fragment a copy of the intent extras with "auto_dlna" set to true. It then
 * feeds both fragments to a pager bound to the tab strip. The tab labels and the fragment list
 * share one order, so label 0 names the local fragment and label 1 the cloud one.
 */
package com.wellelia.cloud.activity.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.task.CloudAudioListFragment;
import com.wellelia.cloud.fragment.task.LocalAudioListFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.widget.LineTabsView;

import java.util.ArrayList;
import java.util.List;

public class DLNAAudioActivity extends BaseActivity {
    private ViewPager viewPager;

    /**
     * Pages in tab order; TabPagerAdapter reads it directly, so it is filled before the adapter is
     * set on the pager.
     */
    private List<Fragment> fragments;
    private TabPagerAdapter pagerAdapter;
    private String currentPath;
    private MediaTypes.MediaType mediaType = MediaTypes.MediaType.audio;

    private void setupTabs() {
        // The launching intent must carry extras: the title comes from "categoryTitle", and the
        // path falls back to "/" when absent.
        Bundle bundle = getIntent().getExtras();
        String fTitle = bundle.getString("categoryTitle");
        currentPath = bundle.getString("currentPath", "/");

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle((CharSequence) fTitle);
        LineTabsView tabsView = (LineTabsView) findView(R.id.tabs_chat);
        viewPager = (ViewPager) findView(R.id.vp_chat);
        LocalAudioListFragment localAudioListFragment = new LocalAudioListFragment();
        CloudAudioListFragment cloudAudioListFragment = new CloudAudioListFragment();
        // Each fragment gets its own copy of the extras, so adding "auto_dlna" leaves the intent's
        // bundle and the other fragment's arguments untouched.
        Bundle args1 = new Bundle(bundle);
        args1.putBoolean("auto_dlna", true);
        localAudioListFragment.setArguments(args1);
        Bundle args2 = new Bundle(bundle);
        args2.putBoolean("auto_dlna", true);
        cloudAudioListFragment.setArguments(args2);
        fragments = new ArrayList<>();
        fragments.add(localAudioListFragment);
        fragments.add(cloudAudioListFragment);
        // The labels read local music and private cloud music, matching the order of the fragments
        // list.
        tabsView.setTabs(new String[]{"本地音乐", "私有云音乐"});
        tabsView.bindViewPager(viewPager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chat);
        setupTabs();
    }

    /**
     * Serves the pages straight from fragments, so position 0 is the local list and position 1 the
     * cloud list.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
