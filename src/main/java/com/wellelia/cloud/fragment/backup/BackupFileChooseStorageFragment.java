/*
 * Entry screen of the backup folder chooser: it shows the internal volume and, when one is
 * mounted, a removable one. Each entry shows free and total space and a bar. onCreate picks the
 * volumes before any view exists, onViewReady fills the two entries from them, and a tap opens
 * BackupFileChooseFolderFragment rooted at that volume in backup mode.
 */
package com.wellelia.cloud.fragment.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.FolderChooseActivity;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.ViewUtil;

public class BackupFileChooseStorageFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout internalContainer;
    private RelativeLayout externalContainer;

    private TextView internalSizeView;
    private TextView externalSizeView;

    private ProgressBar internalProgress;
    private ProgressBar externalProgress;

    /**
     * Both are set only in onCreate. externalStorage stays null when no removable volume is
     * mounted.
     */
    private StorageInfo internalStorage;
    private StorageInfo externalStorage;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_backup_file_choose_storage, container, false);
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle(R.string.backup_file_choose);

        internalContainer = (RelativeLayout) findView(R.id.rl_internal_storage);
        externalContainer = (RelativeLayout) findView(R.id.rl_external_storage);

        internalSizeView = (TextView) findView(R.id.tv_internal_storage_size);
        externalSizeView = (TextView) findView(R.id.tv_external_storage_size);

        internalProgress = (ProgressBar) findView(R.id.pb_internal_storage);
        externalProgress = (ProgressBar) findView(R.id.pb_external_storage);

        internalContainer.setOnClickListener(this);
        externalContainer.setOnClickListener(this);

        ViewUtil.setSelectableBackground(findView(R.id.rl_internal_storage_content),
                findView(R.id.rl_external_storage_content));

        // The text reads as available size, then total size.
        internalSizeView.setText(String.format("%s/%s", FileSizeFormatter.formatBytes(internalStorage.getAvailableSize()),
                FileSizeFormatter.formatBytes(internalStorage.getTotalSize())));
        double ratio = (double) internalStorage.getAvailableSize() / internalStorage.getTotalSize();
        // The bar shows the used share: 16 of 64 free gives ratio 0.25, so the progress is 100 -
        // 25 = 75. The int cast truncates, so 1 of 3 free gives 33 and a progress of 67.
        internalProgress.setProgress(100 - (int) (ratio * 100));

        if (externalStorage == null) {
            externalContainer.setVisibility(View.GONE);
            // The early return comes after the internal entry is filled in, so only the external
            // part is skipped.
            return;
        }
        externalSizeView.setText(String.format("%s/%s", FileSizeFormatter.formatBytes(externalStorage.getAvailableSize()),
                FileSizeFormatter.formatBytes(externalStorage.getTotalSize())));
        ratio = (double) externalStorage.getAvailableSize() / externalStorage.getTotalSize();
        externalProgress.setProgress(100 - (int) (ratio * 100));
    }

    @Override
    public void onClick(View v) {
        String title;
        StorageInfo manager;
        int id = v.getId();
        if (id == R.id.rl_external_storage) {
            title = getString(R.string.external_storage);
            manager = externalStorage;
        } else if (id == R.id.rl_internal_storage) {
            title = getString(R.string.internal_storage);
            manager = internalStorage;
        } else {
            // Only the two storage containers have this listener, so other ids are ignored as a
            // guard.
            return;
        }

        String rootDir = manager.getPath();
        BackupFileChooseFolderFragment fragment = BackupFileChooseFolderFragment
                .newInstance(rootDir, title, false);

        FolderChooseActivity activity = (FolderChooseActivity) getBaseActivity();
        // The volume path is also passed as the third argument, as the folder rows do for their
        // own paths.
        activity.addFragment(fragment, null, rootDir, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getBaseActivity already works here, because onAttach runs before onCreate and sets the
        // host activity.
        super.onCreate(savedInstanceState);
        // Only mounted volumes count. Removable ones become external and the rest internal; with
        // several of one kind, the last one wins. onViewReady hides the external entry when no
        // removable volume is mounted.
        for (StorageInfo manager : FileUtils.getStorageVolumes(getBaseActivity())) {
            if (manager.isMounted()) {
                if (manager.isRemoveable()) {
                    externalStorage = manager;
                } else {
                    internalStorage = manager;
                }
            }
        }
    }
}
