/*
 * Lets the user choose a video source from two swipeable tabs, one showing
 * ChooseLocalVideoFragment and one showing ChooseCloudVideoFragment. LineTabsView is bound to the
 * ViewPager, so a tab tap and a swipe stay in sync.
 */
package com.wellelia.cloud.activity.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.chat.ChooseCloudVideoFragment;
import com.wellelia.cloud.fragment.chat.ChooseLocalVideoFragment;
import com.wellelia.cloud.widget.LineTabsView;

import java.util.ArrayList;
import java.util.List;

public class ChooseVideoBucketActivity extends BaseActivity {

    private ViewPager viewPager;

    private void initViews() {
        getNavigationBar().showBackButton();
        getNavigationBar().hideRightButton();
        getNavigationBar().setTitle(R.string.chat_choose_video);
        LineTabsView tabsView = findView(R.id.choose_video_chat_tab);
        // The label order must match the order in which the fragments are added below: local
        // first, cloud second.
        tabsView.setTabs(new String[]{"本地视频", "私有云视频"});
        viewPager = findView(R.id.choose_video_chat_view_pager);
        tabsView.bindViewPager(viewPager);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new ChooseLocalVideoFragment());
        fragments.add(new ChooseCloudVideoFragment());
        // The adapter is handed ready-made fragment instances and returns them by index, so the
        // page count is the size of that list.
        BucketPagerAdapter adapter = new BucketPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_choose_video);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved, so no extra tab or page position is stored here.
        super.onSaveInstanceState(outState);
    }

    static class BucketPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        BucketPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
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
    }
}
