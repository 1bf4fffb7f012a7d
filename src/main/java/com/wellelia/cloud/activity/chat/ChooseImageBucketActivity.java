/*
 * Shows a two-tab image picker for chat: a LineTabsView bound to a ViewPager whose adapter serves
 * two fragments built up front, local images first and cloud images second.
 */
package com.wellelia.cloud.activity.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.chat.ChooseCloudImageFragment;
import com.wellelia.cloud.fragment.chat.ChooseLocalImageFragment;
import com.wellelia.cloud.widget.LineTabsView;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天中选择图片，分本地图片和私有云图片两个标签页
 */

public class ChooseImageBucketActivity extends BaseActivity {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_choose_image);
        setupViews();
    }


    /**
     * 初始化标题栏、标签和页面
     */
    private void setupViews() {
        getTitleBar().show();
        getTitleBar().enableBack();
        getTitleBar().setTitleRes(R.string.chat_choose_image);
        LineTabsView tabs = (LineTabsView) findView(R.id.choose_image_chat_tab);
        // Tab labels are matched to pages by index, so this order must follow the fragments list
        // below.
        tabs.setTabs(new String[]{"本地图片", "私有云图片"});
        viewPager = (ViewPager) findView(R.id.choose_image_chat_view_pager);
        tabs.bindViewPager(viewPager);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new ChooseLocalImageFragment());
        fragments.add(new ChooseCloudImageFragment());
        // TabPagerAdapter returns the instances from this list by position, and its page count is
        // the list size.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the default saving runs; this activity adds no state of its own.
        super.onSaveInstanceState(outState);
    }

    static class TabPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
