/*
 * Builds the title bar for file list screens, keeps a list-or-grid view mode in private shared
 * preferences, and provides an action mode callback that drives the selection UI. The mode is read
 * in onCreate before the base class runs, so it is known when setContentView sets the title bar
 * icon. Toggling writes the mode back and calls onViewModeChanged, and refreshState takes in a
 * value written by another screen. FileListActionModeCallback shows the parent's bottom action bar
 * while the mode lasts, keeps the count title and select-all label in step with the list, and
 * reports each new count through postSelectionEvent.
 */
package com.wellelia.cloud.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.dialog.SearchViewDialog;
import com.wellelia.cloud.ui.NavBar;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

/**
 * Base for file list screens: a title bar with back button, title, a list/grid switch and a search
 * button, and the bottom action bar of {@link AbstractActionModeActivity} while files are selected.
 * The list/grid choice is shared by all these screens and kept across starts.
 */
public abstract class AbstractFileListActivity extends AbstractActionModeActivity {

    /**
     * The toggle only produces these two values; any other value is treated as not list, so it
     * gets the grid's icon and the next tap sets VIEW_MODE_LIST.
     */
    public static final int VIEW_MODE_LIST = 16385;
    public static final int VIEW_MODE_GRID = 16386;

    /**
     * File and key are shared by every screen derived from this class, which is how one screen's
     * choice reaches the others.
     */
    private static final String PREFS_NAME = "file_list";

    private static final String KEY_VIEW_MODE = "view_mode";

