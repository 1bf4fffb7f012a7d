/*
 * Shows a row for internal storage and a row for removable storage, each with free and total size
 * and a used-space bar. Tapping a row opens LocalFileListActivity rooted at that volume.
 * onViewReady binds the views, makes this fragment the click listener for both rows, and calls
 * refreshStorageInfo. refreshStorageInfo goes through FileUtils.getStorageVolumes, fills the
 * matching row for each mounted volume, and keeps its StorageInfo for onClick. A file picked in
 * the list comes back under request code 4114, and with RESULT_OK it is passed to the host
 * activity, which then finishes.
 */
package com.wellelia.cloud.fragment.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.LocalFileListActivity;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;

import java.util.List;

public class FileChooserOtherListFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout internalStorageLayout;
    private RelativeLayout externalStorageLayout;

    private TextView internalSizeText;
    private TextView externalSizeText;
    private ProgressBar internalProgressBar;
    private ProgressBar externalProgressBar;

    /**
     * Set only by refreshStorageInfo, for mounted volumes. If several mounted volumes share a
     * kind, the last one in the list is kept.
     */
    private StorageInfo internalStorage;
    private StorageInfo externalStorage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void refreshStorageInfo(){

        Logger2.debug("checkStorage------");
        List<StorageInfo> storages = FileUtils.getStorageVolumes(getBaseActivity());
        for (StorageInfo temp : storages) {
            // Unmounted volumes are skipped and leave their row unchanged.
            if(temp.isMounted()){
                if(temp.isRemoveable()){
                    externalStorage = temp;
                    externalStorageLayout.setVisibility(View.VISIBLE);
                    // The text reads available/total, each value formatted by FileSizeFormatter.
                    externalSizeText.setText(String.format("%s/%s",FileSizeFormatter.formatBytes(temp.getAvailableSize()),FileSizeFormatter.formatBytes(temp.getTotalSize())));
                    // The fraction is the free share, and the bar shows the used share. For
                    // example, 8 GB free of 32 GB gives 0.25, so the progress is 100 - 25 = 75.
                    // The int cast truncates, so 0.333 free gives 33 and a progress of 67.
                    double percentage = (double)temp.getAvailableSize() /(double) temp.getTotalSize();
                    externalProgressBar.setProgress(100-(int)(percentage*100));
                }else{
                    // The non-removable volume is treated as internal storage, with the same size
                    // text and bar as above.
                    internalStorage = temp;
                    internalStorageLayout.setVisibility(View.VISIBLE);
                    internalSizeText.setText(String.format("%s/%s",FileSizeFormatter.formatBytes(temp.getAvailableSize()),FileSizeFormatter.formatBytes(temp.getTotalSize())));
                    double percentage = (double)temp.getAvailableSize() /(double) temp.getTotalSize();
                    internalProgressBar.setProgress(100-(int)(percentage*100));
                }

                           }
        }

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_upload_chooser_other,parent,false);
    }

    @Override
    public void onViewReady() {

        internalStorageLayout = findView(R.id.rl_internal_storage);
        externalStorageLayout = findView(R.id.rl_external_storage);
        internalSizeText = findView(R.id.tv_internal_storage_size);
        externalSizeText = findView(R.id.tv_external_storage_size);
        internalProgressBar = findView(R.id.pb_internal_storage);
        externalProgressBar = findView(R.id.pb_external_storage);

        internalStorageLayout.setOnClickListener(this);
        externalStorageLayout.setOnClickListener(this);

        ViewUtil.setSelectableBackground(findView(R.id.rl_internal_storage_content), findView(R.id.rl_external_storage_content));
        // Runs after all views are bound, because it writes into the rows and progress bars.
        refreshStorageInfo();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Cancelled picks leave this chooser open.
        if( resultCode == -1){
            switch (requestCode){
                // 4114 is the request code used by both rows in onClick. Results under any other
                // code are ignored here.
                case 4114:
                    getBaseActivity().setResult(Activity.RESULT_OK,data);
                    getBaseActivity().finish();
                    return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){

            case R.id.rl_internal_storage:
                Logger2.info("ll_internal_storage click");
                intent = new Intent(getBaseActivity(), LocalFileListActivity.class);
                // Reads internalStorage, which refreshStorageInfo set when it found a mounted
                // internal volume.
                intent.putExtra("bundle_key_root_dir",internalStorage.getPath());
                intent.putExtra("bundle_key_file_manager_file_list_root_title",getString(R.string.internal_storage));
                // The file list gets the root directory, a title for that root, and a storage type
                // string naming the tapped volume.
                intent.putExtra("bundle_key_file_manager_storage_type","internal_storage");
                startActivityForResult(intent, 4114);
                return;

            case R.id.rl_external_storage:
                Logger2.info("ll_external_storage click");
                intent = new Intent(getBaseActivity(), LocalFileListActivity.class);
                // Reads externalStorage, which refreshStorageInfo set when it found a mounted
                // removable volume.
                intent.putExtra("bundle_key_root_dir",externalStorage.getPath());
                intent.putExtra("bundle_key_file_manager_file_list_root_title",getString(R.string.external_storage));
                intent.putExtra("bundle_key_file_manager_storage_type","external_storage");
                startActivityForResult(intent, 4114);
                return;

        }
    }
}
