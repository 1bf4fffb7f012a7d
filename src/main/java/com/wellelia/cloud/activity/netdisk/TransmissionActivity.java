/*
 * Shows four transfer-task lists in a pager, in this tab order: downloading, uploading, uploaded,
 * downloaded. The edit button starts selection on the current page's fragment. The bottom action
 * buttons are laid out per page and dispatch to that page's fragment by index.
 * SelectionActionCallback runs the selection bar for a CheckableAdapter and calls disableScrolling
 * and enableScrolling, so paging is locked and the bottom bar shown while items are chosen. Every
 * page change posts a PageChangedEvent on RxBus, and onCreate also calls start() on the
 * Transmitter singleton.
 */
package com.wellelia.cloud.activity.netdisk;

import android.graphics.drawable.Drawable;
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
import com.wellelia.cloud.adapter.transfer.SelectableAdapter;
import com.wellelia.cloud.adapter.netdisk.FragmentPagerAdapter;
import com.wellelia.cloud.adapter.netdisk.transfer.CheckableAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog;
import com.wellelia.cloud.event.PageChangedEvent;
import com.wellelia.cloud.fragment.netdisk.trans.DownloadedTasksFragment;
import com.wellelia.cloud.fragment.netdisk.trans.DownloadingTasksFragment;
import com.wellelia.cloud.fragment.netdisk.trans.UploadedTasksFragment;
import com.wellelia.cloud.fragment.netdisk.trans.UploadingTasksFragment;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.LineTabsView;
import com.wellelia.cloud.widget.NoScrollerViewPager;

/**
 * 上传下载界面Activity
 *
 */
public class TransmissionActivity extends AbstractActionModeActivity implements View.OnClickListener {

