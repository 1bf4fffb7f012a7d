/*
 * Shows local and cloud images or videos as two swipeable tabs, with the kind chosen by the "type"
 * extra. setupTabs reads the title, type and path from the launching intent. It copies the extras
 * into each fragment's arguments with "auto_dlna" on and "timeline_is_share" off. It then binds a
 * pager over the two fragments to the tab strip. The local tab gets a rewritten "type" code, while
 * the cloud timeline fragment keeps the caller's value. Tab labels join a local or private cloud
 * prefix with the image or video string.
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

public class DLNAImageVideoActivity extends AbstractTimeLineActivity {
    private ViewPager viewPager;

    private List<Fragment> fragments;
    private DLNAImageVideoActivity.TabPagerAdapter pagerAdapter;
    private String currentPath;
    private int mediaType;

    private void setupTabs() {
        Bundle bundle = getIntent().getExtras();
        String fTitle = bundle.getString("categoryTitle");
        // getInt yields 0 when "type" is absent, and the checks below treat any value other than 3
        // as video.
        mediaType = bundle.getInt("type");
        currentPath = bundle.getString("currentPath", "/");

        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle((CharSequence) fTitle);
        LineTabsView tabsView = (LineTabsView) findView(R.id.tabs_chat);
        viewPager = (ViewPager) findView(R.id.vp_chat);
        LocalImageVideoBucketFragment localImageVideoBucketFragment = new LocalImageVideoBucketFragment();
        TimeLineFragment cloudImageVideoFragment = new TimeLineFragment();
        Bundle args1 = new Bundle(bundle);
        args1.putBoolean("auto_dlna", true);
        args1.putBoolean("timeline_is_share", false);
        // Category type 3 is images; the local bucket list expects its own media type code
        args1.putSerializable("type", mediaType == 3 ? 15 : 17);
        localImageVideoBucketFragment.setArguments(args1);

        Bundle args2 = new Bundle(bundle);
        args2.putBoolean("auto_dlna", true);
        args2.putBoolean("timeline_is_share", false);
        // args2 is copied from the intent bundle rather than from args1, so the cloud fragment
        // keeps the original "type" instead of 15 or 17.
        cloudImageVideoFragment.setArguments(args2);
        fragments = new ArrayList<>();
        fragments.add(localImageVideoBucketFragment);
        fragments.add(cloudImageVideoFragment);

        // Uses the same test as the code choice above, so the labels and the local fragment agree;
        // for example, type 3 gives the image label with code 15, and type 4 gives the video label
        // with code 17.
        String title = getString(3 == mediaType ? R.string.upload_type_image : R.string.upload_type_video);
        tabsView.setTabs(new String[]{"本地" + title, "私有云" + title});
        tabsView.bindViewPager(viewPager);
        pagerAdapter = new DLNAImageVideoActivity.TabPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * This screen adds no action buttons; the override has an empty body.
     */
    @Override
    protected void initActionButtons(TextView... views) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chat);
        setupTabs();

    }

    /**
     * Only forwards to the superclass and saves no state of its own.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
