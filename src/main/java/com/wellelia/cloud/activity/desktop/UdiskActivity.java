/*
 * Shows a drill-down file browser of UdiskFragment pages and sends the five action-mode buttons to
 * the page on top. Two parallel lists track the stack: tagStack holds each page's fragment tag and
 * pathStack its title. The title list is put into every page's arguments together with targetPath.
 * showRootFragment and pushFragment append to both lists, onBackPressed removes from both before
 * passing back to the superclass, and both lists plus targetPath survive recreation through the
 * saved state. A Progress event from RxBus pops several levels at once, and a sort panel overlays
 * the list and is dismissed by back or by a touch.
 */
package com.wellelia.cloud.activity.desktop;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.Progress;
import com.wellelia.cloud.fragment.desktop.UdiskFragment;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class UdiskActivity extends AbstractActionModeActivity {
    /**
     * The last entry is the tag of the visible page; the actions look the fragment up by it.
     */
    private ArrayList<String> tagStack;
    /**
     * Titles parallel to tagStack, one per page, passed to each page under the path-data key.
     */
    private ArrayList<String> pathStack;
    private String targetPath;
    private TextView renameButton;
    private View sortFrame;

    // Goes back as many levels as the event asks for
    private void popBackStacks(Progress progress) {
        // The event's percent is read as a count of levels. Each step is a full onBackPressed, so
        // with the sort panel open and a count of 2, the first step only hides the panel and the
        // second pops one page.
        int stackNum = progress.getPercent();
        for (int i = 0; i < stackNum; i++) {
            onBackPressed();
        }
    }

    private void showRootFragment() {
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        UdiskFragment udiskFragment = new UdiskFragment();
        // The arguments bundle is stored in the intent under this class's simple name.
        Bundle arguments = getIntent().getBundleExtra(this.getClass().getSimpleName());
        // Without that bundle no root page is added and both lists stay empty.
        if (arguments != null) {
            String initialPath = arguments.getString("bundle_key_root_dir");
            String name = arguments.getString("bundle_key_file_manager_file_list_root_title");
            tagStack.add(initialPath);
            pathStack.add(name);
            arguments.putStringArrayList("bundle_key_file_manager_file_list_path_datas", pathStack);
            arguments.putString("target_path", targetPath);
            udiskFragment.setArguments(arguments);

            // The root page is tagged with its directory and added without a back-stack entry, so
            // it is the page left when the back stack is empty.
            beginTransaction.add(R.id.fragment_container, udiskFragment, initialPath);
            beginTransaction.commitAllowingStateLoss();
        }
    }

    public void pushFragment(Fragment fragment, Bundle args, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        tagStack.add(tag);
        // The title is read from the caller's args before the list is written back into them, so
        // callers must put the title under the root-title key.
        pathStack.add(args.getString("bundle_key_file_manager_file_list_root_title"));
        args.putStringArrayList("bundle_key_file_manager_file_list_path_datas", pathStack);
        args.putString("target_path", targetPath);
        fragment.setArguments(args);
        ft.replace(R.id.fragment_container, fragment, tag);
        // The entry is named with the same tag, and onBackPressed removes one tag and one title
        // per press to match.
        ft.addToBackStack(tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Each action takes the last tag, finds that fragment and casts it, so every page pushed
        // here must be a UdiskFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagStack.get(tagStack.size() - 1));
        ((UdiskFragment) fragment).deleteSelected();
    }

    @Override
    protected void initActionButtons(TextView... views) {
        Drawable drawableDelete = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_white_80, null);
        Drawable drawableDownload = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_white_80, null);
        Drawable drawableRename = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_white_80, null);
        Drawable drawableCopy = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_copy_white_80, null);
        Drawable drawableMove = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_move_white_80, null);

        views[0].setCompoundDrawablesWithIntrinsicBounds(null, drawableDelete, null, null);
        views[1].setCompoundDrawablesWithIntrinsicBounds(null, drawableDownload, null, null);
        views[2].setCompoundDrawablesWithIntrinsicBounds(null, drawableRename, null, null);
        // Here the fourth button is move and the fifth is copy, matching onFourthActionClick and
        // onFifthActionClick below.
        views[3].setCompoundDrawablesWithIntrinsicBounds(null, drawableMove, null, null);
        views[4].setCompoundDrawablesWithIntrinsicBounds(null, drawableCopy, null, null);

        views[0].setText(R.string.delete);
        views[1].setText(R.string.download);
        views[2].setText(R.string.rename);
        views[3].setText(R.string.move);
        views[4].setText(R.string.copy);

        renameButton = views[2];
    }

    @Override
    protected void onSecondActionClick(View view) {
        // The second button, labelled download, calls shareSelected on the top page.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagStack.get(tagStack.size() - 1));
        ((UdiskFragment) fragment).shareSelected();
    }

    public View getSortFrame() {
        return sortFrame;
    }

    @Override
    protected void onThirdActionClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagStack.get(tagStack.size() - 1));
        ((UdiskFragment) fragment).renameSelected();
    }

    @Override
    protected void onFourthActionClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagStack.get(tagStack.size() - 1));
        ((UdiskFragment) fragment).moveSelected();
    }

    @Override
    protected void onFifthActionClick(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tagStack.get(tagStack.size() - 1));
        ((UdiskFragment) fragment).copySelected();
    }

    @Override
    public void onBackPressed() {
        // An open sort panel is closed first
        if (sortFrame.isShown()) {
            sortFrame.setVisibility(View.GONE);
            return;
        }
        // Both lists shrink by one entry per press, even on the root page, so a press at the root
        // empties them before the superclass handles it.
        if (!tagStack.isEmpty()) {
            tagStack.remove(tagStack.size() - 1);
        }
        if (pathStack.size() > 0) {
            pathStack.remove(pathStack.size() - 1);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_udisk);
        // Subscribed before the stacks are set up; observeOn hands events to the main thread,
        // where popBackStacks touches views and fragments.
        addDisposables(RxBus.getInstance().observe(Progress.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Progress>() {
                    @Override
                    public void accept(Progress progress) throws Exception {
                        popBackStacks(progress);
                    }
                }));
        // On recreation the fragment manager restores the pages itself, so only the lists and
        // targetPath are reloaded and showRootFragment is not called again.
        if (savedInstanceState != null) {
            tagStack = savedInstanceState.getStringArrayList("mTagStack");
            Logger2.log("savedInstanceState != null" + tagStack);
            pathStack = savedInstanceState.getStringArrayList("mPathStack");
            targetPath = savedInstanceState.getString("mTargetPath");
        } else {
            tagStack = new ArrayList<String>();
            pathStack = new ArrayList<String>();
            targetPath = getIntent().getStringExtra("target_path");
            showRootFragment();
        }
        sortFrame = findView(R.id.sort_frame);
        View.OnTouchListener disableTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortFrame.setVisibility(View.GONE);
                return true;
            }
        };
        // The listener returns true, so a touch on the panel hides it and is consumed rather than
        // handled further.
        sortFrame.setOnTouchListener(disableTouchListener);
    }

    @Override
    protected void onDestroy() {
        // Disposes the RxBus subscription so Progress events no longer reach this activity once it
        // is destroyed.
        clearDisposables();
        super.onDestroy();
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read back in onCreate.
        outState.putStringArrayList("mPathStack", pathStack);
        outState.putString("mTargetPath", targetPath);
        outState.putStringArrayList("mTagStack", tagStack);
    }

    public class UdiskSelectionListener extends AbstractFileListActivity.FileListActionModeCallback {

        private UdiskActivity activity;

        public UdiskSelectionListener(UdiskActivity activity, MultiChoiceRecyclerView recyclerView) {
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