    // For ViewPager
    private NoScrollerViewPager viewPager;
    /**
     * getItem(i) results are cast by index, so the order of the class array in onCreate fixes
     * which cast is valid for each page.
     */
    private FragmentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmission);
        // The right text button shows the edit label and sends its clicks to onClick, which acts
        // only on R.id.rightTvBtn.
        getNavigationBar().showBackButton();
        getNavigationBar().showRightButton();
        getNavigationBar().setTitle(getTitle());
        getNavigationBar().setRightTextButton(R.string.edit, this);

        LineTabsView tabsView = (LineTabsView) findView(R.id.tabs);
        viewPager = (NoScrollerViewPager) findView(R.id.viewPager);
        // Titles pair by index with the fragment classes below: downloading, uploading, uploaded,
        // downloaded.
        int[] titles = {R.string.download, R.string.upload_list,
                R.string.upload_completed, R.string.download_completed};

        tabsView.setTabs(titles);
        tabsView.bindViewPager(viewPager);
        pagerAdapter = new FragmentPagerAdapter(this, getSupportFragmentManager(),
                new Class[]{DownloadingTasksFragment.class,
                UploadingTasksFragment.class,
                UploadedTasksFragment.class,
                DownloadedTasksFragment.class});
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // The event carries no page index, so subscribers read whatever state they need
            // themselves.
            @Override
            public void onPageSelected(int position) {
                // Notify subscribers that the page changed.
                RxBus.getInstance().post(new PageChangedEvent());
            }
        });
        // Starts scrollable; disableScrolling and enableScrolling toggle this around selection
        // mode.
        viewPager.setScrollable(true);

        // Calls start() on the Transmitter singleton on every create of this screen.
        Transmitter.getInstance().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightTvBtn:
                // Enter edit mode
                switch (viewPager.getCurrentItem()) {
                    case 0: // Downloading
                        ((DownloadingTasksFragment) pagerAdapter.getItem(0)).enterActionMode();
                        break;
                    case 1: // Uploading
                        ((UploadingTasksFragment) pagerAdapter.getItem(1)).startActionMode();
                        break;
                    case 2: // Uploaded
                        ((UploadedTasksFragment) pagerAdapter.getItem(2)).startActionMode();
                        break;
                    case 3: // Downloaded
                        ((DownloadedTasksFragment) pagerAdapter.getItem(3)).enterActionMode();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delete transfer task dialog.
     *
     * @param isAbleShowCheckBox    Whether to show check box.
     * @param onDeleteListener      The {@code com.wellelia.cloud.dialog.netdisk.TransTaskDeleteDialog.OnDeleteListener} listener.
     */
    public void showDeleteDialog(boolean isAbleShowCheckBox, TransTaskDeleteDialog.OnDeleteListener onDeleteListener) {
        // A new dialog is created on each call and shown under the tag "dialog_delete_task". The
        // flag sets whether its check box shows, and the listener is handed to it.
        TransTaskDeleteDialog dialog = new TransTaskDeleteDialog();
        dialog.setShowCheckBox(isAbleShowCheckBox);
        dialog.setListener(onDeleteListener);
        dialog.show(getSupportFragmentManager(), "dialog_delete_task");
    }

    /**
     * Disable view scrollable after action mode started.
     */
    public void disableScrolling() {
        // Called from SelectionActionCallback.onPrepareActionMode, so paging locks and the bottom
        // action bar appears while items are being chosen.
        viewPager.setScrollable(false);
        showBottomActionBar();
    }

    /**
     * Enable view scrollable after action mode finished.
     */
    public void enableScrolling() {
        // Called from onDestroyActionMode, undoing disableScrolling.
        viewPager.setScrollable(true);
        hideBottomActionBar();
    }

    @Override
    protected void initActionButtons(TextView... operatorViews) {
        // Reads the page at call time. Pages 0 and 1 get pause, start and delete, with the last
        // two buttons hidden. Pages 2 and 3 keep only a delete button in the first slot.
        switch (viewPager.getCurrentItem()) {
            case 0: // Downloading and uploading tabs share one layout
            case 1:
                // The first slot gets the pause icon and text and the second slot the start icon
                // and text. This matches onFirstActionClick pausing and onSecondActionClick
                // starting on these pages.
                Drawable startDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_pause_80, null);
                operatorViews[0].setCompoundDrawablesWithIntrinsicBounds(null, startDrawable, null, null);
                operatorViews[0].setText(R.string.pause);
                Drawable pauseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_start_80, null);
                operatorViews[1].setCompoundDrawablesWithIntrinsicBounds(null, pauseDrawable, null, null);
                operatorViews[1].setText(R.string.start);
                Drawable deleteDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
                operatorViews[2].setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);
                operatorViews[2].setText(R.string.delete);
                operatorViews[3].setVisibility(View.GONE);
                operatorViews[4].setVisibility(View.GONE);
                break;
            default:
                Drawable deleteAllDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
                operatorViews[0].setCompoundDrawablesWithIntrinsicBounds(null, deleteAllDrawable, null, null);
                operatorViews[0].setText(R.string.delete);
                operatorViews[1].setVisibility(View.GONE);
                operatorViews[2].setVisibility(View.GONE);
                operatorViews[3].setVisibility(View.GONE);
                operatorViews[4].setVisibility(View.GONE);
                break;
        }
    }

    // First action button: pause on the running tabs, delete on the completed tabs
    @Override
    protected void onFirstActionClick(View view) {
        // Same index mapping as initActionButtons. On pages 0 and 1 this pauses the selected
        // tasks. On pages 2 and 3, where it is the only button, it deletes them.
        switch (viewPager.getCurrentItem()) {
            case 0: // Downloading
                ((DownloadingTasksFragment) pagerAdapter.getItem(0)).pauseSelectedTasks();
                break;
            case 1: // Uploading
                ((UploadingTasksFragment) pagerAdapter.getItem(1)).pauseTasks();
                break;
            case 2: // Uploaded
                ((UploadedTasksFragment) pagerAdapter.getItem(2)).deleteTasks();
                break;
            case 3: // Downloaded
                ((DownloadedTasksFragment) pagerAdapter.getItem(3)).deleteSelectedTasks();
                break;
            default:
                break;
        }
    }

    // Second action button
    @Override
    protected void onSecondActionClick(View view) {
        // Only pages 0 and 1 show a second button; other pages fall to the no-op default.
        switch (viewPager.getCurrentItem()) {
            case 0: // Downloading
                ((DownloadingTasksFragment) pagerAdapter.getItem(0)).startSelectedTasks();
                break;
            case 1: // Uploading
                ((UploadingTasksFragment) pagerAdapter.getItem(1)).startTasks();
                break;
            default:
                break;
        }
    }

    // Third action button
    @Override
    protected void onThirdActionClick(View view) {
        // Deletes on the running pages; the completed pages delete through the first button
        // instead.
        switch (viewPager.getCurrentItem()) {
            case 0: // Downloading
                ((DownloadingTasksFragment) pagerAdapter.getItem(0)).deleteSelectedTasks();
                break;
            case 1: // Uploading
                ((UploadingTasksFragment) pagerAdapter.getItem(1)).deleteTasks();
                break;
            default:
                break;
        }
    }

    /**
     * {@code ActionModeCallback}
     */
    public static class SelectionActionCallback implements ActionMode.Callback, View.OnClickListener, SelectableAdapter.SelectionListener {

        private TransmissionActivity activity;
        /**
         * Set in onCreateActionMode and null until then, which exitSelection checks.
         */
        private ActionMode actionMode;
        /**
         * Holds the selection state that the title, the select-all label and the toggle all read.
         */
        private CheckableAdapter adapter;

        // For action title
        private TextView titleView;
        private ImageView backButton;
        private TextView choiceButton;

        public SelectionActionCallback(TransmissionActivity activity, CheckableAdapter adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        // Sets up the custom action bar view
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            this.actionMode = mode;
            // Inflated without a parent, so layout params are set explicitly to fill the custom
            // view area.
            View mCustomView = LayoutInflater.from(activity).inflate(R.layout.list_multi_select_actionbar, null);
            mCustomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            titleView = (TextView) mCustomView.findViewById(R.id.title);
            backButton = (ImageView) mCustomView.findViewById(R.id.back_btn);
            choiceButton = (TextView) mCustomView.findViewById(R.id.choice_btn);
            // The views are looked up first because updateTitle writes to titleView.
            updateTitle();

            backButton.setOnClickListener(this);
            choiceButton.setOnClickListener(this);
            ViewUtil.setSelectableBorderlessBackground(backButton, choiceButton);

            mode.setCustomView(mCustomView);
            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Android calls this after onCreateActionMode and again on each invalidate, so
            // scrolling is disabled and both labels refreshed every time.
            activity.disableScrolling();
            updateChoiceLabel();
            updateTitle();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items are used; any click is consumed.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clear selections when exits action mode
            adapter.clearSelection();
            adapter.setSelectionMode(false);
            activity.enableScrolling();
        }

        @Override
        public void onSelectionChanged() {
            updateTitle();
            updateChoiceLabel();
        }

        public void updateChoiceLabel() {
            // The label offers the opposite of the current state: deselect all when everything is
            // selected, otherwise select all.
            if (isAllSelected()) {
                choiceButton.setText(R.string.action_deselect_all);
            } else {
                choiceButton.setText(R.string.action_select_all);
            }
        }

        private void updateTitle() {
            if (isAllSelected()) { // All selected
                titleView.setText(activity.getString(R.string.has_chose_all));
            } else {
                // Shows the selected count through the has_choosed format; for example, 3 selected
                // items give that string formatted with 3. A full selection shows has_chose_all
                // instead.
                titleView.setText(String.format(activity.getString(R.string.has_choosed),
                        adapter.getSelectedItems().size()));
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.choice_btn:
                    // Toggles between clearing and selecting every item, then refreshes both
                    // labels directly.
                    if (isAllSelected()) { // All selected
                        adapter.clearSelection();
                    } else {
                        adapter.selectAll();
                    }
                    updateTitle();
                    updateChoiceLabel();
                    break;
                case R.id.back_btn:
                    exitSelection();
                    break;
                default:
                    break;
            }
        }

        private boolean isAllSelected() {
            return adapter.isAllSelected();
        }

        /**
         * Leaves selection mode on the adapter, then finishes the action mode, which runs
         * onDestroyActionMode and clears the selection. Before the mode exists, only the adapter
         * step happens.
         */
        public void exitSelection() {
            if (adapter != null) {
                adapter.setSelectionMode(false);
            }
            if (actionMode != null) {
                actionMode.finish();
            }
        }

    }

}
