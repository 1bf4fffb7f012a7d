/*
 * Lists local files for the search screen. On a search page a SearchLocalFileLoader finds matches
 * for keyword under path; otherwise a FileManagerFileListLoader lists the directory at path. The
 * loader is built in onCreate and handed to the LoaderManager by onCreateLoader. Its results are
 * copied into the results list that the adapter and click listener share. Tapping a folder pushes
 * another instance onto the host SearchResultActivity as a plain directory page. Selection actions
 * map selected positions to entries in results, and RxBus events end selection mode or mark the
 * list for reloading on the next onStart.
 */
package com.wellelia.cloud.fragment.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.SearchResultActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.FileListAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileRenameDialog;
import com.wellelia.cloud.event.ExitChoiceModeEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.fragment.AbstractFileListFragment;
import com.wellelia.cloud.loader.BaseLoader;
import com.wellelia.cloud.loader.FileManagerFileListLoader;
import com.wellelia.cloud.loader.SearchLocalFileLoader;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends AbstractFileListFragment
    implements LoaderManager.LoaderCallbacks<List<File>>,
        FileDeleteDialog.Callback,
        FileRenameDialog.RenameListener {

    /**
     * Shared with the adapter and SearchResultItemClickListener, so it is refilled in place and
     * never reassigned.
     */
    private List<File> results = new ArrayList<>();
    private MultiChoiceRecyclerView recyclerView;
    private FileListAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;
    private SearchResultActivity.SelectionCallback choiceListener;
    private View emptyView;
    /**
     * Created in onCreate, before setupViews calls initLoader, and returned unchanged by
     * onCreateLoader.
     */
    private BaseLoader loader;
    /**
     * Read from the isSearchPage argument (default false). It decides the loader, the title and
     * the type passed when a file is opened.
     */
    private boolean isSearchPage;

    private String title;
    private String keyword;
    private String path;
    /**
     * Index of the file being renamed, set by renameSelected; onRenamed replaces the entry at this
     * index, so it must follow renameSelected.
     */
    private int selectedIndex;

    private boolean needRefresh = false;

    private boolean destroyed = false;
    private Disposable subscription;

    private void onStorageChanged(Flag flag) {
        needRefresh = flag.isEnabled();
    }

    private void onRefreshEvent(ExitChoiceModeEvent event) {
        if (choiceListener != null){
            choiceListener.finishActionMode();
        }
    }

    /**
     * Follows the same setup as the local list: sort type 16385 picks the list manager and view
     * mode 16401, and anything else picks the grid and 16402. The loader starts only while the
     * view has not been destroyed.
     */
    private void setupViews() {
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        spacingDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        emptyView = findView(R.id.emptyView);

        adapter = new FileListAdapter(results);
        adapter.setViewMode(getSortType() == 16385 ? 16401 : 16402);
        adapter.setHasStableIds(true);
        adapter.setOnItemClickListener(new SearchResultItemClickListener(results));
        choiceListener = ((SearchResultActivity) getBaseActivity()).new SelectionCallback(((SearchResultActivity)
                getBaseActivity()), recyclerView);

        recyclerView.setLayoutManager(getSortType() == 16385
                ? linearLayoutManager : gridLayoutManager);

        recyclerView.addItemDecoration(spacingDecoration);
        recyclerView.setMultiChoiceListener(getBaseActivity(), choiceListener);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        if (!destroyed) {
            if (getUserVisibleHint()) {
                getNavigationBar().showLoading();
            }

            // With id 0 an existing loader is reused and redelivers its result; otherwise the
            // loader built in onCreate is returned.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader) {

    }

    @Override
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Ignores id and args and returns the prebuilt loader, so it depends on onCreate having
        // run.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> files) {
        // Copied in place because the adapter and click listener hold this list; an empty result
        // shows the empty view.
        results.clear();
        results.addAll(files);
        adapter.notifyDataSetChanged();

        if (getUserVisibleHint()) {
            getNavigationBar().hideLoading();
        }

        if (emptyView != null) {
            emptyView.setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRenamed(File targetFile) {
        // Refresh
        results.remove(selectedIndex);
        // Puts the renamed file back at the same position instead of reloading, so a search page
        // keeps the entry even if the new name no longer matches the keyword. Renaming the entry
        // at index 3, for example, leaves the new File at index 3.
        results.add(selectedIndex, targetFile);
        Intent intent = new Intent(ArsCloudApplication.getInstance(), MediaScannerService.class);
        intent.putExtra("path", targetFile.getAbsolutePath());
        ArsCloudApplication.getInstance().startService(intent);
        // The whole list is rebound after the media scan is requested.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearch(String keyword) {

    }

    /**
     * Result pages never offer a nested search, matching hideSearchButton in onViewReady.
     */
    @Override
    public boolean shouldShowSearchView() {
        return false;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Subscribes to ExitChoiceModeEvent on the main thread for the view's lifetime; disposeAll
        // in onDestroyView releases it.
        addDisposables(new Disposable[]{RxBus.getInstance().observe(ExitChoiceModeEvent.class)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<ExitChoiceModeEvent>() {
            @Override
            public void accept(ExitChoiceModeEvent event) throws Exception {
                onRefreshEvent(event);
            }
        })});

        return inflater.inflate(R.layout.fragment_search_result, parent, false);
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setTitle((CharSequence) title);
        getNavigationBar().hideSearchButton();
        setupViews();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onSortTypeChanged(int sortType) {
        if (recyclerView == null) {
            return;
        }

        // Takes the first visible position from the outgoing manager and scrolls the incoming one
        // there. Setting the adapter again makes the items rebind in the new mode.
        if (sortType == 16385) {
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

    private class SearchResultItemClickListener implements SelectableRecyclerAdapter.ItemClickListener {
        private List<File> files;

        public SearchResultItemClickListener(List<File> files) {
            this.files = files;
        }

        @Override
        public void onItemClick(int adapterPosition) {
            File file = files.get(adapterPosition);

            if (file.isDirectory()) {
                Bundle extras = new Bundle();
                // A child page receives only path and title, so it is a directory page
                // (isSearchPage false) with a null keyword.
                extras.putString("path", file.getPath());
                extras.putString("title", file.getName());
                ((SearchResultActivity) getBaseActivity()).pushFragment(new SearchResultFragment(),
                        extras, file.getPath());
            } else {
                // Files open with type 32 from a search page and 8 from a directory page, along
                // with this page's path and keyword.
                FileActions.openMediaFileByType(getBaseActivity(),
                        file, isSearchPage ? 32 : 8,
                        path, keyword);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        keyword = bundle.getString("keyword");
        path = bundle.getString("path");
        isSearchPage = bundle.getBoolean("isSearchPage", false);
        title = bundle.getString("title");

        // A search page's title is the keyword followed by a fixed suffix, which replaces any
        // title argument.
        if (isSearchPage) {
            title = keyword + "搜索结果";
            loader = new SearchLocalFileLoader(getBaseActivity(), keyword, path);
        } else {
            loader = new FileManagerFileListLoader(getBaseActivity(), path);
        }

        // Kept from onCreate to onDestroy so storage changes are recorded while no view exists.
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
        RxBus.getInstance().dispose(subscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        // Releases the ExitChoiceModeEvent subscription; destroyed stops any later setupViews from
        // starting the loader.
        disposeAll();
    }

    @Override
    public void onStart() {
        super.onStart();
        super.checkSortTypeChanged();

        // The flag is consumed here, for this page only; pages in the back stack keep theirs.
        if (needRefresh) {
            if (loader != null) {
                loader.onContentChanged();
            }

            needRefresh = false;
        }
    }

    @Override
    public void onRenameFailed() {
        UiUtil.showShortToast("重命名失败");
    }

    @Override
    public void onConfirmed() {

    }

    @Override
    public void onCanceled() {
        // This is the delete dialog callback: it reloads the current loader, rerunning the search
        // or directory listing, and posts no FileListChangedEvent.
        loader.onContentChanged();
    }

    public void deleteSelected() {
        List<File> fs = new ArrayList<>();

        // keyAt walks the selected positions in ascending order, and each is an index into
        // results.
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            fs.add(results.get(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions.showDeleteDialog((FragmentActivity) getHostActivity(), fs, this);
    }

    private List<File> selectedFiles;

    public void uploadSelected() {
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }

        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selectedFiles.add(results.get(recyclerView.getSelectedPositions().keyAt(i)));
        }

        // Uploads always target "/" on this screen.
        FileActions.showUploadConfirmDialog((FragmentActivity) getHostActivity(), "/"
                , selectedFiles);
    }

    public void renameSelected() {
        File file = results.get(recyclerView.getSelectedPositions().keyAt(0));
        // Records the index for onRenamed before the dialog opens.
        selectedIndex = results.indexOf(file);
        FileActions.showRenameDialog((FragmentActivity) getHostActivity(), file, this);
    }

    public void shareSelected() {
        // Collects the absolute paths of all selected files so they are shared together.
        List<String> shareFiles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            shareFiles.add(results.get(recyclerView.getSelectedPositions().keyAt(i)).getAbsolutePath());
        }

        FileActions.shareLocalFiles(getBaseActivity(), 4, shareFiles);
    }

    public void showProperties() {
        // Collects every selected file for a single property dialog.
        List<File> fs = new ArrayList<>();

        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            fs.add(results.get(recyclerView.getSelectedPositions().keyAt(i)));
        }

        FileActions.showPropertyDialog((FragmentActivity) getHostActivity(), fs, false);
    }
}
