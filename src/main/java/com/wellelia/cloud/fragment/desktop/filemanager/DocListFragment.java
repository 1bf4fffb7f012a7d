/*
 * Shows media entries of one type in a multi-choice recycler list and runs the file actions chosen
 * from its selection. onCreate reads the arguments, builds a local or cloud loader and subscribes
 * to four bus events. onActivityCreated starts that loader, and onLoadFinished refills the models
 * list. The adapter and the click listener hold that same list, so it is cleared and refilled
 * rather than replaced. The action methods turn the list's selected positions into files for
 * FileActions dialogs, and the rename and delete callbacks then patch models in place or trigger a
 * reload.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.DocListActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.MediaListAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileRenameDialog;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.FragmentSelectEvent;
import com.wellelia.cloud.event.MediaReloadEvent;
import com.wellelia.cloud.event.SelectionRefreshEvent;
import com.wellelia.cloud.event.FilesDeletedEvent;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.loader.BaseLoader;
import com.wellelia.cloud.loader.CloudMediaModelLoader;
import com.wellelia.cloud.loader.MediaModelLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List<MediaModel>>,
        FileDeleteDialog.Callback, FileRenameDialog.RenameListener {

    /**
     * Category passed to the loader, used as the loader id in initLoader, and compared with
     * FragmentSelectEvent.getType() to decide whether a layout switch happens at once.
     */
    private int type;
    /**
     * Source selector read in onCreate: 24657, which is also the default, builds a
     * MediaModelLoader, and any other value builds a CloudMediaModelLoader.
     */
    private int fromType;
    /**
     * Built once in onCreate and handed back unchanged by onCreateLoader, so bus events and
     * onStart can call onContentChanged on the same instance the LoaderManager runs.
     */
    private BaseLoader<List<MediaModel>> loader;

    /**
     * The adapter and OpenFileListener receive this same instance, so every change here must be
     * followed by an adapter notify.
     */
    private List<MediaModel> models = new ArrayList<>();

    private MultiChoiceRecyclerView selectableList;
    private MediaListAdapter adapter;
    private DocListActivity.DocMultiChoiceCallback choiceCallback;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration gridSpacingDecoration;
    private View emptyView;
    /**
     * Case-insensitive filter on displayName; onCreate defaults it to "", and an empty keyword
     * turns filtering off.
     */
    private String keyword;

    private List<File> selectedFiles;
    /**
     * Filled by deleteSelected and read by onCanceled to decide how the list is updated after the
     * delete dialog.
     */
    private List<MediaModel> selectedModels;
    /**
     * Index into models of the item being renamed, set by renameSelected and read by onRenamed.
     */
    private int pendingPosition;
    /**
     * Set from Flag events and consumed once in onStart.
     */
    private boolean needsReload = false;


    public static DocListFragment newInstance(int type,int fromType,String keyWord){
        DocListFragment fragment = new DocListFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("bundle_key_local_file_from_type", fromType);
        args.putString("keyword", keyWord);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Swaps the layout manager and keeps the first visible item in view; for example, if the
     * grid's first visible item is 8, the list scrolls so that item 8 sits at the top with zero
     * offset. Views are built in onViewReady, so calls made before that return at once.
     */
    private void switchLayout(int viewMode) {
        if (selectableList == null || adapter == null) {
            return;
        }
        // 16385 selects the linear list with adapter mode 16401, and every other value selects the
        // 4-column grid with mode 16402.
        if (viewMode == 16385) {
            // The position is read from the manager being replaced, before the swap.
            int scrollPosition = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);

            // The adapter is set again after the new layout manager so that its items are rebuilt
            // for the new view mode.
            selectableList.setLayoutManager(linearLayoutManager);
            selectableList.setAdapter(adapter);

            linearLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
        } else {
            int scrollPosition = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);

            selectableList.setLayoutManager(gridLayoutManager);
            selectableList.setAdapter(adapter);

            gridLayoutManager.scrollToPositionWithOffset(scrollPosition, 0);
        }
    }

    private void reloadData(MediaReloadEvent event) {
        // Loader.onContentChanged reloads at once if the loader is started, and otherwise only
        // marks the content as changed.
        loader.onContentChanged();
    }

    /**
     * The flag is only stored here. onStart acts on it and then clears it for this fragment only.
     */
    private void applyReloadFlag(Flag event) {
        // Each Flag overwrites the value, so a later disabled Flag cancels a reload that is still
        // pending before onStart.
        needsReload = event.isEnabled();
    }

    /**
     * choiceCallback exists only after onViewReady, while subscriptions start in onCreate, so an
     * early event is dropped.
     */
    private void onAdapterRefresh(SelectionRefreshEvent event) {
        if (choiceCallback != null) {
            choiceCallback.refreshSelection();
        }
    }

    private void scrollToPosition(final FragmentSelectEvent event) {
        if (selectableList == null) {
            return;
        }
        // The fragment whose type matches the event switches right away; the others switch 250 ms
        // later through the list's message queue.
        if (event.getType() == type) {
            switchLayout(event.getMode());
        } else {
            selectableList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchLayout(event.getMode());
                }
            }, 250);
        }
    }

    /**
     * Subscriptions are made in onCreate, before any view exists, which is why every handler
     * checks for nulls. They are handled on the main thread because the handlers touch views, and
     * disposeAll in onDestroy releases them.
     */
    private void subscribeEvents() {
        addDisposables(RxBus.getInstance()
                .observe(FragmentSelectEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FragmentSelectEvent>() {
                    @Override
                    public void accept(FragmentSelectEvent event) throws Exception {
                        scrollToPosition(event);
                    }
                }), RxBus.getInstance()
                .observe(SelectionRefreshEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<SelectionRefreshEvent>() {
                    @Override
                    public void accept(SelectionRefreshEvent event) throws Exception {
                        onAdapterRefresh(event);
                    }
                }), RxBus.getInstance()
                .observe(MediaReloadEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaReloadEvent>() {
                    @Override
                    public void accept(MediaReloadEvent event) throws Exception {
                        reloadData(event);
                    }
                }), RxBus.getInstance()
                .observe(Flag.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Flag>() {
                    @Override
                    public void accept(Flag event) throws Exception {
                        applyReloadFlag(event);
                    }
                }));
    }

    public int getType(){
        return type;
    }


    @Override
    public Loader<List<MediaModel>> onCreateLoader(int i, Bundle bundle) {
        return this.loader;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_doc_list, container, false);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaModel>> listLoader) {

    }

    @Override
    public void onLoadFinished(Loader<List<MediaModel>> listLoader, List<MediaModel> mediaModels) {
        Logger2.log("onLoadFinished----------"+type);
        // The list is cleared first, so each load fully replaces the previous contents instead of
        // appending to them.
        models.clear();
        if (TextUtils.isEmpty(keyword)){
            models.addAll(mediaModels);
        }else {
            Iterator<MediaModel> iterator = mediaModels.iterator();
            while (iterator.hasNext()){
                MediaModel mediaModel = iterator.next();
                // For example, keyword "rep" keeps "Report.doc" and "weekly_REP.txt" and drops
                // "notes.txt".
                if (TextUtil.containsIgnoreCase(mediaModel.displayName, keyword)){
                    models.add(mediaModel);
                }
            }
        }

        if (emptyView != null){
            emptyView.setVisibility(models.size() == 0 ? View.VISIBLE : View.GONE);
        }

        adapter.notifyDataSetChanged();
        // This stops the loading indicator that onActivityCreated started, and only while the
        // fragment is visible to the user.
        if (getActivity() != null && getUserVisibleHint()){
            ((BaseActivity) getActivity()).getNavigationBar().stopLoading();
        }
    }

    @Override
    public void onViewReady() {
        selectableList = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getBaseActivity(), 4);
        gridSpacingDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));

        emptyView = findView(R.id.emptyView);
        // models is shared with OpenFileListener below, so a click position always indexes the
        // list currently on screen.
        adapter = new MediaListAdapter(models);
        // The list always starts in list mode with the linear manager; onStart then applies the
        // saved preference through switchLayout.
        adapter.setViewMode(16401);
        adapter.setHasStableIds(true);
        adapter.setOnItemClickListener(new OpenFileListener(models));
        // DocMultiChoiceCallback is an inner class of DocListActivity, so this fragment must be
        // hosted by a DocListActivity or the cast throws ClassCastException.
        choiceCallback = ((DocListActivity) getBaseActivity()).new DocMultiChoiceCallback(
                ((DocListActivity) getBaseActivity()), selectableList);
        selectableList.setLayoutManager(linearLayoutManager);
        selectableList.setMultiChoiceListener(getBaseActivity(), choiceCallback);
        selectableList.setMultiChoiceEnable(true);
        selectableList.setHasFixedSize(true);
        selectableList.setAdapter(adapter);
    }

    private class OpenFileListener implements SelectableRecyclerAdapter.ItemClickListener {

        private List<MediaModel> items;
        public OpenFileListener(List<MediaModel> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(int position) {
            // position is an adapter position, valid for the shared list after the last notify.
            File file = new File(items.get(position).path);
            FileActions.openFile(getBaseActivity(), file);
        }
    }

    /**
     * Called by the rename dialog once the file has been renamed; it relies on pendingPosition
     * from renameSelected, and models must not have been reloaded in between.
     */
    @Override
    public void onRenamed(File to) {
        // scan new path
        Intent scanner = new Intent(getActivity(), MediaScannerService.class);
        // The scanner service is given the new absolute path.
        scanner.putExtra("path", to.getAbsolutePath());
        getActivity().startService(scanner);
        // update item
        MediaModel item = models.get(pendingPosition);
        // The model is patched in place instead of reloading, so the row shows the new name and
        // path immediately.
        item.path = to.getAbsolutePath();
        item.displayName = to.getName();
        adapter.notifyDataSetChanged();
    }

    /**
     * keyAt(index) gives each selected adapter position, which indexes models. The chosen models
     * are kept in selectedModels so onCanceled can remove exactly those rows.
     */
    public void deleteSelected() {
        final List<File> files = new ArrayList<>();
        selectedModels = new ArrayList<>();

        for (int index = 0; index < selectableList.getSelectedPositions().size(); index++) {
            MediaModel model = models.get(selectableList.getSelectedPositions().keyAt(index));
            selectedModels.add(model);
            File file = new File(model.path);
            files.add(file);
        }
        FileActions.showDeleteDialog(getActivity(), files, this);
    }

    public void uploadSelected() {
        // The same list instance is reused across calls and cleared before it is refilled.
        if (selectedFiles == null) {
            selectedFiles = new ArrayList<>();
        } else {
            selectedFiles.clear();
        }
        for (int index = 0; index < selectableList.getSelectedPositions().size(); index++) {
            MediaModel model = models.get(selectableList.getSelectedPositions().keyAt(index));
            File file = new File(model.path);
            selectedFiles.add(file);
        }
        // "/" is passed as the upload destination.
        FileActions.showUploadConfirmDialog(getActivity(), "/", selectedFiles);
    }

    public void renameSelected() {
        // Only the first selected position is used, even when several items are selected.
        MediaModel model = models.get(selectableList.getSelectedPositions().keyAt(0));
        File file = new File(model.path);
        // This stores the index that onRenamed later uses to update the item.
        pendingPosition = models.indexOf(model);
        FileActions.showRenameDialog(getActivity(), file, this);
    }


    public void shareSelected() {
        List<String> choosedFiles = new ArrayList<>();
        for (int index = 0; index < selectableList.getSelectedPositions().size(); index++) {
            MediaModel model = models.get(selectableList.getSelectedPositions().keyAt(index));
            choosedFiles.add(model.path);
        }
        // Paths are passed as strings, along with the constant 0.
        FileActions.shareLocalFiles(getBaseActivity(), 0, choosedFiles);
    }

    public void openSelected() {
        // Like renameSelected, this acts on the first selected item only.
        MediaModel model = models.get(selectableList.getSelectedPositions().keyAt(0));
        File file = new File(model.path);
        FileActions.openFileExternally((Context) getBaseActivity(), file);
    }

    public void showProperties() {
        List<File> uploadFiles = new ArrayList<>();
        for (int index = 0; index < selectableList.getSelectedPositions().size(); index++) {
            MediaModel model = models.get(selectableList.getSelectedPositions().keyAt(index));
            File file = new File(model.path);
            uploadFiles.add(file);
        }
        FileActions.showPropertyDialog(getActivity(), uploadFiles, true);
    }

    @Override
    public void onRenameFailed() {
        UiUtil.showShortToast("重命名失败");
    }

    @Override
    public void onConfirmed() {

    }

    /**
     * Fewer than 50 selected models are removed from the list in place, while 50 or more trigger a
     * full loader reload; for example, 3 items are removed directly and 60 cause a reload.
     * FilesDeletedEvent is posted in both cases.
     */
    @Override
    public void onCanceled() {
        if (selectedModels.size() < 50) {
            models.removeAll(selectedModels);
            adapter.notifyDataSetChanged();
        } else {
            if (loader!=null){
                loader.onContentChanged();
            }
        }
        RxBus.getInstance().post(new FilesDeletedEvent());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getUserVisibleHint()){
            ((BaseActivity) getActivity()).getNavigationBar().startLoading();
        }
        // The LoaderManager calls onCreateLoader for this id and delivers the result to
        // onLoadFinished.
        getLoaderManager().initLoader(this.type, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing comes first, so events posted while the loader starts are not missed.
        subscribeEvents();
        fromType = getArguments().getInt("bundle_key_local_file_from_type", 24657);
        this.type = getArguments().getInt("type");
        // The loader is chosen before the view exists and is never rebuilt, so a changed fromType
        // needs a new fragment.
        loader = fromType == 24657 ?
                new MediaModelLoader(getActivity(), null, this.type) : new CloudMediaModelLoader(getActivity(), this.type);
        keyword = getArguments().getString("keyword","");
    }

    @Override
    public void onDestroy() {
        disposeAll();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The saved view mode is reapplied each time the fragment starts, so the layout follows a
        // preference that changed while it was stopped.
        switchLayout(AccountPreferences.getInstance().getFileShowBy());

        // A pending reload runs once, and only this fragment's flag is then reset.
        if (needsReload) {
            if (loader != null) {
                loader.onContentChanged();
            }
            needsReload = false;
        }
    }
}
