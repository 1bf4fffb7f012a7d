/*
 * Shows search results in fragments tagged by folder path, with a multi-select bottom bar whose
 * buttons forward to the fragment on screen. pathStack mirrors the fragment back stack: the root
 * path is pushed at creation, one path per replaceFragment, and one is popped per back press. Its
 * top is the tag used to look up the current SearchResultFragment. The stack is written to the
 * instance-state bundle and read back on recreation, while the fragments themselves come back
 * through the fragment manager. SelectionListener enables rename only for small selections. The
 * "more" sheet's buttons come back through onClick.
 */
package com.wellelia.cloud.activity.netdisk;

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
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.fragment.netdisk.SearchResultFragment;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 搜索文件Activity
 *
 */
public class SearchResultActivity extends AbstractActionModeActivity implements View.OnClickListener {

    /**
     * The top matches the tag of the fragment in the container, since the root and each
     * replacement are tagged with the path pushed for them. Every action handler finds its
     * fragment through peek().
     */
    private Stack<String> pathStack;
    private Bundle extras;

    // For button enable/disable
    private TextView renameButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        extras = getIntent().getExtras();
        pathStack = new Stack<>();
        // Returns early: restored fragments come back from the fragment manager, and only the
        // stack needs rebuilding. Stack iterates bottom to top, so a saved list ["/", "/docs"] is
        // re-added in that order and peek() again gives "/docs".
        if (savedInstanceState != null) {
            pathStack.addAll(savedInstanceState.getStringArrayList("pathStack"));
            return;
        }
        // Falls back to "/" when the key is absent, but getExtras() itself must not be null here.
        String currentPath = extras.getString("currentpath", "/");
        pathStack.push(currentPath);
        showSearchFragment(currentPath);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("pathStack", new ArrayList<>(pathStack));
    }

    private void showSearchFragment(String currentPath) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SearchResultFragment();
        fragment.setArguments(extras);
        transaction.add(R.id.fragment_container, fragment, currentPath);
        // A plain commit is used because this runs only from onCreate on a fresh start, before any
        // state is saved.
        transaction.commit();
    }

    public void replaceFragment(Fragment fragment, Bundle arguments, String currentPath) {
        // Pushed before the transaction, so the new top names the fragment added below with the
        // same tag.
        pathStack.push(currentPath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(arguments);
        transaction.replace(R.id.fragment_container, fragment, currentPath);
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Pop the back stack first, if there is anything on it
        boolean hasPopped = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Popped together with the fragment back stack, so peek() keeps naming the visible
            // fragment.
            pathStack.pop();
            hasPopped = getSupportFragmentManager().popBackStackImmediate();
        }
        if (!hasPopped) super.onBackPressed();
    }

    // ==========================
    //        ActionMode Functions
    // ==========================

    public class SelectionListener extends AbstractFileListActivity.FileListActionModeCallback {

        private SearchResultActivity activity;

        /**
         * Keeps the outer activity so the base callback can reach it through getActivity().
         */
        public SelectionListener(SearchResultActivity activity, MultiChoiceRecyclerView mRecyclerView) {
            super(mRecyclerView);
            this.activity = activity;
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return activity;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean isChecked) {
            super.onItemCheckedStateChanged(position, isChecked);
            // Enable/Disable rename button
            int count = recyclerView.getSelectedPositions().size();
            // Rename is enabled for zero or one selected item. Checking a second item disables it,
            // and unchecking back to one enables it. renameButton is set in initActionButtons,
            // which must have run first.
            renameButton.setEnabled(count <= 1);
        }

    }

    @Override
    protected void initActionButtons(TextView... operatorViews) {
        // Needs at least five views. Their order (delete, download, rename, move, more) matches
        // the first to fifth click handlers below.
        Drawable deleteDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_white_80, null);
        Drawable downloadDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_white_80, null);
        Drawable renameDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_white_80, null);
        Drawable moveDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_move_white_80, null);
        Drawable moreDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_more_horizontal_white, null);

        operatorViews[0].setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);
        operatorViews[1].setCompoundDrawablesWithIntrinsicBounds(null, downloadDrawable, null, null);
        operatorViews[2].setCompoundDrawablesWithIntrinsicBounds(null, renameDrawable, null, null);
        operatorViews[3].setCompoundDrawablesWithIntrinsicBounds(null, moveDrawable, null, null);
        operatorViews[4].setCompoundDrawablesWithIntrinsicBounds(null, moreDrawable, null, null);

        operatorViews[0].setText(R.string.delete);
        operatorViews[1].setText(R.string.download);
        operatorViews[2].setText(R.string.rename);
        operatorViews[3].setText(R.string.move);
        operatorViews[4].setText(R.string.more);

        // Only the fifth button gets a top padding: 16.7dp converted to pixels.
        operatorViews[4].setPadding(0, UiUtil.dp2px(16.7f), 0, 0);
        renameButton = operatorViews[2];
    }

    @Override
    protected void onFirstActionClick(View mDeleteLabel) {
        // Finds the visible fragment by the path on top of pathStack and asks it for the delete
        // dialog. The next three handlers do the same for download, rename and move.
        SearchResultFragment fragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        fragment.showDeleteDialog();
    }

    @Override
    protected void onSecondActionClick(View mDownloadLabel) {
        SearchResultFragment fragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        fragment.showDownloadDialog();
    }

    @Override
    protected void onThirdActionClick(View mRenameLabel) {
        SearchResultFragment fragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        fragment.showRenameDialog();
    }

    @Override
    protected void onFourthActionClick(View mCopyLabel) {
        SearchResultFragment fragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        fragment.showMoveDialog();
    }

    @Override
    protected void onFifthActionClick(View mMoreLabel) {
        // The sheet's buttons report back to this activity's onClick.
        LinearBottomSheetDialog moreDialog = new LinearBottomSheetDialog(this, R.layout.dialog_netdisk_more);
        moreDialog.setClickListener(this);
        moreDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each case fetches the visible fragment by the top path, the same lookup the action
        // handlers use, and opens its share, transfer or family-share dialog. Other ids are
        // ignored.
        switch (v.getId()){
            case R.id.share_btn:
                SearchResultFragment fragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
                fragment.showShareDialog();
                break;

            case R.id.copy_btn:
                SearchResultFragment fragment1 = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
                fragment1.showTransferDialog();
                break;

            case R.id.share_family_btn:
                SearchResultFragment fragment2 = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
                fragment2.showShareToFamilyDialog();
                break;

            default:
                break;
        }
    }

}
