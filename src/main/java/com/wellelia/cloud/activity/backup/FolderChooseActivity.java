/*
 * Hosts a folder picker that swaps fragments in one container. With several storage volumes it
 * opens on a storage list; with one it opens straight on that volume's folders, using the intent's
 * title and isDownload extras. addFragment and onBackPressed keep pathStack in step with the
 * fragment back stack: each shown fragment pushes its path, and back pops a path only when a
 * back-stack entry is popped too.
 */
package com.wellelia.cloud.activity.backup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.fragment.backup.BackupFileChooseFolderFragment;
import com.wellelia.cloud.fragment.backup.BackupFileChooseStorageFragment;
import com.wellelia.cloud.util.FileUtils;

import java.util.List;
import java.util.Stack;

public class FolderChooseActivity extends BaseActivity {
    /**
     * Paths of the fragments shown, oldest at the bottom; each path is also used as the fragment
     * tag and back-stack name.
     */
    private Stack<String> pathStack;

    private void showRootFragment() {
        List<StorageInfo> storageInfos = FileUtils.getStorageVolumes(this);

        if (storageInfos.size() > 1) {
            addFragment(new BackupFileChooseStorageFragment(), new Bundle(), "storage_list", false);
        } else {
            String title = getIntent().getStringExtra("title");
            boolean isDownload = getIntent().getBooleanExtra("isDownload", false);
            String path = storageInfos.get(0).getPath();
            // A null title falls back to the default choose-folder string.
            addFragment(
                    BackupFileChooseFolderFragment.newInstance(
                            path,
                            title == null ? getString(R.string.backup_file_choose) : title, isDownload),
                    null, path, false);
        }
    }

    public void addFragment(Fragment fragment, Bundle args, String path,
                            boolean addToBackStack) {
        pathStack.push(path);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        if (args != null) {
            fragment.setArguments(args);
        }
        trans.replace(R.id.fragment_container, fragment, path);
        if (addToBackStack) {
            trans.addToBackStack(path);
        }
        trans.commitAllowingStateLoss();
        // Running pending transactions at once means the new fragment is attached by the time
        // addFragment returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        boolean backState = false;

        // Root fragments are added without a back-stack entry. With a root and two pushed folders,
        // for example, the stack holds three paths and each press removes one until only the root
        // is left; the next press closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            pathStack.pop();
            backState = getSupportFragmentManager().popBackStackImmediate();
        }

        if (!backState) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_file_choose);
        // Must be created before showRootFragment, which pushes the first path.
        pathStack = new Stack<>();
        showRootFragment();
    }
}
