/*
 * Shows one media category as two swipeable pages: a timeline page (a TimeLineFragment whose child
 * fragment manager holds a TimeLineAllFragment) and a RecentGridFragment grid. Bottom-bar buttons,
 * the "more" dialog, toolbar buttons and one alarm dialog type all end in calls on whichever of
 * the two pages the ViewPager is currently showing. The extras of the launching intent drive
 * everything: "type" selects image (3) or video, "categoryTitle" and "currentPath" are read, and
 * the presence of "searchThemeColor" switches to purple styling and to the local rather than
 * transfer action set. A hidden search overlay is injected into the layout root, and a submitted
 * keyword opens CategoryTimeLineSearchResultActivity.
 */
package com.wellelia.cloud.activity.netdisk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractTimeLineActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.event.PageChangedEvent;
import com.wellelia.cloud.fragment.netdisk.RecentGridFragment;
import com.wellelia.cloud.fragment.netdisk.TimeLineAllFragment;
import com.wellelia.cloud.fragment.netdisk.TimeLineFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.widget.LineTabsView;
import com.wellelia.cloud.widget.searchview.SearchView;

import java.util.ArrayList;
import java.util.List;

public class CategoryTimeLineActivity extends AbstractTimeLineActivity
        implements View.OnClickListener {

    protected SearchView searchView;
    private ViewPager viewPager;
    /**
     * Fixed order the pager and the lookup helpers depend on: index 0 is the TimeLineFragment,
     * index 1 the RecentGridFragment.
     */
    private List<Fragment> fragments;
    private TimeLinePagerAdapter pagerAdapter;
    /**
     * 3 selects image labels and image actions; any other value is treated as video.
     */
    private int mediaType;//the type of the media
    /**
     * Falls back to "/" when the intent has no "currentPath" extra.
     */
    private String currentPath;
    /**
     * Holds the bottom-bar slots (indexed by button position 0..4) and the overflow list; assigned
     * as the last step of onCreate.
     */
    private BottomActionBean actionBean;

    /**
     * Routes one action to the current page: page 0 goes to the TimeLineAllFragment nested inside
     * the timeline page, any other page to the RecentGridFragment. When the lookup returns null
     * the action is silently dropped. MORE opens the overflow dialog instead, and types without a
     * case do nothing.
     */
    private void handleBottomAction(BottomActionType actionType) {
        switch (actionType) {
            case DOWNLOAD:
                // Page index 0 is the timeline page, so anything else is treated as the recent
                // grid.
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.saveSelectedToDisk();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.saveSelectedToLocal();
                    }
                }
                break;
            case RENAME:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.renameFile();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.renameSelected();
                    }
                }
                break;
            case DELETE:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.deleteSelected();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.deleteSelected();
                    }
                }
                break;
            case MOVE:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.moveSelected();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.moveSelected();
                    }
                }
                break;
            case COPY:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.copySelected();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.copySelected();
                    }
                }
                break;
            case SHARE:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.shareSelectedFiles();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.shareSelected();
                    }
                }
                break;
            case DLNA:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.showDlnaSearch();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.showDlnaSearch();
                    }
                }
                break;
            case PROPERTY:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.showFileDetail();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.showFileDetail();
                    }
                }
                break;
            // Does not depend on the current page; the overflow dialog feeds its choice back into
            // this method.
            case MORE:
                showMoreActions();
                break;
            case OPEN_OTHERS:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.openFile();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.openFile();
                    }
                }
                break;
        }
    }

    /**
     * launch the search result activity
     *
     * @param query search keyword
     */
    private void launchSearchResult(String query) {
        // The explicit extras go in first; putExtras then copies every extra of the launching
        // intent on top, so a key present in both, such as "keyword" or "media_type", ends up with
        // the launching intent's value. Note "currentpath" here and "currentPath" in the copied
        // extras are different keys.
        Intent intent = new Intent(this, CategoryTimeLineSearchResultActivity.class);
        intent.putExtra("media_type", mediaType);
        intent.putExtra("currentpath", currentPath);
        intent.putExtra("keyword", query);
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    /**
     * Requires the content root of the inflated layout to be a RelativeLayout and throws
     * IllegalStateException otherwise. Inflating with rootView as parent but attachToRoot false is
     * what makes getLayoutParams return RelativeLayout.LayoutParams, so the cast below holds
     * before the view is added by hand.
     */
    private void addSearchOverlay() {
        // find root view
        View decorView = getWindow().getDecorView();
        ViewGroup container = (ViewGroup) decorView.findViewById(android.R.id.content);
        View view = container.getChildAt(0);

        if (!(view instanceof RelativeLayout)) {
            throw new IllegalStateException("root view is not RelativeLayout!");
        }

        RelativeLayout rootView = (RelativeLayout) view;

        LayoutInflater inflater = LayoutInflater.from(asFragmentActivity());
        View searchWrapper = inflater.inflate(R.layout.searchview, rootView, false);

        // set relative layout params
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) searchWrapper.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        searchWrapper.setLayoutParams(params);
        rootView.addView(searchWrapper);

        // Added full-size but gone; it only appears when the search view is shown.
        searchWrapper.setVisibility(View.GONE);
    }

    /**
     * Returns null when the timeline page has not been instantiated yet or when its child manager
     * holds no fragment tagged with TimeLineAllFragment's class name; callers treat null as
     * nothing to act on, and the page listener uses it to choose the edit toolbar.
     */
    private TimeLineAllFragment getTimeLineAllFragment() {
        // instantiateItem hands back the fragment the adapter already holds for that position, or
        // creates one through getItem, so this lookup can itself bring a page into existence.
        Fragment f = pagerAdapter.getFragmentAt(viewPager, 0);
        if (f != null) {
            Fragment fragment = f.getChildFragmentManager().findFragmentByTag(TimeLineAllFragment.class.getName());
            if (fragment != null) {
                return (TimeLineAllFragment) fragment;
            }
        }
        return null;
    }

    private RecentGridFragment getRecentGridFragment() {
        // Position 1 always holds the RecentGridFragment from the fragments list, which is why the
        // unchecked cast is expected to hold.
        Fragment f = pagerAdapter.getFragmentAt(viewPager, 1);
        if (f != null) {
            return (RecentGridFragment) f;
        }
        return null;
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Slot 0 of the bottom bar; the second to fifth handlers below map to slots 1 to 4 in the
        // same way.
        handleBottomAction(actionBean.getBottomActions()[0].getType());
    }

    @Override
    public void onBind(AlarmViewHelper viewHelper, BaseAlarmDialog dialog) {
        super.onBind(viewHelper, dialog);
        // Only dialog type 20031 is handled here: it casts the selection from the current page,
        // calling castSelected on the timeline side and castToDevice on the grid.
        switch (dialog.getType()) {
            case 20031:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.castSelected();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.castToDevice();
                    }
                }
                break;
        }
    }


    @Override
    public void setSingleSelection(boolean isWhiteTheme) {
        if (getIntent().hasExtra("searchThemeColor")) {
            actionBean.setMode(1);
            actionBean.getBottomActions()[2].setMode(isWhiteTheme ? 1 : 0);
            actionBean.getBottomActions()[4].setMode(isWhiteTheme ? 1 : 0);
        } else {
            actionBean.setMode(isWhiteTheme ? 1 : 2);
        }
    }

    @Override
    protected void initActionButtons(TextView... tvs) {
        for (int i = 0; i < tvs.length; i++) {
            if (actionBean.getBottomActions()[i] != null) {
                tvs[i].setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(),
                        actionBean.getBottomActions()[i].getDrawableRes(), null), null, null);
                tvs[i].setText(actionBean.getBottomActions()[i].getTextRes());
                actionBean.bindView(i, tvs[i]);
            } else {
                tvs[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSecondActionClick(View view) {
        handleBottomAction(actionBean.getBottomActions()[1].getType());
    }

    @Override
    public void showNormalToolbar() {
        // Restores both right toolbar buttons; showEditToolbar hides the same two.
        getNavigationBar().showFirstRightButton();
        getNavigationBar().showSecondRightButton();
    }

    @Override
    protected void onThirdActionClick(View view) {
        handleBottomAction(actionBean.getBottomActions()[2].getType());
    }

    @Override
    public void showEditToolbar() {
        getNavigationBar().hideFirstRightButton();
        getNavigationBar().hideSecondRightButton();
    }

    @Override
    protected void onFourthActionClick(View view) {
        handleBottomAction(actionBean.getBottomActions()[3].getType());
    }

    private void showMoreActions() {
        // The click handler uses the clicked view's id as an index into getMoreActions, so the
        // dialog must give each item an id equal to its position in that array.
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this, actionBean.getMoreActions(), actionBean.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBottomAction(actionBean.getMoreActions()[v.getId()].getType());
            }
        });
        dialog.show();
    }


    @Override
    public void onToolbarLeftClick() {
        onBackPressed();
    }

    @Override
    protected void onFifthActionClick(View view) {
        handleBottomAction(actionBean.getBottomActions()[4].getType());
    }

    @Override
    public void onToolbarRightClick() {
        showSearch();
    }

    @Override
    public void disableSelectionActions() {
        // Mode 0 is the same value setSingleSelection writes to actions 2 and 4 for a non-white
        // theme.
        actionBean.setMode(0);
    }

    protected void initSearchView() {
        searchView = (SearchView) findView(R.id.search_view);
        if (getIntent().hasExtra("searchThemeColor")) {
            searchView.setThemeColor(getIntent().getIntExtra("searchThemeColor", 0));
        }
        if (searchView != null) {
            searchView.setSearchHint(R.string.queryhint);
            searchView.setOnSearchSubmitListener(new SearchView.OnSearchSubmitListener() {
                @Override
                public void onSearchSubmit(String keyword) {
                    // Every submitted keyword goes straight to a new search-result screen; nothing
                    // is filtered in this activity.
                    launchSearchResult(keyword);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The first right button starts selection mode on the current page, using the same page-0
        // routing as handleBottomAction; the second shows the search overlay.
        switch (v.getId()) {
            case R.id.rightBtn1:
                if (viewPager.getCurrentItem() == 0) {
                    TimeLineAllFragment fragment = getTimeLineAllFragment();
                    if (fragment != null) {
                        fragment.startActionMode();
                    }
                } else {
                    RecentGridFragment fragment = getRecentGridFragment();
                    if (fragment != null) {
                        fragment.startActionMode();
                    }
                }
                break;
            case R.id.rightBtn2:
                searchView.show();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before addSearchOverlay, which reads the root from the
        // window's content container.
        setContentView(R.layout.fragment_chat);
        addSearchOverlay();

        // getExtras is dereferenced without a check, so this activity must be started with extras;
        // "type" defaults to 0 (video) when absent.
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("categoryTitle");
        mediaType = bundle.getInt("type");
        currentPath = bundle.getString("currentPath", "/");

        // Both branches configure the same buttons with this as listener and differ only in colour
        // style and icons.
        if (getIntent().hasExtra("searchThemeColor")) {
            getNavigationBar().usePurpleStyle();
            getNavigationBar().showBackButton();
            getNavigationBar().setTitle((CharSequence) title);
            getNavigationBar().setFirstRightButton(R.drawable.ic_img_purple, this);
            getNavigationBar().setSecondRightButton(R.drawable.ic_search_purple, this);
        } else {
            getNavigationBar().useBlueStyle();
            getNavigationBar().showBackButton();
            getNavigationBar().setTitle((CharSequence) title);
            getNavigationBar().setFirstRightButton(R.drawable.ic_img_blue, this);
            getNavigationBar().setSecondRightButton(R.drawable.ic_search_blue, this);
        }
        initSearchView();
        LineTabsView lineTabsView = (LineTabsView) findView(R.id.tabs_chat);
        if (getIntent().hasExtra("searchThemeColor")) {
            lineTabsView.setIndicatorBackground(R.color.theme_purple);
        }
        viewPager = (ViewPager) findView(R.id.vp_chat);
        TimeLineFragment timeLineFragment = new TimeLineFragment();
        RecentGridFragment recentGridFragment = new RecentGridFragment();
        // Both fragments receive the very same Bundle instance that the activity read its extras
        // from.
        timeLineFragment.setArguments(bundle);
        recentGridFragment.setArguments(bundle);
        fragments = new ArrayList<Fragment>();
        fragments.add(timeLineFragment);
        fragments.add(recentGridFragment);
        // Tab 0 is always the timeline; tab 1 reads "recent photos" when mediaType is 3 and
        // "recent videos" otherwise, matching the page order.
        lineTabsView.setTabs(new int[]{
                R.string.time_line,
                3 == mediaType ?
                        R.string.recently_photos : R.string.recently_videos
        });

        lineTabsView.bindViewPager(viewPager);

        pagerAdapter = new TimeLinePagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(pagerAdapter);

        // Each page change broadcasts a PageChangedEvent on RxBus, then picks the toolbar: the
        // edit toolbar only on the timeline page when its nested TimeLineAllFragment cannot be
        // found, the normal one in every other case.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                RxBus.getInstance().post(new PageChangedEvent());
                if (position == 0 && getTimeLineAllFragment() == null) {
                    showEditToolbar();
                } else {
                    showNormalToolbar();
                }
            }
        });
        // Themed launches get the local action set, others the transfer set; both are built for
        // image when mediaType is 3 and for video otherwise.
        if (getIntent().hasExtra("searchThemeColor")) {
            actionBean = new BottomActionFactory().getLocalActions(3 == mediaType ? MediaTypes.MediaType.image : MediaTypes.MediaType.video);
        } else {
            actionBean = new BottomActionFactory().getTransferActions(3 == mediaType ? MediaTypes.MediaType.image : MediaTypes.MediaType.video);
        }
    }

    /**
     * A state-saving pager adapter over the prebuilt fragments list, plus getFragmentAt, which the
     * lookup helpers use to reach a page by position.
     */
    class TimeLinePagerAdapter extends FragmentStatePagerAdapter {

        TimeLinePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in onCreate rather than a new one, so a page the
            // adapter recreates is that same fragment object.
            return fragments.get(position);
        }

        public Fragment getFragmentAt(ViewPager viewPager, int position) {
            return (Fragment) instantiateItem(viewPager, position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
