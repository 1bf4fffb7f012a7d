/*
 * Hosts a stack of fragments in one container for moving files and keeps a list of path strings
 * alongside it. The root MoveFileFragment is added with the launching intent's extras, and deeper
 * screens arrive through replaceFragment, each on the back stack. A back press pops one level and
 * drops the last path. A Counter posted on RxBus pops that many levels at once, on the main
 * thread. The bus subscription is registered in onCreate and released in onDestroy.
 */
package com.wellelia.cloud.activity.netdisk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.Counter;
import com.wellelia.cloud.fragment.netdisk.MoveFileFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动文件Activity
 *
 */
public class MoveFileActivity extends BaseActivity {

    /**
     * The intent extras, handed to the root fragment as its arguments.
     */
    private Bundle extras;
    /**
     * getPaths gives callers this same list, not a copy. onBackPressed removes one entry per
     * pop, so each pushed fragment must have added one entry.
     */
    private List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_file);

        // Receive & response event asynchronously
        addDisposables(RxBus.getInstance().observe(Counter.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Counter>() {
                    @Override
                    public void accept(Counter counter) throws Exception {
                        popFragments(counter);
                    }
                }));

        // Read on every create, but only used when a fresh root fragment is added below.
        extras = getIntent().getExtras();
        // After recreation the fragment manager restores its fragments itself, so adding the root
        // again would stack a second copy.
        if (savedInstanceState == null) {
            showMoveFragment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearDisposables();
    }

    /**
     * Pop as many fragments as the counter holds
     *
     * @param counter The specified Counter instance
     */
    private void popFragments(Counter counter) {
        // Each pass is a full back press, so a count above the back-stack size falls through to
        // the superclass handler. For example, a count of 3 with two entries pops both, then calls
        // super once. A count of zero does nothing.
        for (int i = 0; i < counter.count; i++) {
            onBackPressed();
        }
    }

    private void showMoveFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new MoveFileFragment();
        fragment.setArguments(extras);
        // Added without a back-stack entry, so the root stays in place once the back stack is
        // empty.
        transaction.add(R.id.fl_frament_move_file, fragment, null);
        transaction.commitAllowingStateLoss();
    }

    public List<String> getPaths() {
        return paths;
    }

    public void replaceFragment(Fragment fragment, Bundle arguments) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        fragment.setArguments(arguments);
        transaction.replace(R.id.fl_frament_move_file, fragment);
        // One entry per replace: this is what onBackPressed pops and what the paths list is kept
        // in step with.
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Pop the back stack first, if there is anything on it
        boolean hasPopped = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            hasPopped = getSupportFragmentManager().popBackStackImmediate();
            // Removal is by index and runs whenever the stack was non-empty, so paths needs at
            // least one entry at this point.
            paths.remove(paths.size() - 1);
        }
        if (!hasPopped) super.onBackPressed();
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

}
