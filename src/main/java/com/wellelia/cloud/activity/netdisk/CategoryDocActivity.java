/*
 * Lists document files in tabbed pages, each page a CategoryDocFragment supplied by
 * CategoryDocPagerAdapter, with a bottom action bar for the current selection. initViews builds
 * the pager from the intent extras, binds the tabs, and picks the action set: local actions when
 * the "searchThemeColor" extra is present, transfer actions otherwise. While items are selected,
 * DocActionModeCallback locks page swiping and updates the bar's modes from the selection count.
 * Switching tabs ends the action mode and unlocks the pager. Bottom and overflow actions are
 * routed by dispatchBottomAction to the fragment on the current page.
 */
package com.wellelia.cloud.activity.netdisk;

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
import com.wellelia.cloud.adapter.netdisk.CategoryDocPagerAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.event.ExitActionModeEvent;
import com.wellelia.cloud.event.SelectionEvent;
import com.wellelia.cloud.fragment.netdisk.CategoryDocFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.widget.ScrollForbiddenViewPager;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

/**
 * 文档分类列表，按标签页分组显示
 */
public class CategoryDocActivity extends AbstractFileListActivity {
    private TabLayout tabLayout;
    private ScrollForbiddenViewPager viewPager;
    private CategoryDocPagerAdapter pagerAdapter;
    /**
     * Stays null when the intent has no extras, and is then handed to the adapter as null.
     */
    private String searchKeyword;
    /**
     * Holds the five bottom slots and the overflow list; it must be set by initViews before the
     * action buttons or selection callbacks read it.
     */
    private BottomActionBean bottomActionBean;


    /**
     * Ends any running action mode before the page changes, so a selection made on one tab is not
     * carried over to another.
     */
    private class TabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {
        TabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            // inActionMode belongs to the base activity; it is cleared here so a second tab switch
            // does not post the exit event again.
            if (inActionMode) {
                RxBus.getInstance().post(new ExitActionModeEvent());
                viewPager.setCanScroll(true);
                inActionMode = false;
            }

