/*
 * Shows the mounted internal and external storage volumes, each with free and total size and a
 * used-space bar, and opens LocalFileListActivity rooted at the tapped volume. refreshStorages
 * runs when the view is ready and stores the matching StorageInfo in internalStorage or
 * externalStorage, making that volume's layout visible. onClick reads those stored fields and
 * passes the "path" argument on as target_path.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.LocalFileListActivity;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.ViewUtil;

public class UploadChooserOtherListFragment extends BaseFragment
		implements View.OnClickListener {
	// 内置sd卡存储
	private RelativeLayout internalStorageLayout;
	// 外置sd卡存储
	private RelativeLayout externalStorageLayout;
	// 内置tf卡显示大小
	private TextView internalSizeText;
	// 外置tf卡显示大小
	private TextView externalSizeText;
	// 内部存储容量比例显示
	private ProgressBar internalProgress;
	// 外置存储容量比例显示
	private ProgressBar externalProgress;

	private StorageInfo internalStorage;
	private StorageInfo externalStorage;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_upload_chooser_other, container, false);
	}

	@Override
	public void onViewReady() {
		internalStorageLayout = (RelativeLayout) findView(R.id.rl_internal_storage);
		externalStorageLayout = (RelativeLayout) findView(R.id.rl_external_storage);
		internalSizeText = (TextView) findView(R.id.tv_internal_storage_size);
		externalSizeText = (TextView) findView(R.id.tv_external_storage_size);
		internalProgress = (ProgressBar) findView(R.id.pb_internal_storage);
		externalProgress = (ProgressBar) findView(R.id.pb_external_storage);

		internalStorageLayout.setOnClickListener(this);
		externalStorageLayout.setOnClickListener(this);
		ViewUtil.setSelectableBackground(findView(R.id.rl_internal_storage_content),
				findView(R.id.rl_external_storage_content));

		refreshStorages();
	}

	/**
	 * 刷新存储信息
	 */
	private void refreshStorages() {
		Logger2.d("checkStorage------");
		int percent;
		// Unmounted volumes are skipped. A removable volume counts as external and any other as
		// internal, and if several volumes share a kind, the last one seen wins.
		for (StorageInfo storage : FileUtils.getStorageVolumes(getBaseActivity())) {
			if (storage.isMounted()) {
				if (storage.isRemoveable()) { // 外置SD卡
					externalStorage = storage;
					externalStorageLayout.setVisibility(View.VISIBLE);
					externalSizeText.setText(String.format("%s/%s",
							FileSizeFormatter.formatBytes(storage.getAvailableSize()),
							FileSizeFormatter.formatBytes(storage.getTotalSize())));
					// Free share as a whole percent, truncated; the bar shows used space. For
					// example, 16 GB free of 64 GB gives 25, so progress is set to 75.
					percent = (int) (((double) storage.getAvailableSize()) / storage.getTotalSize() * 100);
					externalProgress.setProgress(100 - percent);
				} else { // 内置SD卡
					internalStorage = storage;
					internalStorageLayout.setVisibility(View.VISIBLE);
					internalSizeText.setText(String.format("%s/%s",
							FileSizeFormatter.formatBytes(storage.getAvailableSize()),
							FileSizeFormatter.formatBytes(storage.getTotalSize())));
					percent = (int) (((double) storage.getAvailableSize()) / storage.getTotalSize() * 100);
					internalProgress.setProgress(100 - percent);
				}
			}

		}
	}

	private String targetPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the fragment to have been created with an arguments Bundle, since
		// getArguments() is dereferenced directly.
		targetPath = getArguments().getString("path");
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		switch (id) {
		case R.id.rl_internal_storage:
			Logger2.log("ll_internal_storage click");
			intent = new Intent(getBaseActivity(),
					LocalFileListActivity.class);
			intent.putExtra("bundle_key_root_dir",
					internalStorage.getPath());
			intent.putExtra("bundle_key_file_manager_file_list_root_title",
					getString(R.string.internal_storage));
			intent.putExtra("target_path", targetPath);
			intent.putExtra("bundle_key_file_manager_storage_type", "internal_storage");
			startActivity(intent);
			break;
		case R.id.rl_external_storage:
			Logger2.log("ll_external_storage click");
			intent = new Intent(getBaseActivity(),
					LocalFileListActivity.class);
			intent.putExtra("bundle_key_root_dir",
					externalStorage.getPath());
			intent.putExtra("bundle_key_file_manager_file_list_root_title",
					getString(R.string.external_storage));
			intent.putExtra("target_path", targetPath);
			intent.putExtra("bundle_key_file_manager_storage_type", "external_storage");
			startActivity(intent);
			break;
		}
	}
}
