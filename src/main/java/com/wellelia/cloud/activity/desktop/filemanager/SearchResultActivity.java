/*
 * Hosts a stack of search result fragments in one container and routes the five action-mode
 * buttons to whichever fragment is on top. pathStack mirrors the fragment tags. The first result
 * is added as the base, each pushFragment replaces it and joins the back stack, and back
 * navigation pops both. Every action click finds its fragment by the tag on top of pathStack, so
 * the stack must stay in step with the fragment manager, including across state saves.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.fragment.desktop.filemanager.SearchResultFragment;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import java.util.ArrayList;
import java.util.Stack;

public class SearchResultActivity extends AbstractActionModeActivity {
    private TextView renameButton;

    /**
     * Tags of the shown fragments from bottom to top, where peek names the visible one. It is
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private Stack<String> pathStack;

    private void showSearchResult() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = getIntent().getExtras();
        String tag;
        // With no or an empty path extra the tag is searchResult; with a path extra of /sdcard/x
        // the tag is /sdcard/x.
        if(TextUtils.isEmpty(getIntent().getStringExtra("path"))) {
            tag = "searchResult";
        } else {
            tag = getIntent().getStringExtra("path");
        }
        args.putBoolean("isSearchPage", true);
        pathStack.push(tag);
        fragment.setArguments(args);

        // Added without addToBackStack, so this base fragment is not popped off the fragment back
        // stack by a back press.
        transaction.add(R.id.fragment_container, fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Its tag is pushed on pathStack and also used as the back stack name, so one back press
     * removes one entry from each. Fragments pushed here must be SearchResultFragment, because the
     * action clicks cast the top fragment to that type.
     */
    public void pushFragment(Fragment fragment, Bundle args, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        pathStack.push(tag);
        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onFirstActionClick(View callerView) {
        // Each action click looks up the visible fragment by the tag on top of pathStack. The
        // stack must not be empty, and the tag must belong to a SearchResultFragment.
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        searchResultFragment.deleteSelected();
    }

    @Override
    protected void initActionButtons(TextView... buttons) {
        // Button order is fixed: indexes 0 to 4 are delete, upload, rename, property and share,
        // matching onFirstActionClick through onFifthActionClick. At least five buttons must be
        // passed.
        Drawable iconDelete = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_white_80, null);
        Drawable iconUpload = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_upload_white_80, null);
        Drawable iconRename = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_80, null);
        Drawable iconProperty = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_property_white_80, null);
        Drawable iconShare = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_share_white_80, null);
        buttons[0].setCompoundDrawablesWithIntrinsicBounds(null, iconDelete, null, null);
        buttons[1].setCompoundDrawablesWithIntrinsicBounds(null, iconUpload, null, null);
        buttons[2].setCompoundDrawablesWithIntrinsicBounds(null, iconRename, null, null);
        buttons[3].setCompoundDrawablesWithIntrinsicBounds(null, iconProperty, null, null);
        buttons[4].setCompoundDrawablesWithIntrinsicBounds(null, iconShare, null, null);

        buttons[0].setText(R.string.delete);
        buttons[1].setText(R.string.upload);
        buttons[2].setText(R.string.rename);
        buttons[3].setText(R.string.property);
        buttons[4].setText(R.string.share);

        // Kept so SelectionCallback can enable or disable renaming as the selection changes.
        renameButton = buttons[2];
    }

    @Override
    protected void onSecondActionClick(View callerView) {
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        searchResultFragment.uploadSelected();
    }

    @Override
    protected void onThirdActionClick(View callerView) {
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        searchResultFragment.renameSelected();
    }

    @Override
    protected void onFourthActionClick(View callerView) {
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        searchResultFragment.showProperties();
    }

    @Override
    protected void onFifthActionClick(View callerView) {
        SearchResultFragment searchResultFragment = (SearchResultFragment) getSupportFragmentManager().findFragmentByTag(pathStack.peek());
        searchResultFragment.shareSelected();
    }

    @Override
    public void onBackPressed() {
        // Pops the tag before super handles the fragment back stack, so peek then names the
        // fragment that becomes visible. The empty check avoids an EmptyStackException.
        if(!pathStack.isEmpty()) {
            pathStack.pop();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file_list);
        pathStack = new Stack<String>();
        if (savedInstanceState != null) {
            // On recreation the fragment manager restores the fragments itself. Only the tags are
            // restored, and showSearchResult is skipped so no second base fragment is added.
            pathStack.addAll(savedInstanceState.getStringArrayList("pathStack"));
            return;
        }
        showSearchResult();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stack is a Vector, so the copy lists the tags bottom to top, and addAll in onCreate
        // rebuilds them in the same order with the top tag still on top.
        outState.putStringArrayList("pathStack", new ArrayList<>(pathStack));
    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }

    public class SelectionCallback extends AbstractFileListActivity.FileListActionModeCallback {

        private SearchResultActivity activity;

        public SelectionCallback(SearchResultActivity activity, MultiChoiceRecyclerView listView) {
            super(listView);
            this.activity = activity;
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return activity;
        }

        @Override
        public void onItemCheckedStateChanged(int pos, boolean isChecked) {
            super.onItemCheckedStateChanged(pos, isChecked);

            // Renaming only works on a single selected item
            TextView v = recyclerView.getSelectedPositions().size() > 1 ? SearchResultActivity.this.renameButton : SearchResultActivity.this.renameButton;
            // Zero or one selected item keeps rename enabled; two or more disable it, e.g. three
            // selected positions turn it off.
            v.setEnabled(recyclerView.getSelectedPositions().size() <= 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed, so pathStack is popped the same way
        // as on a hardware back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