            super.onTabSelected(tab);
        }
    }

    public class DocActionModeCallback extends FileListActionModeCallback {
        private CategoryDocActivity activity;

        public DocActionModeCallback(CategoryDocActivity activity, MultiChoiceRecyclerView mRecyclerView) {
            super(mRecyclerView);
            this.activity = activity;
        }

        protected AbstractFileListActivity getActivity() {
            return activity;
        }

        protected AbstractActionModeActivity getActionActivity() {
            return getActivity();
        }

        /**
         * setModeByCount runs first, and updateBottomModes then sets the bar mode to 1 and sets
         * the mode of slots 2 and 4. For example, one selected item gives those two slots mode 1,
         * while three items give them mode 0.
         */
        @Override
        public void onItemCheckedStateChanged(int position, boolean checked) {
            super.onItemCheckedStateChanged(position, checked);
            bottomActionBean.setModeByCount(recyclerView.getSelectedPositions().size());
            updateBottomModes(recyclerView.getSelectedPositions().size());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Frees swiping again once selection ends, whether it ended by a tab switch or by the
            // user.
            super.onDestroyActionMode(mode);
            viewPager.setCanScroll(true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Where nothing can be selected no action mode starts, and none ends to free the pages.
            viewPager.setCanScroll(!isSelectable());
            return super.onCreateActionMode(mode, menu);
        }
    }

    protected void initViews() {

        tabLayout = (TabLayout) findView(R.id.tab);
        viewPager = (ScrollForbiddenViewPager) findView(R.id.pager);
        // Keeps up to five pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        viewPager.setOffscreenPageLimit(5);

        pagerAdapter = new CategoryDocPagerAdapter(asFragmentActivity(), getSupportFragmentManager(),getIntent().getExtras());

        if (getIntent().getExtras() != null) {
            // The "" default applies only when extras exist but have no keyword.
            searchKeyword = getIntent().getExtras().getString("keyword", "");
        }
        pagerAdapter.setKeyword(searchKeyword);

        viewPager.setAdapter(pagerAdapter);

        // Only the presence of this extra matters, not its value; it also selects the local action
        // set below.
        if (getIntent().hasExtra("searchThemeColor")) {
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.theme_purple));
        }


        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        //绑定viewpager
        tabLayout.setupWithViewPager(viewPager);
        // Set after setupWithViewPager; the custom listener still changes the page through its
        // superclass once it has ended the action mode.
        tabLayout.setOnTabSelectedListener(new TabSelectedListener(viewPager));

        bottomActionBean = (getIntent().hasExtra("searchThemeColor")) ?
                new BottomActionFactory().getLocalActions(MediaTypes.MediaType.doc) :
                new BottomActionFactory().getTransferActions(MediaTypes.MediaType.doc);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.title_activity_category_doc);
    }

    @Override
    protected void initActionButtons(TextView... textViews) {
        // Assumes the action array has at least as many slots as there are views; an empty slot
        // hides its view.
        for (int i = 0; i < textViews.length; i++) {
            if (bottomActionBean.getBottomActions()[i] != null) {
                textViews[i].setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        ResourcesCompat.getDrawable(getResources(),
                                bottomActionBean.getBottomActions()[i].getDrawableRes(),
                                null),
                        null,
                        null);
                textViews[i].setText(bottomActionBean.getBottomActions()[i].getTextRes());
                // Ties slot i to its view, so later mode changes on the slot can reach the button.
                bottomActionBean.bindView(i, textViews[i]);
            } else {
                textViews[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void postSelectionEvent(int count) {
        // instantiateItem returns the fragment for the current position, so the event is tagged
        // with that page's type.
        if (pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem()) == null) {
            return;
        }
        RxBus.getInstance().post(new SelectionEvent(count,
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).getType()));

    }

    @Override
    protected void onSearch(String keyword) {
        Intent searchResultIntent=new Intent(this, CategoryDocSearchResultActivity.class);
        // Copies this screen's extras into the new intent, so the result screen keeps the same
        // theme and action set; the new keyword goes on after them.
        searchResultIntent.putExtras(getIntent());
        Bundle bundle=new Bundle();
        bundle.putString("keyword", keyword);
        // Added after the copied extras, so the new keyword replaces any old one: an intent that
        // carried "a" and is searched with "b" opens with "b".
        searchResultIntent.putExtras(bundle);
        startActivity(searchResultIntent);
    }

    private void updateBottomModes(int count) {
        // The mode of slots 2 and 4 depends only on whether exactly one item is selected.
        bottomActionBean.setMode(1);
        bottomActionBean.getBottomActions()[2].setMode(count == 1 ? 1 : 0);
        bottomActionBean.getBottomActions()[4].setMode(count == 1 ? 1 : 0);
    }

    @Override
    protected void onFirstActionClick(View v) {
        dispatchBottomAction(bottomActionBean.getBottomActions()[0].getType());
    }

    @Override
    protected void onSecondActionClick(View v) {
        dispatchBottomAction(bottomActionBean.getBottomActions()[1].getType());
    }

    @Override
    protected void onThirdActionClick(View v) {
        dispatchBottomAction(bottomActionBean.getBottomActions()[2].getType());
    }

    @Override
    protected void onFourthActionClick(View v) {
        dispatchBottomAction(bottomActionBean.getBottomActions()[3].getType());
    }

    @Override
    protected void onFifthActionClick(View v) {
        dispatchBottomAction(bottomActionBean.getBottomActions()[4].getType());
    }

    /**
     * The dialog's item views are expected to carry their list position as their id, because that
     * id indexes getMoreActions.
     */
    private void showMoreActions() {
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this, bottomActionBean.getMoreActions(), bottomActionBean.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                dispatchBottomAction(bottomActionBean.getMoreActions()[view.getId()].getType());
            }
        });
        dialog.show();
    }

    /**
     * Each case looks up the current page's fragment at click time; action types without a case do
     * nothing.
     */
    private void dispatchBottomAction(BottomActionType actionType) {
        switch (actionType) {

            case DELETE:
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).deleteSelected();
                break;
            case DOWNLOAD:
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).downloadSelected();
                break;
            case RENAME:
                //重命名
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).renameSelected();
                break;
            case COPY:
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).copySelected();
                break;
            case MOVE:
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).moveSelected();
                break;
            case SHARE:
                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).shareSelected();
                break;
            case PROPERTY:

                ((CategoryDocFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).showProperties();
                break;

            case MORE:
                showMoreActions();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_doc);
        // Runs after setContentView, because initViews looks up views in the inflated layout.
        initViews();
    }
}
