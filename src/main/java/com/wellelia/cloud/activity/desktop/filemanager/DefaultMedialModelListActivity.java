/*
 * A base screen that lists media rows from a support Loader in a MultiChoiceRecyclerView, shown
 * either as a list or as a four-column grid, with a bottom action bar that acts on the selected
 * rows. Subclasses must call setContentView first, which reads the source type and media type and
 * picks the action set, then initViews, then loadData. Each finished load refills items, filtered
 * by the intent's keyword, and rebuilds the adapter. Bottom buttons and the more menu all go
 * through handleBottomAction, which maps the recycler's selected positions to rows. The delete,
 * rename and DLNA dialogs report back through callbacks here, which either patch items in place or
 * make the loader reload.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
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
import com.wellelia.cloud.adapter.desktop.filemanager.MediaListAdapter;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.dialog.DLNASearchDialog;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog2;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileRenameDialog;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.event.ExitActionModeEvent;
import com.wellelia.cloud.event.FilesChangedEvent;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

public abstract class DefaultMedialModelListActivity extends AbstractFileListActivity
        implements LoaderManager.LoaderCallbacks<List<MediaModel>>, FileDeleteDialog.Callback, FileRenameDialog.RenameListener {
    /**
     * Read from the intent in setContentView, defaulting to 24657. It chooses cloud actions or
     * default actions and is passed on to the play and open helpers.
     */
    protected int fromType;
    /**
     * Replaced on every finished load, so clearSelection always ends the action mode that belongs
     * to the current adapter.
     */
    protected SelectionCallback selectionCallback;
    private MultiChoiceRecyclerView recyclerView;
    private MediaListAdapter adapter;
    /**
     * A single list that is created once and then cleared and refilled on each load, so the click
     * listeners and positions always refer to the current rows.
     */
    private List<MediaModel> items;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration spacingDecoration;

    /**
     * Holds the action slots for the bottom buttons and the more menu. Its mode follows the
     * selection count through SelectionCallback.
     */
    private BottomActionBean bottomActions;
    private View emptyView;
    private DLNASearchDialog dlnaDialog;
    private String keyword;
    /**
     * Rows handed to the delete dialog. onCanceled removes exactly these from items.
     */
    private List<MediaModel> pendingDeleteItems;
    /**
     * Reused between uploads; it is cleared before each new selection is collected.
     */
    private List<File> uploadFiles;

    /**
     * The index into items of the row being renamed. It is set when the rename dialog opens and
     * read back by onRenamed.
     */
    private int renamePosition;

    /**
     * Called on every finished load, so each load builds a new adapter and selection callback.
     * View mode VIEW_MODE_LIST means linear layout with adapter mode 16401; any other mode means grid with
     * 16402.
     */
    private void setupRecyclerView() {
        adapter = new MediaListAdapter(items);
        adapter.setViewMode(getViewMode() == VIEW_MODE_LIST ? 16401 : 16402);
        adapter.setHasStableIds(true);
        adapter.setOnItemClickListener(createAdapter(items));
        selectionCallback = new SelectionCallback(recyclerView);
        recyclerView.setLayoutManager(getViewMode() == VIEW_MODE_LIST ? linearLayoutManager : gridLayoutManager);
        recyclerView.setMultiChoiceListener(this,selectionCallback);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void showMoreMenu() {
        // The action behind a clicked item is found by using the clicked view's id as an index
        // into getMoreActions, so item ids must match array positions.
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this,bottomActions.getMoreActions(),bottomActions.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBottomAction(bottomActions.getMoreActions()[view.getId()].getType());
            }
        });
        dialog.show();
    }

    /**
     * Each case reads the recycler's selected positions, whose keys are indexes into items;
     * actions that need a single file take the entry at keyAt(0).
     */
    private void handleBottomAction(BottomActionType type) {
        MediaModel m;
        File f;
        switch (type) {
            case DELETE:
                List<File> files = new ArrayList<>();
                // pendingDeleteItems and files are built side by side; onCanceled later uses the
                // rows, while the dialog receives the files.
                pendingDeleteItems = new ArrayList<>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    MediaModel model = items.get(recyclerView.getSelectedPositions().keyAt(i));
                    pendingDeleteItems.add(model);
                    files.add(new File(model.path));
                }
                FileActions.showDeleteDialog(this, files, this);
                break;
            // Copy and move are accepted here but do nothing.
            case COPY:
            case MOVE:
                break;
            case UPLOAD:
                if(uploadFiles == null)
                    uploadFiles = new ArrayList<>();
                else
                    uploadFiles.clear();

                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    MediaModel model = items.get(recyclerView.getSelectedPositions().keyAt(i));
                    File file = new File(model.path);
                    uploadFiles.add(file);
                }
                // The selected files are offered for upload with "/" as the target path.
                FileActions.showUploadConfirmDialog(this, "/", uploadFiles);
                break;
            case PLAY:
                m = items.get(recyclerView.getSelectedPositions().keyAt(0));
                f = new File(m.path);
                // The extension is the text after the last dot: "song.mp3" gives "mp3", and a name
                // with no dot gives "", which is then looked up as the media type.
                MediaTypes.MediaType t = MediaTypes.getMediaType
                        (f.getName().lastIndexOf(".") == -1 ? "" : f.getName().substring(f.getName().lastIndexOf(".") + 1
                                ,f.getName().length()));
                // For audio, every selected file goes into one playlist that starts at the first
                // selected file. Any other type opens only that first file.
                if(t == MediaTypes.MediaType.audio) {
                    List<File> fileList = new ArrayList<>();
                    for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                        MediaModel model = items.get(recyclerView.getSelectedPositions().keyAt(i));
                        fileList.add(new File(model.path));
                    }
                    FileActions.playAudioPlaylist(this,f,fileList,fromType,f.getParent());
                }else {
                    FileActions.openMediaFile(this,f,fromType, f.getParent());
                }
                // Posting the event ends selection mode, both on this screen and on any other
                // screen that listens for it.
                RxBus.getInstance().post(new ExitActionModeEvent());
                break;
            case RENAME:
                m = items.get(recyclerView.getSelectedPositions().keyAt(0));
                f = new File(m.path);
                // The row is located again by object, and onRenamed will patch it at this index
                // once the dialog reports back.
                renamePosition = items.indexOf(m);
                FileActions.showRenameDialog(this, f, this);
                break;
            case SHARE:
                List<String> shareFiles = new ArrayList<>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    MediaModel model = items.get(recyclerView.getSelectedPositions().keyAt(i));
                    shareFiles.add(model.path);
                }
                FileActions.shareLocalFiles(this,4, shareFiles);
                break;
            case DLNA:
                dlnaDialog = DLNASearchDialog.newInstance();
                dlnaDialog.setCancelOutside(false);
                // Type 20031 tags this dialog, so its result comes back through onBind in the
                // 20031 case.
                dlnaDialog.setListener(this, 20031);
                dlnaDialog.show(getSupportFragmentManager(), "dialog_dlna_search");
                break;
            case PROPERTY:
                List<File> pfiles = new ArrayList<>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    MediaModel pm = items.get(recyclerView.getSelectedPositions().keyAt(i));
                    pfiles.add(new File(pm.path));
                }
                FileActions.showPropertyDialog(this, pfiles, true);
                break;
            case MORE:
                showMoreMenu();
                break;
            case OPEN_OTHERS:
                m = items.get(recyclerView.getSelectedPositions().keyAt(0));
                FileActions.openFileExternally(getContext(), new File(m.path));
                break;
        }
    }

    protected abstract SelectableRecyclerAdapter.ItemClickListener createAdapter(List<MediaModel> list);

    @Override
    protected void onViewModeChanged(int mode) {
        // A view mode change can arrive before the first load has built the views or the adapter,
        // and in that case it is ignored.
        if(recyclerView == null)
            return;

        if(adapter == null)
            return;

        if(mode == VIEW_MODE_LIST) {
            // The first visible position is taken from the outgoing manager and restored on the
            // incoming one. For example, if the grid starts at item 8, the list then starts at
            // item 8.
            int position = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16401);
            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is set again so that its views are rebound with the layout for the new
            // mode.
            recyclerView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<MediaModel>> loader) {

    }

    @Override
    public void onLoadFinished(Loader<List<MediaModel>> loader, List<MediaModel> data) {
        // The list is cleared rather than replaced, which keeps the same list instance that the
        // click listener holds.
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        // An empty keyword keeps every row. Otherwise only rows whose displayName passes
        // TextUtil.containsIgnoreCase with the keyword are kept.
        if(TextUtils.isEmpty(keyword)) {
            items.addAll(data);
        } else {
            for (MediaModel m : data) {
                if (TextUtil.containsIgnoreCase(m.displayName, keyword)) {
                    items.add(m);
                }
            }
        }
        getTitleBar().hideProgress();
        setupRecyclerView();
        // The empty view also appears when the keyword filter matches nothing.
        if(emptyView!=null)
            emptyView.setVisibility(items.size()==0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onFirstActionClick(View v) {
        // Each of the five button handlers dispatches the action in its own slot (0 to 4). Slots
        // that are null have their buttons hidden by initActionButtons.
        handleBottomAction(bottomActions.getBottomActions()[0].getType());
    }

    // dialog result callback
    @Override
    public void onBind(AlarmViewHelper viewHelper, BaseAlarmDialog dialog) {
        super.onBind(viewHelper, dialog);
        switch (dialog.getType()) {
            case 20031:
                // The file is captured now, from the current selection, so that posting
                // ExitActionModeEvent later, which clears the selection, cannot change which file
                // is sent.
                final File file = new File(items.get(recyclerView.getSelectedPositions().keyAt(0)).path);
                // When no DLNA devices are known, no picker is shown and the search dialog stays
                // open.
                if(!DlnaManager.getInstance().getDeviceList().isEmpty()) {
                    final List<Device> devices = DlnaManager.getInstance().getDeviceList();
                    // The names are built in the same order as devices, so a picked position
                    // selects the matching device.
                    List<String> deviceStrings = new ArrayList<>();
                    for (int i = 0; i < devices.size(); i++) {
                        deviceStrings.add(DlnaDeviceUtils.getDeviceName(devices.get(i)));
                    }

                    new LinearBottomSheetDialog2(this, deviceStrings, false,
                            new LinearBottomSheetDialog2.ItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    DlnaManager.getInstance().setSelectedDevice(devices.get(position));
                                    RxBus.getInstance().post(new ExitActionModeEvent());

                                    dlnaDialog.dismiss();

                                    MediaTypes.MediaType t = MediaTypes.getMediaType
                                            (file.getName().lastIndexOf(".") == -1 ? "" : file.getName().substring(file.getName().lastIndexOf(".") + 1
                                                    ,file.getName().length()));
                                    // Images go to viewImageAutoDlna with 128 and the intent's
                                    // bucket_id, and videos are cast. Other types only get the
                                    // device selected and the dialogs closed.
                                    if(t == MediaTypes.MediaType.image) {
                                        FileActions.viewImageAutoDlna(DefaultMedialModelListActivity.this, file,
                                                128, getIntent().getStringExtra("bucket_id"), null);
                                    }else if(t == MediaTypes.MediaType.video) {
                                        FileActions.castToDlna(DefaultMedialModelListActivity.this,file,true);
                                    }
                                }
                            }).show();
                }
                break;
        }
    }

    @Override
    public void onRenamed(File file) {
        // MediaScannerService is told about the new path, while the row itself is patched in place
        // instead of reloading the list.
        Intent intent = new Intent(this, MediaScannerService.class);
        intent.putExtra("path",file.getAbsolutePath());
        startService(intent);

        MediaModel model = items.get(renamePosition);
        model.path = file.getAbsolutePath();
        model.displayName = file.getName();
        adapter.notifyDataSetChanged();
    }

    protected abstract Loader<List<MediaModel>> getLoader();

    @Override
    protected void initActionButtons(TextView... textViews) {
        // The bottom actions must have at least as many slots as there are text views, and a null
        // slot hides its button.
        for(int i=0;i<textViews.length;i++) {
            if(bottomActions.getBottomActions()[i]!=null) {
                textViews[i].setCompoundDrawablesWithIntrinsicBounds(null,
                        ResourcesCompat
                                .getDrawable(getResources(), bottomActions.getBottomActions()[i].getDrawableRes(), null)
                        ,null,null);
                textViews[i].setText(bottomActions.getBottomActions()[i].getTextRes());
                bottomActions.bindView(i, textViews[i]);
            }else {
                textViews[i].setVisibility(View.GONE);
            }

        }
    }

    @Override
    protected void onSecondActionClick(View v) {
        handleBottomAction(bottomActions.getBottomActions()[1].getType());
    }

    @Override
    protected void onThirdActionClick(View v) {
        handleBottomAction(bottomActions.getBottomActions()[2].getType());
    }

    @Override
    protected void onFourthActionClick(View v) {
        handleBottomAction(bottomActions.getBottomActions()[3].getType());
    }

    @Override
    protected void onFifthActionClick(View v) {
        handleBottomAction(bottomActions.getBottomActions()[4].getType());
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
        // Fewer than 50 pending rows, say 3, are removed from items and redrawn in place. With 50
        // or more, or with none recorded, the loader reloads everything instead.
        if(pendingDeleteItems!=null && pendingDeleteItems.size() < 50) {
            items.removeAll(pendingDeleteItems);
            adapter.notifyDataSetChanged();
        }else {
            if(getLoader() != null)
                getLoader().onContentChanged();
        }
        // Other screens learn of the change through FilesChangedEvent, whichever branch ran above.
        RxBus.getInstance().post(new FilesChangedEvent());
    }

    protected void initViews() {
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getContext(), 4);
        spacingDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        emptyView = findView(R.id.emptyView);

        // The intent must carry extras; a missing "keyword" reads as "", which turns filtering
        // off.
        keyword = getIntent().getExtras().getString("keyword","");
        getTitleBar().setTitle((CharSequence) getTitleText());
    }

    @Override
    protected void onStart() {
        super.onStart();
        super.refreshState();
    }

    protected void loadData() {
        getTitleBar().showProgress();
        // Loader id 0 with this activity as callbacks; if a loader with id 0 already exists, the
        // LoaderManager reuses it instead of creating a new one.
        getSupportLoaderManager().initLoader(0,null,this);
    }

    protected void clearSelection() {
        // Before the first load no callback exists, so there is no action mode to end.
        if(selectionCallback != null)
            selectionCallback.finishActionMode();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Both fields are set before super.setContentView, so fromType and bottomActions are ready
        // for everything that runs after inflation.
        fromType = getIntent().getIntExtra("bundle_key_local_file_from_type", 24657);
        MediaTypes.MediaType t = (MediaTypes.MediaType) getIntent().getSerializableExtra("media_type");
        if(t == null)
            t = MediaTypes.MediaType.other;

        // The default source 24657 gets the cloud actions for the media type, and any other source
        // gets the default actions.
        bottomActions = fromType==24657 ?
                new BottomActionFactory().getCloudActions(t) :
                new BottomActionFactory().defaultActions();
        super.setContentView(layoutResID);
    }

    private class SelectionCallback extends FileListActionModeCallback {

        public SelectionCallback(MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            return DefaultMedialModelListActivity.this;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean checked) {
            super.onItemCheckedStateChanged(position, checked);
            // After each check or uncheck, the action bar mode is updated from the new selected
            // count.
            bottomActions.setModeByCount(recyclerView.getSelectedPositions().size());
        }
    }
}
