/*
 * Hosts a stack of search-result fragments for the file list, each tagged with its path, and
 * routes the five action-mode buttons to whichever fragment sits on top. onCreate pushes the start
 * path and adds the first fragment outside the back stack. pushFragment pushes a path and replaces
 * the view with a back-stack entry, and onBackPressed pops both together, so the top of pathStack
 * names the visible fragment's tag. SearchSelectionListener enables the rename button only while
 * at most one item is selected.
 */
package com.wellelia.cloud.activity.desktop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.fragment.desktop.SearchUDiskResultFragment;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import java.util.Stack;

public class SearchUDiskResultActivity extends AbstractActionModeActivity {
    /**
     * The top entry is the tag used to find the current fragment; the bottom entry is the start
     * path and is never popped, because the fragment added for it has no back-stack entry.
     */
    private Stack<String> pathStack;
    private Bundle arguments;
    private TextView renameButton;

    private void showFragment(String currentPath) {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        SearchUDiskResultFragment fileListFragment = new SearchUDiskResultFragment();
        // Every extra from the launching intent, including currentpath, is handed to the first
        // fragment as its arguments.
        fileListFragment.setArguments(arguments);

        // Added without addToBackStack, so a back press on this first fragment has no entry to pop
        // and falls through to the default handling.
        beginTransaction.add(R.id.fragment_container, fileListFragment, currentPath);
        beginTransaction.commit();
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Each action finds the top fragment by its path tag and casts it, so every fragment given
        // to pushFragment must be a SearchUDiskResultFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        ((SearchUDiskResultFragment) fragment).deleteSelected();
    }

    @Override
    protected void initActionButtons(TextView... views) {
        Drawable drawableDelete = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
        Drawable drawableDownload = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_80, null);
        Drawable drawableRename = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_80, null);
        Drawable drawableCopy = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_copy_80, null);
        Drawable drawableMove = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_move_80, null);

        // Labels follow the click handlers below in order: delete, download, rename, copy, move.
        views[0].setCompoundDrawablesWithIntrinsicBounds(null, drawableDelete, null, null);
        views[1].setCompoundDrawablesWithIntrinsicBounds(null, drawableDownload, null, null);
        views[2].setCompoundDrawablesWithIntrinsicBounds(null, drawableRename, null, null);
        views[3].setCompoundDrawablesWithIntrinsicBounds(null, drawableCopy, null, null);
        views[4].setCompoundDrawablesWithIntrinsicBounds(null, drawableMove, null, null);

        views[0].setText(R.string.delete);
        views[1].setText(R.string.download);
        views[2].setText(R.string.rename);
        views[3].setText(R.string.copy);
        views[4].setText(R.string.move);

        // Kept so the selection listener can toggle it; it stays null until this method has run.
        renameButton = views[2];
    }

    @Override
    protected void onSecondActionClick(View view) {
        // The second button, labelled download above, calls shareSelected on the top fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        ((SearchUDiskResultFragment) fragment).shareSelected();
    }

    @Override
    protected void onThirdActionClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        ((SearchUDiskResultFragment) fragment).renameSelected();
    }

    @Override
    protected void onFourthActionClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        ((SearchUDiskResultFragment) fragment).copySelected();
    }

    @Override
    protected void onFifthActionClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        ((SearchUDiskResultFragment) fragment).moveSelected();
    }

    @Override
    public void onBackPressed() {
        boolean popped = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The path is popped only when a back-stack entry exists, which keeps the two stacks
            // in step. With paths [/, /a] and one entry, a press leaves [/] and no entries, and
            // the next press goes to super.
            pathStack.pop();
            popped = getSupportFragmentManager().popBackStackImmediate();
        }
        if (!popped) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        arguments = getIntent().getExtras();
        pathStack = new Stack<String>();
        // Falls back to the root path "/" when the intent gives no currentpath.
        String currentPath = arguments.getString("currentpath", "/");
        pathStack.push(currentPath);
        showFragment(currentPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void pushFragment(Fragment fragment, Bundle args, String path) {
        // Pushed first so peek already names the new fragment's tag.
        pathStack.push(path);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(args);
        ft.replace(R.id.fragment_container, fragment, path);
        // One unnamed entry per push, matching the one path that onBackPressed removes per press.
        ft.addToBackStack((String) null);
        ft.commitAllowingStateLoss();
    }

    public class SearchSelectionListener extends AbstractFileListActivity.FileListActionModeCallback {

        private SearchUDiskResultActivity activity;

        public SearchSelectionListener(SearchUDiskResultActivity activity, MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
            this.activity = activity;
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return activity;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean isSelected) {
            super.onItemCheckedStateChanged(position, isSelected);
            // Renaming only works on a single item
            int count = recyclerView.getSelectedPositions().size();
            if (count > 1) {
                renameButton.setEnabled(false);
            } else {
                renameButton.setEnabled(true);
            }
        }
    }
}
