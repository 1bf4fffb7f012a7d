/*
 * Shows one local directory in a multi-select RecyclerView that switches between a list and a
 * four-column grid, with an optional bar showing how full the volume is. onCreate reads the
 * directory, title and storage type from the arguments. onViewReady builds the views and starts a
 * FileManagerFileListLoader, whose results are copied into the files list that the adapter and
 * click listener share. Tapping a folder pushes a new instance onto the host
 * LocalFileListActivity. Selection actions map the recycler's selected positions to entries in
 * files, and RxBus events end selection mode or mark the list for reloading on the next onStart.
 */
package com.wellelia.cloud.fragment.desktop.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.LocalFileListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.SearchResultActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.FileListAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.dialog.DLNASearchDialog;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog2;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileRenameDialog;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.event.ExitChoiceModeEvent;
import com.wellelia.cloud.event.FileListChangedEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.fragment.AbstractFileListFragment;
import com.wellelia.cloud.loader.FileManagerFileListLoader;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.view.StorageProgressView;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

public class LocalFileListFragment extends AbstractFileListFragment
        implements LoaderManager.LoaderCallbacks<List<File>>,
        FileDeleteDialog.Callback,
        FileRenameDialog.RenameListener {

    /**
     * Shared by reference with the adapter and ItemClickListener, so onLoadFinished refills it in
     * place and it must never be reassigned; adapter positions index straight into it.
     */
    private List<File> files = new ArrayList<>();
    private MultiChoiceRecyclerView recyclerView;
    private FileListAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;
    private View emptyView;
    /**
     * Created as an inner instance of the host LocalFileListActivity, so this fragment must be
     * hosted by that activity; resetChoice ends its action mode.
     */
    private LocalFileListActivity.FileSelectionAdapter choiceListener;
    private String rootDir;
    private String rootTitle;
    /**
     * Set by onCreateLoader and null until the loader is first created; onStart and onCanceled
     * call onContentChanged on it to force a reload.
     */
    private FileManagerFileListLoader fileLoader;
    private DLNASearchDialog dlnaDialog;
    private Disposable subscription;
    /**
     * True when the storage type argument is "internal_storage", which is also the default;
     * loadStorageProgress then picks non-removable volumes, and removable ones otherwise.
     */
    private boolean internalStorage;
    private StorageProgressView storageProgress;
    private boolean showStorageProgress;

    private int fileFromType;
    private String targetPath;
    /**
     * Set from each Flag event posted on RxBus and consumed by onStart, which reloads the list
     * once and clears it.
     */
    private boolean needRefresh = false;

    /**
     * Set in onDestroyView and never cleared here, so any later setupViews skips the loading
     * indicator and initLoader.
     */
    private boolean destroyed = false;

    /**
     * Fills the storage bar from the first mounted volume of the wanted kind, or hides it when the
     * show_storage_progress argument was false. If no volume matches, the bar stays visible with
     * its text and value untouched.
     */
    private void loadStorageProgress() {
        storageProgress = (StorageProgressView) findView(R.id.progress_view);

        if (!showStorageProgress) {
            storageProgress.setVisibility(View.GONE);
            return;
        } else {
            storageProgress.setVisibility(View.VISIBLE);
        }

        List<StorageInfo> list = FileUtils.getStorageVolumes(getBaseActivity());

        // Show the first mounted volume that matches the requested storage type
        for (int i = 0, size = list.size(); i < size; i++) {
            StorageInfo info = list.get(i);

            if (!info.isMounted()) {
                continue;
            }

            float progress;
            String strSize;

            // Progress is the used fraction: with 16 GB available of 64 GB it is 1 - 16/64 = 0.75,
            // while the text reads available/total. Casting to double before dividing forces
            // floating-point division.
            if (!info.isRemoveable() && internalStorage) {
                progress = 1F - (float) ((double) info.getAvailableSize() / info.getTotalSize());
                strSize = String.format("%s/%s",
                        FileSizeFormatter.formatBytes(info.getAvailableSize()),
                        FileSizeFormatter.formatBytes(info.getTotalSize())
                );
            } else if (info.isRemoveable() && !internalStorage) {
                progress = 1F - (float) ((double) info.getAvailableSize() / info.getTotalSize());
                strSize = String.format("%s/%s",
                        FileSizeFormatter.formatBytes(info.getAvailableSize()),
                        FileSizeFormatter.formatBytes(info.getTotalSize())
                );
            } else {
                // Volumes of the other kind are skipped, so an internal page never reports
                // removable storage and a removable page never reports internal storage.
                continue;
            }

            storageProgress.setText(strSize);
            storageProgress.setValue(progress);
            return;
        }
    }

    /**
     * Builds both layout managers up front so onSortTypeChanged can swap between them. It picks
     * the starting manager from the sort type (16385 gives the list, anything else the grid),
     * wires selection, then starts loading.
     */
    private void setupViews() {
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(getBaseActivity()
                , LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        spacingDecoration = new SpaceItemDecoration(getResources()
                .getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        emptyView = findView(R.id.emptyView);

        adapter = new FileListAdapter(files);
        // The adapter's view mode must match the layout manager chosen below: 16401 goes with the
        // list and 16402 with the grid.
        adapter.setViewMode(getSortType() == 16385 ? 16401 : 16402);
        adapter.setHasStableIds(true);
        adapter.setOnItemClickListener(new LocalFileListFragment.ItemClickListener(files));
        choiceListener = ((LocalFileListActivity) getBaseActivity()).new FileSelectionAdapter(
                ((LocalFileListActivity) getBaseActivity()), recyclerView);

        recyclerView.setLayoutManager(getSortType() == 16385
                ? linearLayoutManager : gridLayoutManager);

        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setMultiChoiceListener(getBaseActivity(), choiceListener);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // initLoader with id 0 reuses a loader that already exists and redelivers its last result;
        // otherwise onCreateLoader builds one for rootDir.
        if (!destroyed) {
            // The indicator is shown only for a visible page, matching the hide in onLoadFinished.
            if (getUserVisibleHint()) {
                getNavigationBar().showLoading();
            }

            // Start loading the file list
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Does nothing before setupViews has created choiceListener.
     */
    private void resetChoice() {
        if (choiceListener != null) {
            choiceListener.finishActionMode();
        }
    }

    private void onStorageChanged(Flag flag) {
        needRefresh = flag.isEnabled();
    }

    private void onRefreshEvent(ExitChoiceModeEvent event) {
        resetChoice();
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {
    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Keeps the loader so later refreshes can call onContentChanged on it; restartLoader in
        // onRenamed replaces it through this method.
        fileLoader = new FileManagerFileListLoader(getHostActivity(), rootDir);
        return fileLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> files) {
        // Copies into the shared list instead of replacing it, because the adapter and click
        // listener hold this same list instance.
        this.files.clear();
        this.files.addAll(files);
        adapter.notifyDataSetChanged();

        if (getUserVisibleHint()) {
            getNavigationBar().hideLoading();
        }

        // An empty result, such as a directory with no entries, shows the empty view and hides it
        // again once entries arrive.
        if (emptyView != null) {
            emptyView.setVisibility(this.files.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRenamed(File targetFile) {
        // Refresh
        getLoaderManager().restartLoader(0, null, this);
        // After the reload is requested, the renamed file's absolute path is handed to
        // MediaScannerService under the path extra, started through the application context.
        Intent intent = new Intent(ArsCloudApplication.getInstance(), MediaScannerService.class);
        intent.putExtra("path", targetFile.getAbsolutePath());
        ArsCloudApplication.getInstance().startService(intent);
    }

    @Override
    public void onSearch(String keyword) {
        // Searches below the directory this page shows by passing keyword and rootDir to
        // SearchResultActivity.
        Intent intent = new Intent(getBaseActivity(), SearchResultActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("path", rootDir);
        startActivity(intent);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Subscribes to ExitChoiceModeEvent on the main thread for as long as the view exists;
        // addDisposables registers the subscription so disposeAll in onDestroyView releases it.
        addDisposables(new Disposable[]{RxBus.getInstance().observe(ExitChoiceModeEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ExitChoiceModeEvent>() {
            @Override
            public void accept(ExitChoiceModeEvent event) throws Exception {
                onRefreshEvent(event);
            }
        })});

        View view = inflater.inflate(R.layout.fragment_local_file_list, parent, false);

        return view;
    }

    @Override
    public void onViewReady() {
        getNavigationBar().showBackButton();
        getNavigationBar().showSearchButton();
        getNavigationBar().setTitle((CharSequence) rootTitle);
        loadStorageProgress();
        setupViews();
    }

    @Override
    public String getTitle() {
        return rootTitle;
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        // Can run before onViewReady has built the views, in which case there is nothing to
        // switch.
        if (recyclerView == null) {
            return;
        }

        if (sortType == 16385) {
            // Reads the first visible position from the manager being replaced so the same item
            // stays on top: a grid showing item 12 first makes the list scroll to item 12. Setting
            // the adapter again makes the recycler drop old item views and rebind them in the new
            // mode.
            int pos = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(pos, 0);
        } else {
            int pos = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Opens a tapped entry; it holds the fragment's own list instance, so positions stay in step
     * with the adapter.
     */
    private class ItemClickListener implements SelectableRecyclerAdapter.ItemClickListener {
        private List<File> files;

        public ItemClickListener(List<File> files) {
            this.files = files;
        }

        @Override
        public void onItemClick(int adapterPosition) {
            File file = files.get(adapterPosition);

            if (file.isDirectory()) {
                // Only the directory and title are passed, so the child page uses onCreate's
                // defaults for the rest: internal storage, progress bar shown, empty target path
                // and file_from_type 0.
                Bundle extras = new Bundle();
                extras.putString("bundle_key_root_dir", file.getPath());
                extras.putString("bundle_key_file_manager_file_list_root_title", file.getName());
                ((LocalFileListActivity) getBaseActivity()).pushFragment(new LocalFileListFragment(),
                        extras, file.getPath());
            } else {
                // Non-directories open through FileActions with this page's fileFromType and the
                // file's parent directory.
                FileActions.openMediaFile(getBaseActivity(), file
                        , fileFromType, file.getParent());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required; a fragment created without them fails here.
        Bundle bundle = getArguments();
        rootDir = bundle.getString("bundle_key_root_dir");
        pathDatas = bundle.getStringArrayList("bundle_key_file_manager_file_list_path_datas");
        rootTitle = bundle.getString("bundle_key_file_manager_file_list_root_title");
        targetPath = bundle.getString("target_path", "");
        showStorageProgress = bundle.getBoolean("show_storage_progress", true);
        fileFromType = bundle.getInt("file_from_type", 0);

        // Any storage type other than "internal_storage" makes the page track removable volumes.
        String storageType = bundle.getString("bundle_key_file_manager_storage_type"
                , "internal_storage");
        internalStorage = "internal_storage".equals(storageType);

        // Lives from onCreate to onDestroy, longer than the view, so storage changes are recorded
        // even while no view exists.
        subscription = RxBus.getInstance().observe(Flag.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag event) throws Exception {
                        onStorageChanged(event);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Flag subscription made in onCreate.
        RxBus.getInstance().dispose(subscription);
    }

    @Override
    public void onDestroyView() {
        // Releases the ExitChoiceModeEvent subscription from createContentView; a new view
        // subscribes again.
        disposeAll();
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        super.checkSortTypeChanged();

        if (needRefresh) {
            if (fileLoader != null) {
                // onContentChanged makes the loader reload. If no loader has been created yet,
                // nothing reloads but the flag is still cleared.
                fileLoader.onContentChanged();
            }

            // Only this fragment's needRefresh is cleared, so pages in the back stack still
            // refresh when they start.
            needRefresh = false;
        }
    }

    @Override
    public void onConfirmed() {

    }

    @Override
    public void onCanceled() {
        // This is the delete dialog callback: it reloads this directory and posts
        // FileListChangedEvent for other listeners.
        fileLoader.onContentChanged();
        RxBus.getInstance().post(new FileListChangedEvent());
    }

    public void deleteSelected() {
        List<File> fs = new ArrayList<>();

        // The recycler's selected positions are a SparseBooleanArray; keyAt walks its keys in
        // ascending order, and each key is an index into files.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            fs.add(files.get(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions.showDeleteDialog((FragmentActivity) getHostActivity(), fs, this);
    }

    private List<File> selectedFiles;

    /**
     * selectedFiles is reused between calls, so it is cleared before being refilled and passed to
     * the upload dialog; an empty or null target_path argument uploads to "/".
     */
    public void uploadSelected() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }

        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selectedFiles.add(files.get(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions.showUploadConfirmDialog((FragmentActivity) getHostActivity(),
                TextUtils.isEmpty(targetPath) ? "/" : targetPath
                , selectedFiles);
    }

    public void showDlnaSearch() {
        // Kept in dlnaDialog so castSelected can dismiss it once a device is picked.
        dlnaDialog = DLNASearchDialog.newInstance();
        dlnaDialog.setCancelOutside(false);
        dlnaDialog.setListener(getBaseActivity(), 20031);
        dlnaDialog.show(getFragmentManager(), "dialog_dlna_search");
    }

    public void castSelected() {
        // Casts only the lowest selected position; with no known DLNA devices it returns without
        // doing anything.
        final File file = files.get(recyclerView.getSelectedPositions().keyAt(0));

        if (DlnaManager.getInstance().getDeviceList().isEmpty()) {
            return;
        }

        final List<Device> devices = DlnaManager.getInstance().getDeviceList();
        // titles is built in the same order as devices, so the sheet's position picks the matching
        // device.
        List<String> titles = new ArrayList<>();

        for (int i = 0; i < devices.size(); i++) {
            titles.add(DlnaDeviceUtils.getDeviceName(devices.get(i)));
        }

        new LinearBottomSheetDialog2(getHostActivity(), titles, false, new LinearBottomSheetDialog2.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                DlnaManager.getInstance().setSelectedDevice(devices.get(position));
                // Posting ExitChoiceModeEvent ends selection mode through the subscription made in
                // createContentView.
                RxBus.getInstance().post(new ExitChoiceModeEvent());
                if (dlnaDialog != null) {
                    dlnaDialog.dismiss();
                }

                String name = file.getName();
                // The suffix is the text after the last dot, so "clip.final.mp4" gives "mp4" and a
                // name without a dot gives an empty suffix. Only image and video types lead to an
                // action.
                String suffix = name.lastIndexOf(".") == -1 ? "" : name.substring(name.lastIndexOf(".") + 1, name.length());
                MediaTypes.MediaType mediaType = MediaTypes.getMediaType(suffix);

                if (mediaType == MediaTypes.MediaType.image) {
                    FileActions.viewImageAutoDlna(getBaseActivity(), file
                            , fileFromType
                            , file.getParent(), null);
                } else if (mediaType == MediaTypes.MediaType.video) {
                    FileActions.castToDlna(getBaseActivity(), file, true);
                }
            }
        }).show();
    }

    public void openSelected() {
        // Opens only the lowest selected position with an external app.
        File file = files.get(recyclerView.getSelectedPositions().keyAt(0));
        FileActions.openFileExternally((Context) getBaseActivity(), file);
    }

    public void openWithMedia() {
        List<File> files = this.files;
        SparseBooleanArray selected = recyclerView.getSelectedPositions();
        // The lowest selected file decides the action. For audio, every selected file goes into
        // the playlist; otherwise only that one file is opened.
        File selectedFile = files.get(selected.keyAt(0));

        String name = selectedFile.getName();
        String suffix = name.lastIndexOf(".") == -1 ? "" : name.substring(name.lastIndexOf(".") + 1, name.length());
        MediaTypes.MediaType type = MediaTypes.getMediaType(suffix);

        if (type == MediaTypes.MediaType.audio) {
            List<File> selectedFiles = new ArrayList<>();
            for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                selectedFiles.add(this.files.get(recyclerView.getSelectedPositions().keyAt(i)));
            }

            FileActions.playAudioPlaylist(getBaseActivity(), selectedFile, selectedFiles, fileFromType
                    , selectedFile.getParent());
        } else {
            FileActions.openMediaFile(getBaseActivity(), selectedFile, fileFromType, selectedFile.getParent());
        }

        // Selection mode ends after either branch.
        RxBus.getInstance().post(new ExitChoiceModeEvent());
    }

    private List<String> pathDatas;
    private int lastIndex;
    /**
     * Renames the lowest selected file; the dialog reports back through onRenamed or
     * onRenameFailed.
     */
    public void renameSelected() {
        File file = files.get(recyclerView.getSelectedPositions().keyAt(0));
        lastIndex = files.indexOf(file);
        FileActions.showRenameDialog((FragmentActivity) getHostActivity(), file, this);
    }

    @Override
    public void onRenameFailed() {
        UiUtil.showShortToast("重命名失败");
    }

    public void shareSelected() {
        // Collects the absolute paths of all selected files so they are shared together.
        List<String> shareFiles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            shareFiles.add(files.get(recyclerView.getSelectedPositions().keyAt(i)).getAbsolutePath());
        }

        FileActions.shareLocalFiles(getBaseActivity(), 4, shareFiles);
    }

    public void showProperties() {
        // Collects every selected file for a single property dialog.
        List<File> fs = new ArrayList<>();

        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            fs.add(files.get(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions.showPropertyDialog((FragmentActivity) getHostActivity(), fs, false);
    }
}
