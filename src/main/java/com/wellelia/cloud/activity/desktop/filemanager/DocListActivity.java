/*
 * Shows documents as tabs in a ViewPager of DocListFragment pages, with one bottom action bar
 * whose actions are forwarded to the fragment on the current page. onCreate reads the source type
 * and picks the action set before inflating, then builds the views and the pager, passing the
 * source type and the intent's keyword to the pager adapter. View mode changes and exits from
 * action mode go out over RxBus instead of direct calls. DocMultiChoiceCallback locks paging while
 * a page is selecting and updates the action bar by count, and switching tabs ends any active
 * action mode.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.DocListPagerAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.event.ExitActionModeEvent;
import com.wellelia.cloud.event.FragmentSelectEvent;
import com.wellelia.cloud.fragment.desktop.filemanager.DocListFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.widget.ScrollForbiddenViewPager;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

public class DocListActivity extends AbstractFileListActivity {
    private TabLayout tabLayout;
    private ScrollForbiddenViewPager viewPager;
    private DocListPagerAdapter pagerAdapter;
    /**
     * Defaults to 24657 when the intent lacks the extra. It picks the action set and is passed to
     * every page through the pager adapter.
     */
    private int fromType;
    private String keyword;

    private BottomActionBean bottomActionBean;

    /**
     * Every listed action is delegated to the fragment on the current page, which must be a
     * DocListFragment. Types not listed here, such as copy, move, play and DLNA, do nothing.
     */
    private void handleBottomAction(BottomActionType type) {
        switch (type) {
            case DELETE:
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).deleteSelected();
                break;
            case UPLOAD:
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).uploadSelected();
                break;
            case RENAME:
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).renameSelected();
                break;
            case PROPERTY:
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).showProperties();
                break;
            case SHARE:
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).shareSelected();
                break;
            case OPEN_OTHERS:
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).openSelected();
                break;
            case MORE:
                showMoreMenu();
                break;
        }
    }

    private void setupViewPager() {
        pagerAdapter = new DocListPagerAdapter(getContext(), getSupportFragmentManager(), fromType);
        pagerAdapter.setKeyword(keyword);
        viewPager.setAdapter(pagerAdapter);
        // Up to 5 pages on each side of the current one stay alive, so switching tabs does not
        // destroy their fragments.
        viewPager.setOffscreenPageLimit(5);
        tabLayout.setupWithViewPager(viewPager);
        // Set after setupWithViewPager. Its super call still moves the pager to the chosen tab,
        // after it has ended any active action mode.
        tabLayout.setOnTabSelectedListener(new TabSelectedListener(viewPager));
    }

    private void showMoreMenu() {
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this,bottomActionBean.getMoreActions(),bottomActionBean.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view's id is used as an index into getMoreActions, so item ids must
                // match array positions.
                handleBottomAction(bottomActionBean.getMoreActions()[view.getId()].getType());
            }
        });
        dialog.show();
    }

    @Override
    protected void onViewModeChanged(int mode) {
        // Returns when the current page's fragment does not exist yet. Otherwise the mode is
        // broadcast together with that fragment's type.
        if(pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem()) == null)
            return;

        RxBus.getInstance().post(new FragmentSelectEvent(mode,
                ((DocListFragment)pagerAdapter.getPageFragment(viewPager,viewPager.getCurrentItem())).getType()));
    }

    @Override
    protected void onFirstActionClick(View v) {
        handleBottomAction(bottomActionBean.getBottomActions()[0].getType());
    }

    @Override
    protected void onSearch(String keyword) {
        Intent intent = new Intent(this,DocListSearchResultActivity.class);
        // The extras are reused, so the result screen keeps the same source type, plus the keyword
        // it hands to its pages.
        Bundle bundle = getIntent().getExtras();
        bundle.putString("keyword", keyword);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void initActionButtons(TextView... textViews) {
        // The bottom action array must have at least as many slots as there are text views, and a
        // null slot hides its button.
        for(int i=0;i<textViews.length;i++) {
            if(bottomActionBean.getBottomActions()[i]!=null) {
                textViews[i].setCompoundDrawablesWithIntrinsicBounds(null,
                        ResourcesCompat
                                .getDrawable(getResources(), bottomActionBean.getBottomActions()[i].getDrawableRes(), null)
                        ,null,null);
                textViews[i].setText(bottomActionBean.getBottomActions()[i].getTextRes());
                bottomActionBean.bindView(i, textViews[i]);
            }else {
                textViews[i].setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onSecondActionClick(View v) {
        handleBottomAction(bottomActionBean.getBottomActions()[1].getType());
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_activity_doc_list);
    }

    @Override
    protected void onThirdActionClick(View v) {
        handleBottomAction(bottomActionBean.getBottomActions()[2].getType());
    }

    @Override
    protected void onFourthActionClick(View v) {
        handleBottomAction(bottomActionBean.getBottomActions()[3].getType());
    }

    @Override
    protected void onFifthActionClick(View v) {
        handleBottomAction(bottomActionBean.getBottomActions()[4].getType());
    }

    protected void initViews() {
        tabLayout = (TabLayout) findView(R.id.tab);
        viewPager = (ScrollForbiddenViewPager) findView(R.id.pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        keyword = getIntent().getExtras().getString("keyword","");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromType = getIntent().getIntExtra("bundle_key_local_file_from_type", 24657);
        // The action set is chosen before setContentView, so it is ready for the button setup that
        // follows. The default source 24657 gets the cloud document actions, and any other source
        // gets the default actions.
        bottomActionBean = fromType==24657 ?
                new BottomActionFactory().getCloudActions(MediaTypes.MediaType.doc) :
                new BottomActionFactory().defaultActions();
        setContentView(R.layout.activity_doc_list);

        // initViews must run before setupViewPager, because the pager setup uses the tab layout,
        // the pager and the keyword that it finds.
        initViews();
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class TabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        public TabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The action mode is ended and paging unlocked before the page changes, so that a
            // selection never carries over into another tab.
            if (DocListActivity.this.inActionMode) {
                RxBus.getInstance().post(new ExitActionModeEvent());
                DocListActivity.this.viewPager.setCanScroll(true);
                DocListActivity.this.inActionMode = false;
            }
            super.onTabSelected(tab);
        }
    }

    /**
     * Used by the page lists, and holds the host activity so that getActivity returns it.
     */
    public class DocMultiChoiceCallback extends FileListActionModeCallback {
        private DocListActivity activity;

        public DocMultiChoiceCallback(DocListActivity activity, MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
            this.activity = activity;
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return getHostActivity();
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean checked) {
            super.onItemCheckedStateChanged(position, checked);
            // The shared action bar is updated from this list's selected count after each check
            // change.
            DocListActivity.this.bottomActionBean.setModeByCount(recyclerView.getSelectedPositions().size());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Paging is unlocked again once selection ends, undoing the lock set in
            // onCreateActionMode.
            DocListActivity.this.viewPager.setCanScroll(true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Where nothing can be selected no action mode starts, and none ends to free the pages.
            DocListActivity.this.viewPager.setCanScroll(!DocListActivity.this.isSelectable());
            return super.onCreateActionMode(mode, menu);
        }

        protected AbstractFileListActivity getHostActivity() {
            return activity;
        }
    }
}
