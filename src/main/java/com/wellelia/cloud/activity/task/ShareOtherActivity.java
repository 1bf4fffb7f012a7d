/*
 * Lets the user pick local or cloud files from three category pages (music, documents, others) and
 * share them, or hand a keyword to the search result screen. Two FilePagerAdapter instances each
 * hold three ChooseFileCommonFragment pages, and switchTab swaps which one the single ViewPager
 * shows. currentTab (1 local, 2 cloud) is read by the filter popup, search and share code to pick
 * the matching adapter and loading call. Icon taps on the documents and others tabs open a
 * FileFilterPopup whose rows reload the current page with a category number. Share gathers the
 * current page's selected items and passes them on as paths or cloud beans.
 */
package com.wellelia.cloud.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.callback.RefreshCallback;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.fragment.chat.ChooseFileCommonFragment;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.FileFilterPopup;
import com.wellelia.cloud.widget.LineTabsView;

import java.util.ArrayList;
import java.util.List;

/**
 * @描述：其他
 */
public class ShareOtherActivity extends AbstractSearchActivity implements View.OnClickListener, RefreshCallback {

    private TextView localTab;
    private TextView cloudTab;
    ViewPager viewPager;
    LineTabsView tabsView;
    /**
     * Both adapters are built once in initViews and swapped into viewPager; the share, filter and
     * search code reads the page at viewPager's current index from whichever one currentTab names,
     * so both keep the same page order as titles.
     */
    FilePagerAdapter localAdapter;
    FilePagerAdapter cloudAdapter;
    // 1本地，2云盘
    private int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_other);
        initViews();
    }

    /**
     * Attaches the adapter for type (1 local, any other value cloud) and restyles the two tab
     * buttons: the chosen one gets white text on the blue rounded background, the other blue text
     * on a transparent one. Calling it with the tab already shown returns early, so repeated taps
     * do not reset the pager.
     */
    private void switchTab(int type) {
        // 已经是该条页面
        if (type == currentTab) {
            return;
        }
        currentTab = type;
        // highlightTab(0) puts the tab strip on the first page, where the newly attached adapter
        // starts.
        viewPager.setAdapter(type == 1 ? localAdapter : cloudAdapter);
        tabsView.highlightTab(0);
        localTab.setTextColor(type == 1 ? ResourcesCompat.getColor(getResources(), R.color.white, null) : ResourcesCompat.getColor(getResources(), R.color.theme_blue, null));
        localTab.setBackgroundResource(type == 1 ? R.drawable.bg_tab_timeline_left_blue : R.color.transparent);
        cloudTab.setTextColor(type == 1 ? ResourcesCompat.getColor(getResources(), R.color.theme_blue, null) : ResourcesCompat.getColor(getResources(), R.color.white, null));
        cloudTab.setBackgroundResource(type == 1 ? R.color.transparent : R.drawable.bg_tab_timeline_right_blue);
    }

    /**
     * Finds the views, builds both page sets and the filter-popup handling, then attaches the
     * local set before binding the tab strip to the pager.
     */
    private void initViews() {
        localTab = (TextView) findView(R.id.tab_local);
        cloudTab = (TextView) findView(R.id.tab_cloud);
        viewPager = (ViewPager) findView(R.id.pager);
        tabsView = (LineTabsView) findView(R.id.file_type_tab);
        localTab.setOnClickListener(this);
        cloudTab.setOnClickListener(this);
        findView(R.id.share_btn).setOnClickListener(this);
        ViewUtil.setSelectableBackground(findView(R.id.share_btn));

        // 本地
        String titles[] = new String[]{
                getString(R.string.chat_choose_file_music),
                getString(R.string.chat_choose_file_doc),
                getString(R.string.chat_choose_file_others),
        };
        // The first argument differs between the local set (17) and the cloud set (18); the second
        // is the same for a given page position in both sets, so page N of either set shows the
        // same category.
        Fragment localFragments[] = new Fragment[]{
                ChooseFileCommonFragment.newInstance(17, 4),
                ChooseFileCommonFragment.newInstance(17, 2),
                ChooseFileCommonFragment.newInstance(17, 99),
        };
        // Both adapters share the activity's FragmentManager and the same titles array.
        localAdapter = new FilePagerAdapter(getSupportFragmentManager(), localFragments, titles);

        // 云盘
        Fragment cloudFragments[] = new Fragment[]{
                ChooseFileCommonFragment.newInstance(18, 4),
                ChooseFileCommonFragment.newInstance(18, 2),
                ChooseFileCommonFragment.newInstance(18, 99)
        };
        cloudAdapter = new FilePagerAdapter(getSupportFragmentManager(), cloudFragments, titles);

        // A limit of 3 keeps all three pages of the attached adapter alive, so their fragments are
        // not torn down when the user swipes between them.
        viewPager.setOffscreenPageLimit(3);
        // currentTab starts at 0, so this first call passes switchTab's early return and attaches
        // the local set.
        switchTab(1);
        // Tabs 1 and 2 (documents and others) get a drop-down icon; the listener below receives
        // the same index back as iconIndex.
        tabsView.setIconTabs(titles, new int[]{1, 2}, new int[]{R.drawable.ic_choose_doc_file_into, R.drawable.ic_choose_doc_file_into});
        tabsView.setOnIconclickListener(new LineTabsView.OnIconClickListener() {
            @Override
            public void onIconClick(View anchor, int dropWidth, int iconIndex) {
                // Index 2 opens the others filter (zip, apk, all others) sized to its content;
                // index 1 opens the documents filter at a fixed 200dp height. Both popups are 20dp
                // wider than the tab and shifted 10dp left and 1dp up from the anchor.
                if (iconIndex == 2) {
                    FileFilterPopup popupWindow = new FileFilterPopup(asFragmentActivity());
                    popupWindow.setWidth(dropWidth + UiUtil.dp2px(20f));
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // 包含多个视图的容器层
                    View contentView = LayoutInflater.from(asFragmentActivity()).inflate(R.layout.popup_window_file_category_else, null);
                    // Each row gets its own CategoryClickListener holding this popup, so picking a
                    // row can close it.
                    contentView.findViewById(R.id.category_zip).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_apk).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_other_all).setOnClickListener(new CategoryClickListener(popupWindow));
                    popupWindow.setContentView(contentView);
                    // Outside-touchable and focusable together let a tap outside the popup close
                    // it.
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(ShareOtherActivity.this, R.drawable.bg_chat_file_filter));
                    popupWindow.showAsDropDown(anchor, -UiUtil.dp2px(10f), -UiUtil.dp2px(1f));
                } else if (iconIndex == 1) {
                    FileFilterPopup popupWindow = new FileFilterPopup(asFragmentActivity());
                    popupWindow.setWidth(dropWidth + UiUtil.dp2px(20f));
                    popupWindow.setHeight(UiUtil.dp2px(200f));
                    // 包含多个视图的容器层
                    View contentView = LayoutInflater.from(asFragmentActivity()).inflate(R.layout.popup_window_file_category_doc, null);
                    contentView.findViewById(R.id.category_all).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_word).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_excel).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_ppt).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_pdf).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_txt).setOnClickListener(new CategoryClickListener(popupWindow));
                    contentView.findViewById(R.id.category_doc_other).setOnClickListener(new CategoryClickListener(popupWindow));
                    popupWindow.setContentView(contentView);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setFocusable(true);
                    popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(ShareOtherActivity.this, R.drawable.bg_chat_file_filter));
                    popupWindow.showAsDropDown(anchor, -UiUtil.dp2px(10f), -UiUtil.dp2px(1f));
                }
            }
        });
        // Bound last, after the first adapter is attached and the icon tabs are set.
        tabsView.bindViewPager(viewPager);
    }

    @Override
    public void onSelectionChanged() {

    }

    /**
     * Maps a filter row to a category number, closes the popup and reloads the page now shown in
     * the pager. For example, tapping category_pdf while the cloud set is attached sets category
     * 204 and calls loadCloudFiles(204, true) on the current page's fragment.
     */
    private class CategoryClickListener implements View.OnClickListener {

        private FileFilterPopup popup;

        public CategoryClickListener(FileFilterPopup popup) {
            this.popup = popup;
        }

        @Override
        public void onClick(View v) {
            // category_all and unknown ids fall back to 2
            int category = 2;
            switch (v.getId()) {
                case R.id.category_zip:
                    category = 7;
                    break;
                case R.id.category_apk:
                    category = 602;
                    break;
                case R.id.category_other_all:
                    category = 99;
                    break;
                case R.id.category_word:
                    category = 201;
                    break;
                case R.id.category_excel:
                    category = 203;
                    break;
                case R.id.category_ppt:
                    category = 202;
                    break;
                case R.id.category_pdf:
                    category = 204;
                    break;
                case R.id.category_txt:
                    category = 205;
                    break;
                case R.id.category_doc_other:
                    category = 299;
                    break;
            }
            if (popup != null) {
                popup.dismiss();
            }
            // The fragment comes from the adapter that currentTab names, at the pager's current
            // index; setCategory stores the choice before the reload is requested.
            int index = viewPager.getCurrentItem();
            if (currentTab == 1) {
                ChooseFileCommonFragment fragment = (ChooseFileCommonFragment) localAdapter.getItem(index);
                fragment.setCategory(category);
                fragment.loadLocalMedia(category, true);
            } else {
                ChooseFileCommonFragment fragment = (ChooseFileCommonFragment) cloudAdapter.getItem(index);
                fragment.setCategory(category);
                fragment.loadCloudFiles(category, true);
            }
        }
    }

    /**
     * Sends the keyword to ShareOtherSearchResultActivity with a type picked from the current
     * page: page 0 (music) keeps the default 16, page 1 (documents) sends 7 and page 2 (others)
     * sends 19, the three values that screen's initData recognizes. is_local is true only while
     * the local set is attached.
     */
    @Override
    protected void onSearch(String keyword) {
        int index = viewPager.getCurrentItem();
        int searchType = 16;
        switch (index) {
            case 1:
                searchType = 7;
                break;
            case 2:
                searchType = 19;
                break;
        }
        Intent intent = new Intent(this, ShareOtherSearchResultActivity.class);
        intent.putExtra("search_type", searchType);
        intent.putExtra("keyword", keyword);
        intent.putExtra("is_local", currentTab == 1);
        startActivity(intent);
    }

    @Override
    protected String getSearchHint() {
        return "";
    }

    /**
     * Handles the two tab buttons and the share button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_local:
                switchTab(1);
                break;
            case R.id.tab_cloud:
                switchTab(2);
                break;
            // Share reads the selection of the current page only, so items ticked on other pages
            // are left out; an empty selection shows a toast and stops.
            case R.id.share_btn:
                if (currentTab == 1) {
                    ChooseFileCommonFragment fragment = (ChooseFileCommonFragment) localAdapter.getItem(viewPager.getCurrentItem());
                    List<MediaModel> medias = fragment.getSelectedMedia();
                    if (medias.isEmpty()) {
                        UiUtil.showShortToastRes(R.string.choose_file);
                        return;
                    }
                    List<String> paths = new ArrayList<>();
                    for (MediaModel item : medias) {
                        paths.add(item.path);
                    }
                    // Local files are shared as their file paths.
                    FileActions.shareLocalFiles(asFragmentActivity(), 4, paths);
                } else {
                    ChooseFileCommonFragment fragment = (ChooseFileCommonFragment) cloudAdapter.getItem(viewPager.getCurrentItem());
                    List<MediaModel> medias = fragment.getSelectedMedia();
                    if (medias.isEmpty()) {
                        UiUtil.showShortToastRes(R.string.choose_file);
                        return;
                    }
                    // Cloud files are rebuilt as CloudFileBean objects whose path is the parent
                    // folder: for /docs/a.txt, lastIndexOf("/") is 5 and the substring is /docs.
                    List<GetFileList.CloudFileBean> items = new ArrayList<>();
                    for (MediaModel item : medias) {
                        String path = item.path.substring(0, item.path.lastIndexOf("/"));
                        items.add(new GetFileList.CloudFileBean(99, "0", item.displayName, path, 2, item.dateAdded));
                    }
                    FileActions2.shareFiles(this, items);
                }
                break;
        }
    }

    /**
     * Pages come from the array passed in, so fragments and titles must have the same length and
     * order. getItem hands back the instances held in fragments, which instantiateItem keeps in
     * step with the pages shown, and the activity relies on this when it casts them to
     * ChooseFileCommonFragment.
     */
    static class FilePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Empty until the constructor replaces them with the caller's arrays, which are held
         * directly rather than copied, so instantiateItem writes into the arrays built in
         * initViews.
         */
        Fragment fragments[] = new Fragment[]{};
        String titles[] = new String[]{};

        public FilePagerAdapter(FragmentManager fm, Fragment[] fragments, String[] titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter can hand back a fragment restored from saved state instead
            // of calling getItem; writing it into the array makes getItem return that shown
            // instance rather than the one created in initViews.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        /**
         * Titles are indexed by the same position as fragments.
         */
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
