/*
 * Lists the device's documents in groups by file extension, lets the user tick files to upload,
 * and shows keyword matches in a second list. The loader hands MediaModel rows to onLoadFinished.
 * That method sorts them into six groups under lock and posts message 1, and DocListHandler then
 * binds the category list on the main thread. A NamedItem event from RxBus sets keyword and starts
 * DocSearchTask on a new thread, which scans docGroups under the same lock and posts each matching
 * group as message 2, then one empty message 2. Both click listeners toggle paths in
 * selectedPaths, the list that the adapters and getSelectedPaths share.
 */
package com.wellelia.cloud.fragment.netdisk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.FileListAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.callback.PcsActions;
import com.wellelia.cloud.event.MediaRefreshEvent;
import com.wellelia.cloud.event.NamedItem;
import com.wellelia.cloud.loader.MediaModelLoader;
import com.wellelia.cloud.media.MediaGroup;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.expandable.ExpandableListAdapterWrapper;
import com.wellelia.cloud.widget.expandable.FloatingGroupExpandableListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UploadChooserDocListFragment extends UploadChooserBaseFragment
		implements LoaderManager.LoaderCallbacks<List<MediaModel>> {
	/**
	 * Holds six groups in fixed order after each load: Word, Excel, PPT, PDF, TXT, then other. It
	 * is refilled in place rather than reassigned, because the category adapter keeps this same
	 * list object.
	 */
	private List<MediaGroup> docGroups = new ArrayList<MediaGroup>();
	private MediaModelLoader loader;
	/**
	 * 文档列表
	 */
	private FloatingGroupExpandableListView listView;

	/**
	 * 搜索结果列表
	 */
	private FloatingGroupExpandableListView resultListView;

	private FileListAdapter adapter, searchAdapter;
	private List<String> selectedPaths;
	private DocListHandler handler;
	private List<MediaModel> mediaModels;

	private View loadingLayout;

	/**
	 * The empty string means no search is active; the search thread compares its own query against
	 * this field to notice that a newer keyword has arrived.
	 */
	private String keyword = "";

	/**
	 * Guards docGroups between onLoadFinished on the main thread and DocSearchTask on its worker
	 * thread, so a scan never sees a half-rebuilt group list.
	 */
	private final Object lock = new Object();
	/**
	 * Created on the first search and cleared on later ones, never replaced, because searchAdapter
	 * is built once over this exact list instance.
	 */
	private List<MediaGroup> searchResults;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_upload_chooser_doc, container, false);
	}

	@Override
	public Loader<List<MediaModel>> onCreateLoader(int id, Bundle args) {
		// Returns the loader built in onViewReady, which assigns it before calling initLoader.
		return loader;
	}

	@Override
	public void onLoaderReset(Loader<List<MediaModel>> loader) {

	}
	
	/**
	 * 获得所有选中的媒体文件的路径
	 */
	@Override
	public List<String> getSelectedPaths() {
		return selectedPaths;
	}

	@Override
	public void onViewReady() {
		// Must be assigned before initLoader below, since onCreateLoader just returns this field.
		loader = new MediaModelLoader(getHostActivity(), null, 7);
		listView = (FloatingGroupExpandableListView) findView(R.id.list);
		resultListView = (FloatingGroupExpandableListView) findView(R.id.result_list);
		loadingLayout = findView(R.id.loading_layout);

		selectedPaths = new ArrayList<String>();
		handler = new DocListHandler(this);
		// 加载器
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Subscribes before super.onCreate and is disposed in onDestroy; observeOn moves both
		// events to the main thread, where they touch views and keyword.
		addDisposables(RxBus.getInstance().observe(MediaRefreshEvent.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<MediaRefreshEvent>() {
					@Override
					public void accept(MediaRefreshEvent refreshEvent) throws Exception {
						onMediaRefresh(refreshEvent);
					}
				}),RxBus.getInstance().observe(NamedItem.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<NamedItem>() {
					@Override
					public void accept(NamedItem namedItem) throws Exception {
						onNamedItem(namedItem);
					}
				}));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		disposeAll();
		super.onDestroy();
	}

	private void onMediaRefresh(MediaRefreshEvent event) {
		// Asks the loader to reload, which ends in a fresh onLoadFinished and a rebuilt docGroups.
		loader.onContentChanged();
	}

	private void onNamedItem(NamedItem item) {
		keyword = item.getName();
		if (docGroups != null) {
			startSearch();
		}
	}

	@Override
	public void onLoadFinished(Loader<List<MediaModel>> loader,
			List<MediaModel> result) {
		mediaModels = result;

		List<MediaModel> wordModels = new ArrayList<MediaModel>();
		List<MediaModel> excelModels = new ArrayList<MediaModel>();
		List<MediaModel> pptModels = new ArrayList<MediaModel>();
		List<MediaModel> pdfModels = new ArrayList<MediaModel>();
		List<MediaModel> txtModels = new ArrayList<MediaModel>();
		List<MediaModel> otherModels = new ArrayList<MediaModel>();
		for (MediaModel mediaModel : mediaModels) {
			String path = mediaModel.path;
			// Takes the text after the last dot, so "/sdcard/Report.DOCX" gives "DOCX" and lands
			// in Word. With no dot, lastIndexOf gives -1 and the whole path becomes the suffix,
			// which falls into other.
			String suffix = path.substring(path.lastIndexOf(".") + 1,
					path.length());
			if (suffix.equalsIgnoreCase("doc") || suffix.equalsIgnoreCase("docx")) {
				wordModels.add(mediaModel);
			} else if (suffix.equalsIgnoreCase("xls") || suffix.equalsIgnoreCase("xlsx")) {
				excelModels.add(mediaModel);
			} else if (suffix.equalsIgnoreCase("ppt") || suffix.equalsIgnoreCase("pptx")) {
				pptModels.add(mediaModel);
			} else if (suffix.equalsIgnoreCase("pdf")) {
				pdfModels.add(mediaModel);
			} else if (suffix.equalsIgnoreCase("txt")) {
				txtModels.add(mediaModel);
			} else {
				otherModels.add(mediaModel);
			}
		}

		// The per-type lists are built outside the lock, so it is held only for the swap. Empty
		// groups are still added, so every load leaves exactly six groups.
		synchronized (lock) {
			// 重新加载时先清空旧的分组
			docGroups.clear();
			docGroups.add(new MediaGroup("Word", wordModels));
			docGroups.add(new MediaGroup("Excel", excelModels));
			docGroups.add(new MediaGroup("PPT", pptModels));
			docGroups.add(new MediaGroup("PDF", pdfModels));
			docGroups.add(new MediaGroup("TXT", txtModels));
			docGroups.add(new MediaGroup(getString(R.string.ars_other), otherModels));
		}

		// Binding goes through the handler rather than a direct call, so it runs on the handler's
		// looper after this callback returns.
		handler.sendEmptyMessage(1);
	}

	/**
	 * Keeps only a weak reference so queued messages do not hold the fragment alive. Message 1
	 * means a load finished; message 2 carries one search result group, or null as the end marker
	 * of a search.
	 */
	private static class DocListHandler extends Handler {
		private WeakReference<UploadChooserDocListFragment> fragmentRef;

		public DocListHandler(UploadChooserDocListFragment fragment) {
			fragmentRef = new WeakReference<UploadChooserDocListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragmentRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				if (fragmentRef.get().docGroups.isEmpty()) {
					return;
				}

				fragmentRef.get().showCategoryList();
				break;
			case 2:
				// With no keyword the category list stays shown.
				if ("".equals(fragmentRef.get().keyword)) {
					break;
				}
				// 显示搜索结果
				if (msg.obj != null) {
					// The null end marker still falls through to bind and show the result list, so
					// a search with no matches shows an empty result list instead of the category
					// list.
					fragmentRef.get().searchResults.add((MediaGroup) msg.obj);
				}
				if (fragmentRef.get().searchAdapter == null) {
					fragmentRef.get().searchAdapter = new FileListAdapter(fragmentRef.get(),
							fragmentRef.get().searchResults, fragmentRef.get().selectedPaths);
					fragmentRef.get().resultListView.setAdapter(new ExpandableListAdapterWrapper(
							fragmentRef.get().searchAdapter));
				} else {
					fragmentRef.get().searchAdapter.notifyDataSetChanged();
				}
				fragmentRef.get().loadingLayout.setVisibility(View.GONE);
				fragmentRef.get().listView.setVisibility(View.GONE);
				fragmentRef.get().resultListView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The first call creates the adapter over docGroups, and later reloads only notify it, since
	 * it already holds that list. If a keyword was set before the load finished, the search is
	 * rerun over the new groups.
	 */
	private void showCategoryList() {
		if (adapter == null) {
			adapter = new FileListAdapter(this, docGroups, selectedPaths);
			listView.setAdapter(new ExpandableListAdapterWrapper(adapter));
		} else {
			adapter.notifyDataSetChanged();
		}
		listView.setOnChildClickListener(new CategoryChildClickListener());
		resultListView.setOnChildClickListener(new SelectedChildClickListener());
		if ("".equals(keyword)) {
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			startSearch();
		}
	}

	private void startSearch() {
		if (docGroups == null) {
			return;
		}
		// Drops result messages still queued from an earlier search so they are not added to the
		// list cleared below.
		handler.removeMessages(2);
		if ("".equals(keyword)) {
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			return;
		}
		if (searchResults == null) {
			searchResults = new ArrayList<MediaGroup>();
		} else {
			searchResults.clear();
		}
		// 启动文档搜索线程，一旦有搜索结果，就立即显示出来
		Thread task = new Thread(new DocSearchTask(keyword));
		task.start();
	}

	/**
	 * 搜索结果列表的点击事件
	 *
	 */
	private class SelectedChildClickListener implements ExpandableListView.OnChildClickListener {
		/**
		 * Toggles the tapped search result in selectedPaths; returning true marks the click
		 * handled in every path.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			if (searchResults.get(groupPosition).getMediaList() != null) {
				if (searchResults.get(groupPosition).getMediaList().isEmpty()) {
					return true;
				}
				PcsActions uploadActivity = (PcsActions) getHostActivity();
				// The size and count limits apply only when the host's getCount() is 1;
				// deselecting is never limited.
				boolean isSingle = uploadActivity.getCount() == 1;
				MediaModel mediaModel = searchResults.get(groupPosition).getMediaList()
						.get(childPosition);
				if (selectedPaths.contains(mediaModel.path)) {
					uploadActivity.setPcsId(mediaModel.path);
					selectedPaths.remove(mediaModel.path);
				} else {
					// 10485760 is 10 × 1024 × 1024 bytes, so a file of exactly that size is
					// accepted and one byte more is refused. File.length() gives 0 for a missing
					// file, which passes.
					if (isSingle && 10485760L < new File(mediaModel.path).length()) {
						UiUtil.showShortToastRes(R.string.file_size_exceeds);
						return true;
					}
					if (isSingle && 10 <= uploadActivity.getPosition()) {
						UiUtil.showShortToastRes(R.string.file_count_exceeds);
						return true;
					}
					uploadActivity.setHardwareId(mediaModel.path);
					selectedPaths.add(mediaModel.path);
				}
				// reset() on the host runs after both adding and removing a path, and only then is
				// the list redrawn.
				uploadActivity.reset();
				searchAdapter.notifyDataSetChanged();
			}
			return true;
		}
	}

	/**
	 * 分类列表的点击事件
	 *
	 */
	private class CategoryChildClickListener implements ExpandableListView.OnChildClickListener {
		/**
		 * Does the same toggle as the result-list listener, but indexes docGroups and redraws the
		 * category adapter.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			if (docGroups.get(groupPosition).getMediaList() != null) {
				if (docGroups.get(groupPosition).getMediaList().isEmpty()) {
					return true;
				}
				PcsActions uploadActivity = (PcsActions) getHostActivity();
				boolean isSingle = uploadActivity.getCount() == 1;
				MediaModel mediaModel = docGroups.get(groupPosition).getMediaList()
						.get(childPosition);
				if (selectedPaths.contains(mediaModel.path)) {
					uploadActivity.setPcsId(mediaModel.path);
					selectedPaths.remove(mediaModel.path);
				} else {
					if (isSingle && 10485760L < new File(mediaModel.path).length()) {
						UiUtil.showShortToastRes(R.string.file_size_exceeds);
						return true;
					}
					if (isSingle && 10 <= uploadActivity.getPosition()) {
						UiUtil.showShortToastRes(R.string.file_count_exceeds);
						return true;
					}
					uploadActivity.setHardwareId(mediaModel.path);
					selectedPaths.add(mediaModel.path);
				}
				uploadActivity.reset();
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	}

	/**
	 * 搜索线程
	 *
	 */
	private class DocSearchTask implements Runnable {
		private String query;

		public DocSearchTask(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			// Holds lock for the whole scan, so a reload cannot change docGroups midway. Each
			// match goes into a new MediaGroup, leaving docGroups untouched. For example, query
			// "plan" against an Excel group holding "Q3 Plan.xlsx" posts one Excel group holding
			// that file.
			synchronized (lock) {
				for (MediaGroup group : docGroups) {
					List<MediaModel> srcModels = group.getMediaList();
					if (srcModels == null || srcModels.isEmpty()) {
						continue;
					}
					MediaGroup resultGroup = new MediaGroup(group.getName());
					List<MediaModel> resultModels = new ArrayList<MediaModel>();
					for (MediaModel model : srcModels) {
						if (TextUtil.containsIgnoreCase(model.displayName, query)) {
							resultModels.add(model);
						}
					}
					if (resultModels.isEmpty()) {
						continue;
					}
					resultGroup.setMediaList(resultModels);
					// 如果用户在此期间修改了搜索，就放弃搜索
					if (!query.equals(keyword)) {
						break;
					}
					// 把搜索结果返回给主线程
					Message msg = handler.obtainMessage();
					msg.what = 2;
					msg.obj = resultGroup;
					msg.sendToTarget();
				}
				// Sent whether the loop ended normally, broke early or found nothing; the handler
				// uses it to show the result list.
				handler.sendEmptyMessage(2);
			}
		}
	}
}
