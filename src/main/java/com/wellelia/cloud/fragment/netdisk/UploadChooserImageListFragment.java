/*
 * Shows image albums from BucketLoader in an expandable list and a per-album keyword search in a
 * second list, both drawn by ImageGridAdapter. onLoadFinished stores albums and calls showAlbums,
 * which binds the album list and reruns any pending search. A NamedItem event sets keyword, and
 * startSearch runs ImageSearchTask on a new thread. That task filters the album media already
 * loaded and posts each matching album as message 1, then one empty message 1, which
 * ImageListHandler appends to searchResults on the main thread. An album's media are fetched from
 * MediaIndex by bucket id the first time its group is expanded.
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
import com.wellelia.cloud.adapter.netdisk.ImageGridAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.event.NamedItem;
import com.wellelia.cloud.loader.BucketLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.widget.expandable.ExpandableListAdapterWrapper;
import com.wellelia.cloud.widget.expandable.FloatingGroupExpandableListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UploadChooserImageListFragment extends UploadChooserBaseFragment
		implements LoaderManager.LoaderCallbacks<List<AlbumModel>> {
	/**
	 * Null until the first load finishes, which is why onNamedItem and startSearch test it; each
	 * load replaces the reference.
	 */
	private List<AlbumModel> albums;

	/**
	 * 图片文件夹列表
	 */
	private FloatingGroupExpandableListView listView;

	/**
	 * 媒体结果列表
	 */
	private FloatingGroupExpandableListView resultListView;

	private ImageGridAdapter adapter, searchAdapter;
	private List<String> selectedPaths;
	private ImageListHandler handler;

	private View loadingLayout;

	private String keyword = "";

	/**
	 * Only ImageSearchTask takes this lock, so two search threads scan one after the other.
	 */
	private final Object lock = new Object();
	private List<AlbumModel> searchResults;

	/**
	 * Created in onCreate and used by BucketExpandListener to fill an album's media on expand.
	 */
	private MediaIndex mediaIndex;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_upload_chooser_image, container, false);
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
		listView = (FloatingGroupExpandableListView) findView(R.id.list);
		resultListView = (FloatingGroupExpandableListView) findView(R.id.result_list);
		loadingLayout = findView(R.id.loading_layout);

		selectedPaths = new ArrayList<String>();
		handler = new ImageListHandler(this);
		// 加载器
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		addDisposables(RxBus.getInstance().observe(NamedItem.class)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<NamedItem>() {
					@Override
					public void accept(NamedItem namedItem) throws Exception {
						onNamedItem(namedItem);
					}
				}));
		mediaIndex = new MediaIndex();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		disposeAll();
		super.onDestroy();
	}

	private void onNamedItem(NamedItem item) {
		keyword = item.getName();
		if (albums != null) {
			startSearch();
		}
	}

	/**
	 * Unlike the document list, builds a new adapter and expand listener on every load, each tied
	 * to the albums list just delivered.
	 */
	private void showAlbums() {
		adapter = new ImageGridAdapter(this, albums, selectedPaths);
		listView.setAdapter(new ExpandableListAdapterWrapper(adapter));
		listView.setOnGroupExpandListener(new BucketExpandListener(adapter, albums));
		if ("".equals(keyword)) {
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
		} else {
			startSearch();
		}
	}

	private void startSearch() {
		if (albums == null) {
			return;
		}
		// Drops result messages still queued from an earlier search before searchResults is
		// cleared below.
		handler.removeMessages(1);
		if ("".equals(keyword)) {
			loadingLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			resultListView.setVisibility(View.GONE);
			return;
		}
		if (searchResults == null) {
			searchResults = new ArrayList<AlbumModel>();
		} else {
			searchResults.clear();
		}
		// 启动图片搜索线程，一旦有搜索结果，就立即显示出来
		Thread task = new Thread(new ImageSearchTask(keyword));
		task.start();
	}

	/**
	 * Message 1 carries one matching album, or null as the end marker that still switches the view
	 * to the result list.
	 */
	private static class ImageListHandler extends Handler {
		private WeakReference<UploadChooserImageListFragment> fragmentRef;

		public ImageListHandler(UploadChooserImageListFragment fragment) {
			fragmentRef = new WeakReference<UploadChooserImageListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragmentRef.get() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// With no keyword the album list stays shown.
				if ("".equals(fragmentRef.get().keyword)) {
					break;
				}
				// 显示搜索结果
				if (msg.obj != null) {
					fragmentRef.get().searchResults.add((AlbumModel) msg.obj);
				}
				if (fragmentRef.get().searchAdapter == null) {
					fragmentRef.get().searchAdapter = new ImageGridAdapter(fragmentRef.get(),
							fragmentRef.get().searchResults, fragmentRef.get().selectedPaths);
					fragmentRef.get().resultListView.setAdapter(new ExpandableListAdapterWrapper(
							fragmentRef.get().searchAdapter));
					// Result albums always carry a non-empty media list, so this listener never
					// triggers a MediaIndex query for them.
					fragmentRef.get().resultListView.setOnGroupExpandListener(
							fragmentRef.get().new BucketExpandListener(fragmentRef.get().searchAdapter,
									fragmentRef.get().searchResults));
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
	 * 搜索线程
	 *
	 */
	private class ImageSearchTask implements Runnable {
		private String query;

		public ImageSearchTask(String query) {
			this.query = query;
		}

		@Override
		public void run() {
			synchronized (lock) {
				// Only albums whose media list is already filled, meaning groups that were
				// expanded at least once, are searched; the others have a null list and are
				// skipped.
				for (AlbumModel album : albums) {
					List<MediaModel> srcModels = album.mediaList;
					if (srcModels == null || srcModels.isEmpty()) {
						continue;
					}
					// The copy keeps the album's name and cover but uses bucket id "0"; it is
					// never queried by bucket, because its list is set below.
					AlbumModel resultAlbum = new AlbumModel(String.valueOf(0), album.displayName,
							album.coverPath);
					List<MediaModel> resultModels = new ArrayList<MediaModel>();
					for (MediaModel model : srcModels) {
						if (model.displayName == null) {
							continue;
						}
						if (TextUtil.containsIgnoreCase(model.displayName, query)) {
							resultModels.add(model);
						}
					}
					if (resultModels.isEmpty()) {
						continue;
					}
					resultAlbum.setMediaList(resultModels);
					// 如果用户在此期间修改了搜索，就放弃搜索
					if (!query.equals(keyword)) {
						break;
					}
					// 把搜索结果返回给主线程
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = resultAlbum;
					msg.sendToTarget();
				}
				// Sent even when nothing matched or the loop broke, so the handler always switches
				// to the result list.
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Fills an album's media once, on first expand, while its list is still null. The query runs
	 * in the expand callback on the UI thread, and the adapter is then told to redraw.
	 */
	private class BucketExpandListener implements ExpandableListView.OnGroupExpandListener {
		private ImageGridAdapter adapter;
		private List<AlbumModel> albumList;

		public BucketExpandListener(ImageGridAdapter adapter, List<AlbumModel> albumList) {
			this.adapter = adapter;
			this.albumList = albumList;
		}

		@Override
		public void onGroupExpand(int groupPosition) {
			AlbumModel albumModel = albumList.get(groupPosition);
			if (albumModel.mediaList == null) {
				albumModel.setMediaList(mediaIndex.queryMediaByBucket(albumModel.bucketId,
						15));
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public Loader<List<AlbumModel>> onCreateLoader(int id, Bundle args) {
		return new BucketLoader(getBaseActivity(), MediaTypes.MediaType.image);
	}

	@Override
	public void onLoaderReset(Loader<List<AlbumModel>> loader) {

	}

	@Override
	public void onLoadFinished(Loader<List<AlbumModel>> loader,
			List<AlbumModel> albums) {
		this.albums = albums;
		showAlbums();
	}
}