    private int viewMode;
    private ImageView viewModeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, since a subclass onCreate may call setContentView, whose
        // title bar icon needs the mode.
        viewMode = readViewMode();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initTitleBar();
    }

    private void initTitleBar() {
        NavBar titleBar = getTitleBar();
        titleBar.showBackButton();
        titleBar.setTitle(getTitleText());
        // The returned view is kept so later mode changes can swap its icon; a tap flips the mode,
        // e.g. VIEW_MODE_LIST becomes VIEW_MODE_GRID and is saved.
        viewModeButton = titleBar.setRightIcon(viewModeIcon(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(viewMode == VIEW_MODE_LIST ? VIEW_MODE_GRID : VIEW_MODE_LIST);
            }
        });
        // isSearchable is read only here, so its answer must be settled before setContentView;
        // changing it later adds or removes nothing.
        if (isSearchable()) {
            titleBar.setRightButton2(R.drawable.ic_search_purple, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchDialog();
                }
            });
        }
    }

    private int viewModeIcon() {
        // The icon shows the mode a tap switches to.
        return viewMode == VIEW_MODE_LIST ? R.drawable.ic_sort_mode_grid_purple : R.drawable.ic_sort_mode_purple;
    }

    private void showSearchDialog() {
        SearchViewDialog dialog = new SearchViewDialog();
        dialog.setSubmitListener(new SearchViewDialog.OnSearchSubmitListener() {
            @Override
            public void onSubmit(String key) {
                onSearch(key);
            }
        });
        // A new dialog is built for every tap; the tag only names it in the fragment manager.
        dialog.show(getSupportFragmentManager(), "dialog_file_list_search");
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Switches between list (VIEW_MODE_LIST) and grid (VIEW_MODE_GRID), remembers the choice and tells the screen.
     */
    public void setViewMode(int mode) {
        // Passing the current mode writes nothing and calls no hook, so subclasses only hear about
        // real changes.
        if (mode == viewMode) {
            return;
        }
        viewMode = mode;
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // readViewMode already sees the new mode.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(KEY_VIEW_MODE, mode).apply();
        // The button is null until setContentView has run, e.g. when the mode changes during
        // onCreate before the layout is set.
        if (viewModeButton != null) {
            viewModeButton.setImageResource(viewModeIcon());
        }
        onViewModeChanged(mode);
    }

    private int readViewMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to list when nothing has been saved yet.
        return prefs.getInt(KEY_VIEW_MODE, VIEW_MODE_LIST);
    }

    /**
     * Takes over a list/grid choice made on another file list screen meanwhile; screens call it
     * when they start again.
     */
    protected void refreshState() {
        // Unlike setViewMode this writes nothing back, since the stored value is the source; it
        // only aligns the field, the icon and the subclass.
        int stored = readViewMode();
        if (stored != viewMode) {
            viewMode = stored;
            if (viewModeButton != null) {
                viewModeButton.setImageResource(viewModeIcon());
            }
            onViewModeChanged(stored);
        }
    }

    protected <T> FlowableTransformer<T, T> applySchedulers() {
        return new FlowableTransformer<T, T>() {
            @Override
            public Publisher<T> apply(Flowable<T> upstream) {
                // Work is subscribed on the io scheduler and items are delivered on the Android
                // main thread, so subscribers may touch views; used through compose on a Flowable.
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    protected abstract String getTitleText();

    /**
     * Whether the title bar offers search.
     */
    public boolean isSearchable() {
        return true;
    }

    /**
     * Whether files can be selected; when false, no action mode starts.
     */
    public boolean isSelectable() {
        return true;
    }

    /**
     * The list/grid mode changed to the given one.
     */
    protected void onViewModeChanged(int mode) {
    }

    /**
     * A search for the keyword was submitted from the title bar.
     */
    protected void onSearch(String keyword) {
    }

    /**
     * The number of selected files changed.
     */
    protected void postSelectionEvent(int count) {
    }

    /**
     * Action mode of a multi-choice file list: the mode's bar shows the number of selected files, a
     * back button and a select-all toggle, and the bottom action bar is shown while it lasts.
     */
    public static abstract class FileListActionModeCallback implements MultiChoiceRecyclerView.ChoiceListener,
            View.OnClickListener {

        /**
         * The list whose selection this callback mirrors; subclasses may use it in their actions.
         */
        protected MultiChoiceRecyclerView recyclerView;

        private ActionMode actionMode;
        private TextView titleView;
        private TextView choiceButton;

        public FileListActionModeCallback(MultiChoiceRecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        protected abstract AbstractActionModeActivity getActivity();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            AbstractActionModeActivity activity = getActivity();
            // Returning false keeps the action mode from starting, so screens that are not
            // selectable never show the bar or set inActionMode.
            if (activity instanceof AbstractFileListActivity && !((AbstractFileListActivity) activity).isSelectable()) {
                return false;
            }
            this.actionMode = mode;
            // The custom view stands in for the mode's title, filling the mode bar with the count,
            // back and select-all controls.
            View root = activity.inflateView(R.layout.list_multi_select_actionbar);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            titleView = activity.findChildView(root, R.id.title);
            View backButton = activity.findChildView(root, R.id.back_btn);
            choiceButton = activity.findChildView(root, R.id.choice_btn);
            backButton.setOnClickListener(this);
            choiceButton.setOnClickListener(this);
            ViewUtil.setSelectableBorderlessBackground(backButton, choiceButton);
            mode.setCustomView(root);
            // Runs after titleView and choiceButton are found, so the count and label are right
            // from the start.
            refreshSelection();
            activity.inActionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // This may run more than once per mode; showBottomActionBar only animates and sets up
            // the slots on the first call while the bar is hidden.
            getActivity().showBottomActionBar();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No menu items are added; every action comes from the custom view or the bottom bar.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so a later finishActionMode does nothing for the mode that has ended.
            actionMode = null;
            AbstractActionModeActivity activity = getActivity();
            activity.hideBottomActionBar();
            activity.inActionMode = false;
            // A count of 0 tells the screen the selection is over, whatever was selected before.
            if (activity instanceof AbstractFileListActivity) {
                ((AbstractFileListActivity) activity).postSelectionEvent(0);
            }
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean checked) {
            refreshSelection();
            AbstractActionModeActivity activity = getActivity();
            if (activity instanceof AbstractFileListActivity) {
                ((AbstractFileListActivity) activity).postSelectionEvent(recyclerView.getSelectedPositions().size());
            }
        }

        /**
         * Shows the current number of selected files and the matching select-all label.
         */
        public void refreshSelection() {
            // titleView is null until onCreateActionMode, so calls from the list before the mode
            // starts are ignored.
            if (titleView == null) {
                return;
            }
            int count = recyclerView.getSelectedPositions().size();
            // has_choosed is a format string taking the count as its one integer argument.
            titleView.setText(String.format(getActivity().getString(R.string.has_choosed), count));
            choiceButton.setText(isAllSelected() ? R.string.action_deselect_all : R.string.action_select_all);
        }

        private boolean isAllSelected() {
            // Without a SelectableRecyclerAdapter the total is unknown, so the button always
            // offers select all.
            if (!(recyclerView.getAdapter() instanceof SelectableRecyclerAdapter)) {
                return false;
            }
            // E.g. 5 selected of an adapter count of 5 offers deselect all, 4 of 5 offers select
            // all; an empty adapter with nothing selected counts as all selected.
            return recyclerView.getSelectedPositions().size() == ((SelectableRecyclerAdapter) recyclerView.getAdapter()).count();
        }

        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    finishActionMode();
                    break;
                case R.id.choice_btn:
                    // The title, label and screen are updated here right after the bulk change,
                    // using the new selection size.
                    if (isAllSelected()) {
                        recyclerView.deselectAll();
                    } else {
                        recyclerView.selectAll();
                    }
                    refreshSelection();
                    AbstractActionModeActivity activity = getActivity();
                    if (activity instanceof AbstractFileListActivity) {
                        ((AbstractFileListActivity) activity).postSelectionEvent(recyclerView.getSelectedPositions().size());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
