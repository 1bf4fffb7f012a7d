/*
 * Shows a three-tab pager of file lists whose navigation bar buttons open small overlay menus, and
 * starts ScanFileService when created. On the first tab the more button toggles a storage chooser
 * that opens LocalFileListActivity rooted at the internal or removable volume. On the second tab
 * it toggles a clear menu that leads to a confirmation dialog. Confirming first loads the media
 * files listed by MediaIndex on an io thread, then deletes them on an io thread, drops the deleted
 * ones from the same index and shows a toast on the main thread. Search opens SearchResultActivity
 * with the keyword, and back closes any open overlay before leaving.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractSearchActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.FileManagerPagerAdapter;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.service.ScanFileService;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.LineTabsView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends AbstractSearchActivity implements View.OnClickListener,BaseAlarmDialog.OnBindListener {
	
	private LineTabsView tabsView;
	private ViewPager viewPager;
	private FileManagerPagerAdapter pagerAdapter;
	/**
	 * Set by updateStorageViews to the last mounted non-removable and removable volume found, and
	 * left null until a matching volume is seen.
	 */
	private StorageInfo internalStorage, externalStorage;
	
	private View storageFrame, clearFileFrame;
	private TextView internalText, externalText, clearFileText;
	private View storageDivider;
	/**
	 * One instance serves both steps of clearing: startClearBackup reads the file list from it and
	 * deleteFiles removes the deleted entries from it.
	 */
	private MediaIndex backupFileManager = new MediaIndex();
	/**
	 * Holds only the subscription from startClearBackup so onDestroy can cancel a pending load.
	 */
	private Disposable loadDisposable;

	
	private void initViews() {
		getNavigationBar().setRightButton1(R.drawable.ic_action_more_blue_80, this);
        getNavigationBar().setRightButton2(R.drawable.ic_search_blue, this);
        
        storageFrame = findView(R.id.storage_frame);
        internalText = (TextView) storageFrame.findViewById(R.id.show_internal);
        storageDivider = storageFrame.findViewById(R.id.storage_divider);
        externalText = (TextView) storageFrame.findViewById(R.id.show_external);
        
        clearFileFrame = findView(R.id.clear_file_frame);
        clearFileText = (TextView) clearFileFrame.findViewById(R.id.clear_file);
        
		viewPager = (ViewPager) findView(R.id.pager);
		tabsView = (LineTabsView) findView(R.id.tab);
		// Tab order fixes the page indices used elsewhere: 0 is all data, 1 is backup data, 2 is
		// downloaded data, matching the cases in onPageSelected and the rightBtn1 switch.
		tabsView.setTabs(new int[] { R.string.file_manager_all_data, R.string.file_manager_backup_data, R.string.file_manager_downloaded_data });
		tabsView.bindViewPager(viewPager);
		
		pagerAdapter = new FileManagerPagerAdapter(this,getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageSelected(int position) {
				// the search button is only offered on the first page
				if(position==0) {
					getNavigationBar().showRightButton1();
					getNavigationBar().showRightButton2();
				}else
					getNavigationBar().hideRightButton2();
			}
			
		});

		ViewUtil.setSelectableBackground(internalText, externalText);
		// Touches that reach the frame itself, outside its clickable rows, hide the overlay, and
		// returning true consumes them so they do not fall through to the pager.
		storageFrame.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				storageFrame.setVisibility(View.GONE);
				return true;
			}
		});
		internalText.setOnClickListener(this);
		externalText.setOnClickListener(this);
		
		ViewUtil.setSelectableBackground(clearFileText);
		clearFileFrame.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearFileFrame.setVisibility(View.GONE);
				return true;
			}
		});
		clearFileText.setOnClickListener(this);
		
		// Runs on every creation of the activity, before the storage rows are labelled.
		startService(new Intent(asFragmentActivity(), ScanFileService.class));
		// Must run after the text views above are bound, because it changes their visibility and
		// text.
		updateStorageViews();
	}
	/**
	 * Does nothing but toast when the list is null or empty; otherwise deletes on an io thread and
	 * keeps only the files whose delete() returned true. For example, with 3 files where 1 fails,
	 * 2 are removed from the index, the failed one stays indexed, and the success toast is still
	 * shown.
	 */
	private void deleteFiles(List<File> files)
	{
		if(files==null ||files.isEmpty())
		{
			UiUtil.showShortToast("暂无已备份文件");
			return ;
		}
		(Observable.just(files))
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.map(new Function<List<File>, List<File>>() {
					@Override
					public List<File> apply(List<File> files) throws Exception {
						List<File> delfiles=new ArrayList<File>();
						int size=files.size();
						for(int i=0;i<size;i++)
						{
						if(files.get(i).delete())

						{
							Logger2.log("delete======"+files.get(i).getName());
							delfiles.add(files.get(i));
						}
						else
							Logger2.log("delete failed---------"+files.get(i).getName());
						}
						// Empties the list received from startClearBackup; only delfiles is passed
						// to the next step.
						files.clear();

						return delfiles;
					}
				})
				.map(new Function<List<File>, String>() {
					@Override
					public String apply(List<File> files) throws Exception {
						// Only files actually deleted reach this call, so the index keeps entries
						// for files that are still on disk.
						backupFileManager.removeCachedFiles(files);
						return "finish";
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<String>() {
					@Override
					public void accept(String s) throws Exception {
						UiUtil.showShortToast("清除文件成功");
					}
				});

	}

	/**
	 * Scans every volume and marks a removable one as present only if it is mounted. With such a
	 * volume both rows are shown and labelled internal and external; without one, the external row
	 * and divider are hidden and the internal row is relabelled show-by-folder but still opens
	 * internalStorage.
	 */
	private void updateStorageViews(){
		Logger2.d("checkStorage------");
		boolean isMounted = false;
		List<StorageInfo> storageInfos = FileUtils.getStorageVolumes(asFragmentActivity());
		for(StorageInfo info : storageInfos){
			if(info.isMounted()){
				if(info.isRemoveable()){
					isMounted = true;
					externalStorage = info;
				}else{
					internalStorage = info;
				}
			}
			
		}
		if(isMounted){
			externalText.setVisibility(View.VISIBLE);
			storageDivider.setVisibility(View.VISIBLE);
			internalText.setText(R.string.file_manager_internal);
			externalText.setText(R.string.file_manager_external);
		}else{
			externalText.setVisibility(View.GONE);
			storageDivider.setVisibility(View.GONE);
			internalText.setText(R.string.file_manager_show_by_folder);
		}
			
	}
	@Override
	public void onBackPressed() {
		// Back closes the storage chooser first, then the clear menu, and only leaves the activity
		// when neither is visible.
		if(storageFrame.getVisibility()==View.VISIBLE){
			storageFrame.setVisibility(View.GONE);
		}else if(clearFileFrame.getVisibility() == View.VISIBLE){
			clearFileFrame.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.show_internal:
			storageFrame.setVisibility(View.GONE);
			intent = new Intent(asFragmentActivity(), LocalFileListActivity.class);
			// Passes the volume's root path, a title, a storage type tag and file_from_type 8 to
			// LocalFileListActivity; the external case below differs only in volume, title and
			// tag.
			intent.putExtra("bundle_key_root_dir", internalStorage.getPath());
	        intent.putExtra("bundle_key_file_manager_file_list_root_title", getString(R.string.internal_storage));
	        intent.putExtra("bundle_key_file_manager_storage_type", "internal_storage");
	        intent.putExtra("file_from_type", 8);
	        startActivity(intent);
	        
			
			break;
		case R.id.show_external:
			storageFrame.setVisibility(View.GONE);
			intent = new Intent(asFragmentActivity(), LocalFileListActivity.class);
	        intent.putExtra("bundle_key_root_dir", externalStorage.getPath());
	        intent.putExtra("bundle_key_file_manager_file_list_root_title", getString(R.string.external_storage));
	        intent.putExtra("bundle_key_file_manager_storage_type", "external_storage");
	        intent.putExtra("file_from_type", 8);
	        startActivity(intent);
			
			break;
		case R.id.rightBtn1:
			
			// The more button's effect depends on the current page: page 0 toggles the storage
			// chooser, page 1 toggles the clear menu, and page 2 does nothing.
			switch (viewPager.getCurrentItem()) {
			case 0:
				if(storageFrame.getVisibility()==View.GONE)
					storageFrame.setVisibility(View.VISIBLE);
				else
					storageFrame.setVisibility(View.GONE);
				break;

			case 1:
				if(clearFileFrame.getVisibility()==View.GONE){
					clearFileFrame.setVisibility(View.VISIBLE);
				}else{
					clearFileFrame.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			break;
			
		case R.id.rightBtn2:
			// Closes the storage chooser so it is not left open under the search UI.
			storageFrame.setVisibility(View.GONE);
			startSearch();
			
			break;
			
		case R.id.clear_file:
			// Closes the menu and opens a confirmation dialog that cannot be dismissed by back or
			// by tapping outside; its buttons are wired in onBind through type 2003.
			clearFileFrame.setVisibility(View.GONE);
			SimpleAlertDialog.newInstance()
			.setTitle(R.string.tip)
			.setMessage("确定要清空已备份的本地文件吗？", R.color.theme_blue)
			.setConfirmText(R.string.confirm)
			.setCancelText(R.string.cancel)
			.setShowDivider(false)
			.setCancelOutside(false)
			.setDialogCancelable(false)
			.setListener(this, 2003)
			.show(getSupportFragmentManager(), "dialog_clear_local_backup");
			
			break;
			
		default:
			break;
		}
	}
	/**
	 * Reads the file list on an io thread, then calls deleteFiles on the main thread, which moves
	 * the deletion back onto an io thread.
	 */
	private void startClearBackup()
	{
		loadDisposable =	Observable.just(1)
				.subscribeOn(Schedulers.io())
				.map(new Function<Integer, List<File>>() {
					@Override
					public List<File> apply(Integer value) throws Exception {
						return backupFileManager.getAllMediaFiles();
					}
		}).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<File>>() {
					@Override
					public void accept(List<File> s) throws Exception {
						deleteFiles(s);
					}
				});
	}


	@Override
	protected void onSearch(String keyword) {
		Intent intent = new Intent(asFragmentActivity(), SearchResultActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.file_manager_name);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_manager);
		initViews();
	}

    @Override
    protected void onDestroy() {
		// Cancels a load still in flight so deleteFiles is not called after the activity is gone.
		if(loadDisposable!=null && !loadDisposable.isDisposed())
			loadDisposable.dispose();
        super.onDestroy();

    }

    @Override
	public void onBind(AlarmViewHelper viewHelper,final BaseAlarmDialog dialog) {
		// Calls the base binding first; only type 2003 gets extra handlers here.
		super.onBind(viewHelper,dialog);
		switch (dialog.getType()) {
		// confirmation dialog for clearing the backed-up local files
		case 2003:
			viewHelper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismissAllowingStateLoss();
				}
			});
			viewHelper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The clear starts before the dialog is dismissed; dismissAllowingStateLoss
					// avoids failing if state was already saved.
					startClearBackup();
					dialog.dismissAllowingStateLoss();
				}
			});
			
			break;
		
		}
	}
}
