/*
 * Builds a share picker for images or videos as two tabs, a local bucket list and a cloud
 * timeline, bound to a pager. setupTabs reads the title and "type" from the launching intent. It
 * gives each fragment a copy of the extras with "auto_dlna" off and "timeline_is_share" on. The
 * local tab also gets the rewritten type code 15 or 17. The tab labels pair local and private
 * cloud prefixes with the image or video string, and isPickMode answers true for the whole screen.
 */
package com.wellelia.cloud.activity.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractTimeLineActivity;
import com.wellelia.cloud.fragment.netdisk.TimeLineFragment;
import com.wellelia.cloud.fragment.task.LocalImageVideoBucketFragment;
import com.wellelia.cloud.widget.LineTabsView;

import java.util.ArrayList;
import java.util.List;

public class ShareImageVideoActivity extends AbstractTimeLineActivity {
    private ViewPager viewPager;

    private List<Fragment> fragments;
    private ShareImageVideoActivity.TabPagerAdapter pagerAdapter;

    private void setupTabs() {
        Bundle bundle = getIntent().getExtras();
        String fTitle = bundle.getString("categoryTitle");
        // A missing "type" reads as 0, which selects the video code and label below.
        int mediaType = bundle.getInt("type");
        bundle.getString("currentPath", "/");

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle((CharSequence) fTitle);
        LineTabsView tabsView = (LineTabsView) findView(R.id.tabs_chat);
        viewPager = (ViewPager) findView(R.id.vp_chat);
        LocalImageVideoBucketFragment localImageVideoBucketFragment = new LocalImageVideoBucketFragment();
        TimeLineFragment cloudImageVideoFragment = new TimeLineFragment();
        Bundle args1 = new Bundle(bundle);
        // Each fragment gets its own copy of the extras with sharing on and auto casting off,
        // leaving the intent's bundle unchanged.
        args1.putBoolean("auto_dlna", false);
        args1.putBoolean("timeline_is_share", true);
        // Category type 3 is images; the local bucket list expects its own media type code
        args1.putSerializable("type", mediaType == 3 ? 15 : 17);
        localImageVideoBucketFragment.setArguments(args1);

        // Built from the intent bundle rather than args1, so the cloud fragment keeps the original
        // "type" instead of 15 or 17.
        Bundle args2 = new Bundle(bundle);
        args2.putBoolean("auto_dlna", false);
        args2.putBoolean("timeline_is_share", true);
        cloudImageVideoFragment.setArguments(args2);
        fragments = new ArrayList<>();
        fragments.add(localImageVideoBucketFragment);
        fragments.add(cloudImageVideoFragment);

        // Uses the same test as the code choice above; for example, type 3 gives the image label
        // and local code 15.
        String title = getString(3 == mediaType ? R.string.upload_type_image : R.string.upload_type_video);
        tabsView.setTabs(new String[]{"本地" + title, "私有云" + title});
        tabsView.bindViewPager(viewPager);
        pagerAdapter = new ShareImageVideoActivity.TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void initActionButtons(TextView... views) {

    }

    /**
     * Returns true unconditionally, so this screen reports pick mode whatever extras it was
     * started with.
     */
    @Override
    public boolean isPickMode() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chat);
        setupTabs();
    }


    /**
     * Returns fragments by position, so page 0 is the local bucket list and page 1 the cloud
     * timeline.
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
