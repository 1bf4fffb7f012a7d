/*
 * Lists APK files in a multi-choice RecyclerView that can switch between a vertical list and a
 * four-column grid. A Loader supplies the files: ApkLoader when the from-type extra is 24657 or
 * missing, CloudApkLoader otherwise. onLoadFinished filters the result by the "keyword" extra.
 * Selected rows feed the bottom action bar, whose slots come from BottomActionBean, and delete and
 * rename dialogs report back through the Callback and RenameListener methods here. RxBus events
 * end action mode after a rename, or set needReload, which onStart consumes by telling the loader
 * its content changed.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.adapter.desktop.filemanager.LocalFileListAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileRenameDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.event.RenameConfirmEvent;
import com.wellelia.cloud.event.FileDeletedEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.loader.ApkLoader;
import com.wellelia.cloud.loader.CloudApkLoader;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.ui.BottomActionFactory;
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

public class ApkListActivity extends AbstractFileListActivity implements
        LoaderManager.LoaderCallbacks<List<FileItem>>, FileDeleteDialog.Callback, FileRenameDialog.RenameListener {

    /**
     * Rebuilt on every load by setupRecyclerView, so it always wraps the current apkList.
     */
    private LocalFileListAdapter apkAdapter;
    private MultiChoiceRecyclerView recyclerView;

    private Loader<List<FileItem>> apkLoader;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;
    /**
     * Set from Flag events and consumed in onStart, so the reload happens when the screen becomes
     * visible again, not while it is hidden.
     */
    private boolean needReload = false;
    /**
     * Each FileItem name holds a file path. Actions build File objects from it, and onRenamed
     * writes the new absolute path back into it.
     */
    private List<FileItem> apkList;
    private String keyword;
    /**
     * Filled by the DELETE action and read in onCanceled to decide between removing rows in place
     * and reloading.
     */
    private List<FileItem> itemsToDelete;
    private ApkListActivity.MultiChoiceCallback actionModeCallback;
    private int fromType;
    private BottomActionBean bottomActionBean;
    /**
     * Index in apkList of the item being renamed, remembered until onRenamed updates that row.
     */
    private int renamePosition;
    private List<File> uploadFiles;
    private View emptyView;

    /**
     * Both layout managers exist from initViews. The first visible position is read from the
     * outgoing manager before the swap and then restored on the incoming one, so the scroll
     * position carries over between list and grid.
     */
    @Override
    protected void onViewModeChanged(int newMode) {
        if (recyclerView == null) {
            return;
        }
        if (apkAdapter == null) {
            return;
        }

        // The list branch gives the adapter 16401 and the grid branch 16402; setupRecyclerView
        // uses the same mapping.
        if (newMode == VIEW_MODE_LIST) {
            int firstVisibleImgPos = gridLayoutManager.findFirstVisibleItemPosition();
            apkAdapter.setViewMode(16401);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(apkAdapter);
            linearLayoutManager.scrollToPositionWithOffset(firstVisibleImgPos, 0);
        } else {
            int firstVisibleImgPos = linearLayoutManager.findFirstVisibleItemPosition();
            apkAdapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(apkAdapter);
            gridLayoutManager.scrollToPositionWithOffset(firstVisibleImgPos, 0);
        }
    }

    /**
     * A confirmed rename ends multi-choice mode so the selection does not outlive the renamed row.
     */
    private void onApkRenameEvent(RenameConfirmEvent event) {
        if (actionModeCallback != null) {
            actionModeCallback.finishActionMode();
        }
    }

    private void onApkReloadEvent(Flag event) {
        needReload = event.isEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 24657. That same value selects the cloud APK actions here
        // and ApkLoader in onCreateLoader.
        fromType = getIntent().getIntExtra("bundle_key_local_file_from_type", 24657);
        bottomActionBean = fromType == 24657 ? new BottomActionFactory().getCloudActions(MediaTypes.MediaType.apk) : new BottomActionFactory().defaultActions();
        setContentView(R.layout.activity_apk_list);
        // Both subscriptions deliver on the main thread and are disposed together in onDestroy
        // through clearDisposables.
        addDisposables(RxBus.getInstance().observe(RenameConfirmEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<RenameConfirmEvent>() {
                    @Override
                    public void accept(RenameConfirmEvent event) throws Exception {
                        onApkRenameEvent(event);
                    }
                }
        ), RxBus.getInstance().observe(Flag.class).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<Flag>() {
                    @Override
                    public void accept(Flag event) throws Exception {
                        onApkReloadEvent(event);
                    }
                }
        ));
        getNavigationBar().showLoading();
        // 加载数据
        apkLoader = getSupportLoaderManager().initLoader(0, null, this);
        initViews();
    }

    protected void initViews() {
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(asFragmentActivity(),
                LinearLayoutManager.VERTICAL, false);
        // Grid mode shows four columns.
        gridLayoutManager = new GridLayoutManager(asFragmentActivity(), 4);
        spacingDecoration = new SpaceItemDecoration(getResources()
                .getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        emptyView = findView(R.id.emptyView);
        // An empty keyword means onLoadFinished keeps every loaded item.
        keyword = getIntent().getExtras().getString("keyword", "");
    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onContentChanged makes the loader load again, which ends in a fresh onLoadFinished. The
        // flag is then cleared so one Flag event causes at most one reload.
        super.refreshState();
        if (needReload) {
            if (apkLoader != null) {
                apkLoader.onContentChanged();
            }
            needReload = false;
        }
    }

    /**
     * Each of the five button handlers maps to the bottom action in the same slot, 0 to 4.
     * initActionButtons hides the buttons whose slot is null.
     */
    @Override
    protected void onFirstActionClick(View v) {
        onBottomActionClicked(bottomActionBean.getBottomActions()[0].getType());
    }

    @Override
    protected void onSecondActionClick(View v) {
        onBottomActionClicked(bottomActionBean.getBottomActions()[1].getType());
    }

    @Override
    protected void onThirdActionClick(View v) {
        onBottomActionClicked(bottomActionBean.getBottomActions()[2].getType());
    }

    @Override
    protected void onFourthActionClick(View v) {
        onBottomActionClicked(bottomActionBean.getBottomActions()[3].getType());
    }

    @Override
    protected void onFifthActionClick(View v) {
        onBottomActionClicked(bottomActionBean.getBottomActions()[4].getType());
    }

    /**
     * Selected positions are read with keyAt(i), which yields row positions that index apkList
     * directly. COPY and MOVE do nothing here.
     */
    private void onBottomActionClicked(BottomActionType type) {
        switch (type) {
            case COPY:
            case MOVE:
                break;
            case DELETE:
                List<File> files = new ArrayList<>();
                // The deleted items are remembered so that onCanceled can remove exactly these
                // rows.
                itemsToDelete = new ArrayList<>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    FileItem fileItem = apkList.get(recyclerView
                            .getSelectedPositions().keyAt(i));
                    itemsToDelete.add(fileItem);
                    files.add(new File(fileItem.getName()));
                }
                FileActions.showDeleteDialog(this, files, this);
                break;
            case SHARE:
                List<String> filePaths = new ArrayList<>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    FileItem tmp = apkList.get(recyclerView
                            .getSelectedPositions().keyAt(i));
                    filePaths.add(tmp.getName());
                }
                // Shares the selected files' paths, passing the fixed type value 4 to FileActions.
                FileActions.shareLocalFiles(this, 4, filePaths);
                break;
            case RENAME:
                // Rename acts only on the first selected position, whatever else is selected.
                FileItem fileItem = apkList.get(recyclerView
                        .getSelectedPositions().keyAt(0));
                File oldFile = new File(fileItem.getName());
                renamePosition = apkList.indexOf(fileItem);
                FileActions.showRenameDialog(ApkListActivity.this, oldFile, this);
                break;
            case UPLOAD:
                // The upload list is reused between clicks and cleared first, so only the current
                // selection is offered for upload to "/".
                if (uploadFiles == null) {
                    uploadFiles = new ArrayList<>();
                } else {
                    uploadFiles.clear();
                }
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    FileItem tmp = apkList.get(recyclerView
                            .getSelectedPositions().keyAt(i));
                    File f = new File(tmp.getName());
                    uploadFiles.add(f);
                }
                FileActions.showUploadConfirmDialog(this, "/", uploadFiles);
                break;
            case PROPERTY:
                List<File> properties = new ArrayList<>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    FileItem tmp = apkList.get(recyclerView
                            .getSelectedPositions().keyAt(i));
                    File f = new File(tmp.getName());
                    properties.add(f);
                }
                // The property dialog gets every selected file, with the flag set to true.
                FileActions.showPropertyDialog(this, properties, true);
                break;
            case MORE:
                showMoreActionsDialog();
                break;
        }
    }


    /**
     * Chooses the loader once per loader id from fromType, which onCreate sets before initLoader.
     */
    @Override
    public Loader<List<FileItem>> onCreateLoader(int id, Bundle args) {
        if (fromType == 24657) {
            return new ApkLoader(this);
        } else {
            return new CloudApkLoader(this);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<FileItem>> loader, List<FileItem> data) {
        Logger2.log("APKListActivity----------------onLoadFinished");
        // Without a keyword, apkList becomes the loader's own list. With a keyword, the list is
        // cleared and refilled with the items whose file name contains it, ignoring case. For
        // example, the keyword "map" keeps "/sdcard/Maps.apk" but drops "/sdcard/Tool.apk",
        // because only the last path segment is compared.
        if (apkList == null) {
            apkList = new ArrayList<>();
        } else {
            apkList.clear();
        }
        if (TextUtils.isEmpty(keyword)) {
            apkList = data;
        } else {
            Iterator iterator = data.iterator();
            while (iterator.hasNext()) {
                FileItem tmp = (FileItem) iterator.next();
                File file = new File(tmp.getName());
                if (TextUtil.containsIgnoreCase(file.getName(), keyword)) {
                    apkList.add(tmp);
                }
            }
        }
        getNavigationBar().hideLoading();
        // Each load replaces the adapter, the click listener and the multi-choice callback, so
        // none of them keeps a list from an older load.
        setupRecyclerView();
        // The empty view is shown whenever the filtered list has no items, including when the
        // keyword matched nothing.
        if (apkList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        apkAdapter = new LocalFileListAdapter(apkList);
        apkAdapter.setViewMode(getViewMode() == VIEW_MODE_LIST ? 16401 : 16402);
        apkAdapter.setHasStableIds(true);
        apkAdapter.setOnItemClickListener(new ItemClickListener(apkList));
        actionModeCallback = new MultiChoiceCallback(recyclerView);
        recyclerView.setLayoutManager(getViewMode() == VIEW_MODE_LIST ? linearLayoutManager : gridLayoutManager);
        recyclerView.setMultiChoiceListener(ApkListActivity.this, actionModeCallback);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(apkAdapter);
    }

    @Override
    public void onLoaderReset(Loader<List<FileItem>> loader) {
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.type_apk);
    }

    @Override
    public void onConfirmed() {
    }

    @Override
    public void onCanceled() {
        // Small deletions are removed in place; larger ones reload the list.
        if (itemsToDelete.size() < 50) {
            apkList.removeAll(itemsToDelete);
            apkAdapter.notifyDataSetChanged();
        } else {
            if (apkLoader != null) {
                apkLoader.onContentChanged();
            }
        }
        RxBus.getInstance().post(new FileDeletedEvent());
    }

    /**
     * Ties the action mode to this activity and keeps the bottom bar's mode in step with how many
     * rows are selected.
     */
    private class MultiChoiceCallback extends FileListActionModeCallback {

        public MultiChoiceCallback(MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return ApkListActivity.this;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean selected) {
            super.onItemCheckedStateChanged(position, selected);
            // Runs after the base class has updated the selection, so the count passed on already
            // includes this change.
            bottomActionBean.setModeByCount(recyclerView.getSelectedPositions().size());
        }
    }

    /**
     * Tapping a row opens that file with an external app. The list is captured when the listener
     * is built, which is why setupRecyclerView builds a new listener on each load.
     */
    private class ItemClickListener implements
            SelectableRecyclerAdapter.ItemClickListener {
        private List<FileItem> items;

        public ItemClickListener(List<FileItem> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(int position) {
            FileItem fileItem = items.get(position);
            FileActions.openFileExternally(ApkListActivity.this, new File(fileItem.getName()));
        }
    }

    private void showMoreActionsDialog() {
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this, bottomActionBean.getMoreActions(), bottomActionBean.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each dialog row's view id is used as its index into the more-actions array, and
                // the action then goes through the same switch as the bottom buttons.
                onBottomActionClicked(bottomActionBean.getMoreActions()[v.getId()].getType());
            }
        });
        dialog.show();
    }

    @Override
    protected void onSearch(String k) {
        // The current extras, including the from-type, are passed on with the new keyword, so the
        // search screen loads the same source and filters it.
        Intent intent = new Intent(this, ApkListSearchResultActivity.class);
        Bundle bundle = getIntent().getExtras();
        bundle.putString("keyword", k);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void initActionButtons(TextView... actions) {
        // Button i shows the icon and text of action slot i and is bound to it through bindView;
        // buttons whose slot is null are hidden.
        for (int i = 0; i < actions.length; i++) {
            if (bottomActionBean.getBottomActions()[i] != null) {
                actions[i].setCompoundDrawablesWithIntrinsicBounds(null,
                        ResourcesCompat.getDrawable(getResources(), bottomActionBean.getBottomActions()[i].getDrawableRes(), null), null, null);
                actions[i].setText(bottomActionBean.getBottomActions()[i].getTextRes());
                bottomActionBean.bindView(i, actions[i]);
            } else {
                actions[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRenamed(File f) {
        // MediaScannerService is asked to scan the new path. The row at renamePosition then takes
        // the new absolute path, so later actions use the renamed file.
        Intent intent = new Intent(this, MediaScannerService.class);
        intent.putExtra("path", f.getAbsolutePath());
        startService(intent);
        FileItem item = apkList.get(renamePosition);
        item.setName(f.getAbsolutePath());
        apkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRenameFailed() {
        UiUtil.showShortToast("重命名失败");
    }
}
