/*
 * Hosts the share-circle transfer list: four task pages (downloading, uploading, uploaded,
 * downloaded) in a pager with linked tabs, plus a bottom action bar whose buttons act on whichever
 * page is showing. Every action and edit handler reads viewPager.getCurrentItem() and casts
 * pagerAdapter.getItem(index) to the fragment class registered at that index in onCreate, so that
 * one index order is shared by all of them. MultiSelectCallback drives an ActionMode over a
 * SelectableAdapter. Preparing the mode calls lockPaging, which stops swiping and shows the action
 * bar. Destroying it clears the selection and calls unlockPaging to reverse that.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.adapter.netdisk.FragmentPagerAdapter;
import com.wellelia.cloud.adapter.transfer.SelectableAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.TransPageChangedEvent;
import com.wellelia.cloud.fragment.sharecircle.trans.DownloadedTasksFragment;
import com.wellelia.cloud.fragment.sharecircle.trans.DownloadingTasksFragment;
import com.wellelia.cloud.fragment.sharecircle.trans.UploadedTasksFragment;
import com.wellelia.cloud.fragment.sharecircle.trans.UploadingTasksFragment;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.LineTabsView;
import com.wellelia.cloud.widget.NoScrollerViewPager;

public class ShareCircleTransActivity extends AbstractActionModeActivity implements View.OnClickListener {
    /**
     * Built in onCreate from four fragment classes in a fixed order. Every cast in the click
     * handlers depends on that order, so reordering the array makes them throw ClassCastException.
     */
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Set unscrollable by lockPaging while a multi-select action mode is active, and scrollable
     * again by unlockPaging. Swiping therefore cannot move the pager away from the page the action
     * buttons are dispatched to.
     */
    private NoScrollerViewPager viewPager;

    @Override
    protected void onFirstActionClick(View view) {
        // First button is pause on the two in-progress pages (0 and 1) and delete on the two
        // completed pages (2 and 3), matching the icons assigned in initActionButtons.
        switch (viewPager.getCurrentItem()) {
            case 0:
                ((DownloadingTasksFragment) pagerAdapter.getItem(0)).confirmPause();
                break;
            case 1:
                ((UploadingTasksFragment) pagerAdapter.getItem(1)).confirmPauseTasks();
                break;
            case 2:
                ((UploadedTasksFragment) pagerAdapter.getItem(2)).deleteSelected();
                break;
            case 3:
                ((DownloadedTasksFragment) pagerAdapter.getItem(3)).deleteSelected();
                break;
        }
    }

    /**
     * Opens the task-delete confirmation on the activity's fragment manager under the tag
     * dialog_delete_task. checkBox decides whether the dialog shows its check box, and listener
     * receives the user's choice.
     */
    public void showDeleteDialog(boolean checkBox, TransTaskDeleteDialog.OnDeleteListener listener) {
        TransTaskDeleteDialog dialog = new TransTaskDeleteDialog();
        dialog.setShowCheckBox(checkBox);
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), "dialog_delete_task");
    }

    @Override
    protected void initActionButtons(TextView... views) {
        // Indexes 0 to 4 are touched, so at least five views must be passed. Pages 0 and 1 show
        // pause, delete and start on the first three buttons. Pages 2 and 3 keep only a delete
        // button at index 0 and hide the rest, which is why the second and third click handlers
        // need no cases for them.
        switch (viewPager.getCurrentItem()) {
            case 0:
            case 1:
                views[0].setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_pause_80, null), null, null);
                views[0].setText(R.string.pause);
                views[1].setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null), null, null);
                views[1].setText(R.string.delete);
                views[2].setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_start_80, null), null, null);
                views[2].setText(R.string.start);
                views[3].setVisibility(View.GONE);
                views[4].setVisibility(View.GONE);
                break;
            default:
                views[0].setCompoundDrawablesWithIntrinsicBounds(null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null), null, null);
                views[0].setText(R.string.delete);
                views[1].setVisibility(View.GONE);
                views[2].setVisibility(View.GONE);
                views[3].setVisibility(View.GONE);
                views[4].setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onSecondActionClick(View view) {
        // Second button is delete on the in-progress pages. On pages 2 and 3 this button is
        // hidden, so no case is handled.
        switch (viewPager.getCurrentItem()) {
            case 0:
                ((DownloadingTasksFragment) pagerAdapter.getItem(0)).deleteSelected();
                break;
            case 1:
                ((UploadingTasksFragment) pagerAdapter.getItem(1)).confirmDeleteTasks();
                break;
        }
    }

    /**
     * Called from MultiSelectCallback.onPrepareActionMode. It pins the current page and shows the
     * bottom bar whose buttons act on that page.
     */
    public void lockPaging() {
        viewPager.setScrollable(false);
        showBottomActionBar();
    }

    @Override
    protected void onThirdActionClick(View view) {
        // Third button is start on the in-progress pages only. It is hidden on the completed
        // pages.
        switch (viewPager.getCurrentItem()) {
            case 0:
                ((DownloadingTasksFragment) pagerAdapter.getItem(0)).confirmStart();
                break;
            case 1:
                ((UploadingTasksFragment) pagerAdapter.getItem(1)).confirmStartTasks();
                break;
        }
    }

    /**
     * Counterpart of lockPaging, called from MultiSelectCallback.onDestroyActionMode once the
     * selection has been cleared.
     */
    public void unlockPaging() {
        viewPager.setScrollable(true);
        hideBottomActionBar();
    }

    @Override
    public void onClick(View v) {
        // Only the navigation bar's right (edit) button, registered in onCreate, is handled. It
        // puts the current page's fragment into its selection mode, which the uploading page names
        // startMultiSelect. Other ids and unexpected page indexes just return.
        switch (v.getId()) {
            case R.id.rightTvBtn:
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        ((DownloadingTasksFragment) pagerAdapter.getItem(0)).enterEditMode();
                        return;
                    case 1:
                        ((UploadingTasksFragment) pagerAdapter.getItem(1)).startMultiSelect();
                        return;
                    case 2:
                        ((UploadedTasksFragment) pagerAdapter.getItem(2)).enterEditMode();
                        return;
                    case 3:
                        ((DownloadedTasksFragment) pagerAdapter.getItem(3)).enterEditMode();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle(R.string.transmissions);
        getNavigationBar().setRightButton(R.string.edit, this);
        LineTabsView lineTabsView = (LineTabsView) findView(R.id.tabs);
        this.viewPager = (NoScrollerViewPager) findView(R.id.viewPager);
        // The page order here matches the tab labels passed to setTabs below: download, upload
        // list, upload completed, download completed.
        this.pagerAdapter = new FragmentPagerAdapter(this, getSupportFragmentManager(), new Class[]{DownloadingTasksFragment.class, UploadingTasksFragment.class, UploadedTasksFragment.class, DownloadedTasksFragment.class});
        this.viewPager.setAdapter(this.pagerAdapter);
        // Each page change posts an empty TransPageChangedEvent on RxBus. Subscribers learn that a
        // switch happened, but not which page is now shown.
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                RxBus.getInstance().post(new TransPageChangedEvent());
            }
        });
        this.viewPager.setScrollable(true);
        lineTabsView.setIndicatorBackground(R.color.text_purple);
        lineTabsView.setTabs(new int[]{R.string.download, R.string.upload_list, R.string.upload_completed, R.string.download_completed});
        lineTabsView.bindViewPager(this.viewPager);
    }

    /**
     * ActionMode callback that also acts as the adapter's SelectionListener. Selection changes
     * refresh the title and the select-all button. It holds the activity so it can lock and unlock
     * paging around the mode.
     */
    public static class MultiSelectCallback implements ActionMode.Callback, View.OnClickListener, SelectableAdapter.SelectionListener {
        /**
         * Kept from onCreateActionMode so exitSelection can finish the mode. It is null until that
         * runs.
         */
        private ActionMode actionMode;
        private ShareCircleTransActivity activity;
        /**
         * These views are null until onCreateActionMode inflates the bar. updateTitle and
         * updateChoiceText dereference them, so they must only run after it.
         */
        private ImageView backButton;
        private TextView choiceButton;
        private SelectableAdapter selectionAdapter;
        private TextView titleView;

        public MultiSelectCallback(ShareCircleTransActivity ctx, SelectableAdapter adapter) {
            this.activity = ctx;
            this.selectionAdapter = adapter;
        }

        /**
         * Shows the all-selected string when every item is selected. Otherwise it formats
         * has_choosed with the selected count, e.g. three selected items put 3 into that string's
         * placeholder.
         */
        private void updateTitle() {
            TextView textView;
            if (isAllSelected()) {
                textView = this.titleView;
                textView.setText(this.activity.getString(R.string.has_chose_all));
            } else {
                textView = this.titleView;
                textView.setText(String.format(this.activity.getString(R.string.has_choosed), new Object[]{Integer.valueOf(this.selectionAdapter.getSelectedItems().size())}));
            }
        }

        private boolean isAllSelected() {
            return this.selectionAdapter.isAllSelected();
        }

        /**
         * Leaves selection mode, then finishes the action mode, which leads to onDestroyActionMode
         * clearing the selection and unlocking paging. The null checks allow a call before the
         * mode was ever created.
         */
        public void exitSelection() {
            if (this.selectionAdapter != null) {
                this.selectionAdapter.setSelectionMode(false);
            }
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            this.selectionAdapter.clearSelection();
            this.selectionAdapter.setSelectionMode(false);
            this.activity.unlockPaging();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            this.actionMode = mode;
            View view = LayoutInflater.from(this.activity).inflate(R.layout.list_multi_select_actionbar, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            view.findViewById(R.id.multi_select_root).setBackgroundColor(this.activity.getResources().getColor(R.color.theme_purple));
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.backButton = (ImageView) view.findViewById(R.id.back_btn);
            this.choiceButton = (TextView) view.findViewById(R.id.choice_btn);
            updateTitle();
            this.backButton.setOnClickListener(this);
            this.choiceButton.setOnClickListener(this);
            ViewUtil.setSelectableBorderlessBackground(this.backButton, this.choiceButton);
            mode.setCustomView(view);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        @Override
        public void onSelectionChanged() {
            updateTitle();
            updateChoiceText();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            this.activity.lockPaging();
            updateChoiceText();
            updateTitle();
            return true;
        }

        /**
         * Starts from deselect-all and switches to select-all unless every item is selected, so
         * the button always offers the opposite of the current state.
         */
        public void updateChoiceText() {
            TextView textView;
            int i = R.string.action_deselect_all;
            if (isAllSelected()) {
                textView = this.choiceButton;
            } else {
                textView = this.choiceButton;
                i = R.string.action_select_all;
            }
            textView.setText(i);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    exitSelection();
                    return;
                case R.id.choice_btn:
                    // Toggles between clearing and selecting everything, then refreshes both texts
                    // here directly instead of waiting for onSelectionChanged.
                    if (isAllSelected()) {
                        this.selectionAdapter.clearSelection();
                    } else {
                        this.selectionAdapter.selectAll();
                    }
                    updateTitle();
                    updateChoiceText();
                    return;
                default:
                    return;
            }
        }
    }
}
