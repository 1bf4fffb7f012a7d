/*
 * Hosts a stack of file-list fragments for picking files or folders, starting at the root
 * directory given in the intent extras. Each deeper directory is a fragment added by pushFragment,
 * tagged with its path and placed on the back stack. dirStack mirrors those tags, so its top
 * always names the visible fragment. The OK button returns that fragment's selection as the
 * "selected" result.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.fragment.chat.LocalFileListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LocalFileListActivity extends BaseActivity implements View.OnClickListener {

    private FloatingActionButton okFab;
    /**
     * Tags of the shown fragments from the root upward. It must be pushed and popped together with
     * the fragment back stack, or peek() in onClick would look up the wrong fragment.
     */
    private Stack<String> dirStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_local_file);

        dirStack = new Stack<>();

        showBackButton();

        initViews();
    }

    private void initViews() {
        okFab = (FloatingActionButton) findView(R.id.ok_fab);
        okFab.setOnClickListener(this);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        LocalFileListFragment fragment = new LocalFileListFragment();
        Bundle bundle = getIntent().getExtras();
        String rootDir = bundle.getString("bundle_key_root_dir");
        // The root tag sits at the bottom, whether the activity is new or recreated.
        dirStack.push(rootDir);
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            // Recreated: the fragments and back stack were restored, so rebuild dirStack from them.
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
                dirStack.push(getSupportFragmentManager().getBackStackEntryAt(i).getName());
            }
            return;
        }
        fragment.setArguments(bundle);

        // The root fragment is added without addToBackStack, so back from the root leaves the
        // activity.
        transaction.add(R.id.fragment_container, fragment, rootDir);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void pushFragment(Fragment fragment, String tag) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Callers must pass a tag that is unique among the shown fragments, since onClick finds
        // the visible fragment by this tag.
        dirStack.push(tag);

        tx.replace(R.id.fragment_container, fragment, tag);

        tx.addToBackStack(tag);
        tx.commit();
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Popped before the back stack so both stay the same depth. At the root the count is
            // 0, so nothing is popped and the activity closes.
            dirStack.pop();
            handled = getSupportFragmentManager().popBackStackImmediate();
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_fab:
                // The tag on top of dirStack finds the fragment now on screen.
                List<String> selectedPaths = ((LocalFileListFragment)getSupportFragmentManager().findFragmentByTag(dirStack.peek())).getSelectedPaths();
                if (selectedPaths == null || selectedPaths.isEmpty()) {
                    showToastResource(R.string.choose_folder);
                    return;
                }

                Intent intent = new Intent();
                // This cast requires getSelectedPaths to return an ArrayList.
                intent.putStringArrayListExtra("selected", (ArrayList<String>) selectedPaths);
                setResult(RESULT_OK, intent);

                finish();
                break;
        }
    }
}
