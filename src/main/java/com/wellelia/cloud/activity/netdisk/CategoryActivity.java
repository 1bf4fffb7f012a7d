/*
 * Lists the files of one category under a path, page by page, either from the user's own netdisk
 * or, when the bundle_key_from extra is 2, from a shared device described by a parcelled
 * FileList.DataBean. initViews reads the intent extras, builds the adapter and both layout
 * managers, shows cached rows from the local database, then calls loadData, which picks one of
 * four loaders by whether a keyword is set and by fromKey. Each loader adds its page to the
 * adapter, sets hasMore and the next page number, and hides the title-bar spinner; the endless
 * scroll listener calls loadData again while hasMore holds. Bottom-bar and dialog clicks go
 * through performBottomAction, which reads the current selection from the recycler view. RxBus
 * events either clear the selection or mark the list for a reload on the next onStart.
 */
package com.wellelia.cloud.activity.netdisk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.activity.AbstractFileListActivity;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.BottomMoreActionDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.ClearSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.localdb.CloudFileUtils;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.request2.CategoryListRequest;
import com.wellelia.cloud.retrofit.file.request.CategoryFileListRequest;
import com.wellelia.cloud.retrofit.file.request.SearchRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;
import com.wellelia.cloud.widget.recyclerview.SelectableRecyclerAdapter;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

/**
 * Paging state (page, hasMore) and source state (fromKey, groupId, dataBean, currentPath, type,
 * keyword) are set in initViews or by the loaders and read by every loader and bottom action, so
 * these fields must be filled before loadData runs.
 */
public class CategoryActivity extends AbstractFileListActivity {

    private MultiChoiceRecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private SpaceItemDecoration itemDecoration;
    private NetdiskFileAdapter adapter;
    private EndlessScrollListener scrollListener;
    private MultiChoiceListener multiChoiceListener;
    private BottomActionBean bottomActions;

    private String title;
    private String currentPath;
    private int type;
    private String keyword;
    /**
     * Next page to request, starting at 1; each successful load sets it to the server's page plus
     * one, e.g. a reply for page 3 leaves 4, and refresh puts it back to 1. In the category
     * loaders a value of 1 also means the reply replaces the adapter contents instead of being
     * appended.
     */
    private int page = 1;
    /**
     * Derived as records > page_size * page from the reply: with 45 records and a page size of 20,
     * page 2 gives 45 > 40, so one more page is fetched; page 3 gives 45 > 60, false, and
     * scrolling stops loading. It starts false, so only a successful reply can enable paging.
     */
    private boolean hasMore = false;
    /**
     * Set from Flag events and consumed in onStart, which reloads from page 1 and clears it.
     */
    private boolean needRefresh = false;
    private View emptyView;
    /**
     * The value 2 selects the shared-device path (FileActions3, NetdiskFileApi, dataBean and
     * permission checks); every other value, including a missing extra read as 0, selects the
     * own-netdisk path.
     */
    private int fromKey;
    private int groupId;
    /**
     * Read only when fromKey is 2; its first hardware entry supplies the id and key pair sent with
     * every shared request, and it is passed to buildFullPath and to the permission checks.
     */
    private FileList.DataBean dataBean;

    /**
     * Opens a tapped row, passing the whole adapter list so the opened page receives the row's
     * siblings too; the shared-device path also passes groupId, dataBean and currentPath.
     */
    private class ItemClickListener implements SelectableRecyclerAdapter.ItemClickListener {
        private NetdiskFileAdapter adapter;

        public ItemClickListener(NetdiskFileAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(int position) {
            GetFileList.CloudFileBean bean = adapter.getFile(position);
            if (fromKey == 2) {
                FileActions3.openCloudFile(CategoryActivity.this,groupId, dataBean, currentPath, bean, adapter.getFiles(), 8192);
            } else {
                FileActions2.openByCategory(CategoryActivity.this, bean, adapter.getFiles(), 16);
            }
        }

    }

    /**
     * Connects the recycler view's action mode to the bottom bar, recounting the checked rows on
     * every change.
     */
    private class MultiChoiceListener extends AbstractFileListActivity.FileListActionModeCallback {

        public MultiChoiceListener(MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
        }

        protected AbstractFileListActivity getFileActivity() {
            return CategoryActivity.this;
        }

        @Override
        public void onItemCheckedStateChanged(int position, boolean checked) {
            super.onItemCheckedStateChanged(position, checked);
            // setModeByCount switches the bar for the new count, then updateBottomMode sets mode 1
            // and gives slot 4 mode 1 only when exactly one row is checked, 0 otherwise.
            bottomActions.setModeByCount(recyclerView.getSelectedPositions().size());
            updateBottomMode(recyclerView.getSelectedPositions().size());
        }

        @Override
        protected AbstractActionModeActivity getActivity() {
            // Both getters return this activity, so the base callback can reach it in either role.
            return getFileActivity();
        }

    }

    /**
     * Resetting page and emptying the adapter before loading makes the next success start from an
     * empty list; used after deleting 50 or more rows and by onStart when needRefresh is set.
     */
    private void refresh() {
        page = 1;
        adapter.clearFiles();
        loadData();
    }

    /**
     * The dialog reports a click through the clicked view's id, which is used as an index into
     * getMoreActions(), so those ids must match that array's positions.
     */
    private void showMoreActions() {
        BottomMoreActionDialog dialog = new BottomMoreActionDialog(this, bottomActions.getMoreActions(),
                bottomActions.isMultiMode());
        dialog.setItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performBottomAction(bottomActions.getMoreActions()[v.getId()].getType());
            }
        });
        dialog.show();
    }

    /**
     * Builds the list by walking the selection's keys, which are adapter positions, and hands it
     * to the move page.
     */
    private void moveSelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.openMovePage(this, null, selected);
    }

    /**
     * On the shared path permission 8 on dataBean is checked first; without it a toast is shown
     * and nothing is shared.
     */
    private void shareSelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        if (fromKey == 2){
            if (!FileActions3.hasPermission(dataBean, 8)) {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
            FileActions3.showShareCloudFileDialog(getSupportFragmentManager(), selected, dataBean);
        }else{
            FileActions2.shareFiles(this, selected);
        }

    }

    private void copySelected() {
        List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
            selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
        }
        FileActions2.openCopyPage(this, null, selected);
    }

    /**
     * OPEN_OTHERS, PROPERTY, RENAME and PLAY read keyAt(0), the first checked position, so they
     * need at least one checked row; MOVE, SHARE, COPY, DELETE and DOWNLOAD act on every checked
     * row.
     */
    private void performBottomAction(BottomActionType type) {
        switch (type) {
            case MORE:
                showMoreActions();
                break;
            case MOVE:
                moveSelected();
                break;
            case SHARE:
                shareSelected();
                break;
            case COPY:
                copySelected();
                break;
            case OPEN_OTHERS:
                FileActions2.openWithExternalApp(this, adapter.getFile(recyclerView.getSelectedPositions().keyAt(0)));
                break;
            case PROPERTY:
                if (fromKey == 2){
                    FileActions3.showFileProperty(getSupportFragmentManager(), adapter.getFile(recyclerView.getSelectedPositions().keyAt(0)));
                }else{
                    FileActions2.showFileProperty(this, adapter.getFile(recyclerView.getSelectedPositions().keyAt(0)));
                }

                break;
            case RENAME:
                // A rename changes the bean held by the adapter and redraws the list, so no reload
                // is needed; on the shared path permission 2 is checked before the dialog opens.
                final GetFileList.CloudFileBean bean = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));
                if (fromKey == 2){
                    if (!FileActions3.hasPermission(dataBean, 2)) {
                        UiUtil.showShortToast("没有文件修改权限");
                        return;
                    }
                    FileActions3.showRenameDialog(getSupportFragmentManager(), bean, dataBean, new FileRenameDialog.OnRenameListener() {
                        @Override
                        public void onRenamed(String newName) {
                            bean.setName(newName);
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure() {
                            super.onFailure();
                        }
                    });
                }else{
                    FileActions2.showRenameDialog(CategoryActivity.this, bean, new FileRenameDialog.OnRenameListener() {

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onRenamed(String newName) {
                            bean.setName(newName);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case DELETE:
                // The checked rows are copied into a final list because the dialog callbacks run
                // later and update the adapter from that copy.
                final List<GetFileList.CloudFileBean> selected = new ArrayList<GetFileList.CloudFileBean>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    selected.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
                }
                if (fromKey == 2){
                    if (!FileActions3.hasPermission(dataBean, 2)) {
                        UiUtil.showShortToast("没有文件修改权限");
                        return;
                    }
                    // Both button listeners given to the shared-device delete dialog apply the
                    // same list update.
                    FileActions3.showDeleteFileDialog(getSupportFragmentManager(), dataBean, selected, currentPath, new OnDialogFragmentButtonClickListener() {
                                @Override
                                public boolean onButtonClick(View view) {
                                    // Fewer than 50 deleted rows are removed from the adapter in
                                    // place; 50 or more reload from page 1. For example 49 rows
                                    // are removed locally, while 50 trigger refresh.
                                    if (selected.size() < 50) {
                                        adapter.removeFiles(selected);
                                    } else {
                                        refresh();
                                    }
                                    return true;
                                }
                            }, new OnDialogFragmentButtonClickListener() {
                                @Override
                                public boolean onButtonClick(View view) {
                                    if (selected.size() < 50) {
                                        adapter.removeFiles(selected);
                                    } else {
                                        refresh();
                                    }
                                    return true;
                                }
                            }
                    );
                }else{
                    FileActions2.showDeleteDialog(CategoryActivity.this, null, selected, new OnDialogFragmentButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View view) {
                            if (selected.size() < 50) {
                                adapter.removeFiles(selected);
                            } else {
                                refresh();
                            }
                            return true;
                        }
                    });
                }


                break;
            case DOWNLOAD:
                // On the shared path permission 8 must be held, otherwise a toast is shown and the
                // method returns before the selection is cleared.
                final List<GetFileList.CloudFileBean> seleccted = new ArrayList<GetFileList.CloudFileBean>();
                for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                    seleccted.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
                }
                if (fromKey == 2){
                    if (!FileActions3.hasPermission(dataBean, 8)) {
                        UiUtil.showShortToast("没有文件下载权限");
                        return;
                    }
                    FileActions3.downloadCloudFiles(this, dataBean, seleccted);

                }else{
                    FileActions2.downloadFiles(this, seleccted);
                }
                // Posting ClearSelectionEvent reaches this screen's own subscriber, which finishes
                // action mode once the download has been handed off.
                RxBus.getInstance().post(new ClearSelectionEvent());
                break;
            case PLAY:
                // Audio plays as a playlist of every checked row starting from the first; on the
                // shared path other media types do nothing, while on the own-netdisk path they
                // open through openByCategory with the full adapter list.
                GetFileList.CloudFileBean bean2 = adapter.getFile(recyclerView.getSelectedPositions().keyAt(0));
                if (fromKey == 2){
                    if (MediaTypes.fromCategory(bean2.getCategory()) == MediaTypes.MediaType.audio){
                        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
                        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                            list.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
                        }
                        FileActions3.playCloudAudioList(this, groupId, dataBean, bean2, list, 8192);
                    }
                }else{
                    if (MediaTypes.fromCategory(bean2.getCategory()) == MediaTypes.MediaType.audio){
                        List<GetFileList.CloudFileBean> list = new ArrayList<GetFileList.CloudFileBean>();
                        for (int i = 0; i < recyclerView.getSelectedPositions().size(); i++) {
                            list.add(adapter.getFile(recyclerView.getSelectedPositions().keyAt(i)));
                        }
                        FileActions2.playAudioPlaylist(CategoryActivity.this, bean2, list, 16, currentPath);
                    }else{
                        FileActions2.openByCategory(CategoryActivity.this, bean2, adapter.getFiles(), 16);
                    }

                }
                // Reached for every media type, so the selection is cleared even when the shared
                // path opened nothing.
                RxBus.getInstance().post(new ClearSelectionEvent());
                break;
        }

    }

    /**
     * A Flag with isEnabled false also cancels a reload that an earlier Flag had requested.
     */
    private void onRefreshEvent(Flag event) {
        needRefresh = event.isEnabled();
    }

    private void onClearSelectionEvent(ClearSelectionEvent event) {
        // Guarded for the case where initViews has not yet created the listener.
        if (multiChoiceListener != null) {
            multiChoiceListener.finishActionMode();
        }
    }

    /**
     * For example a count of 1 gives slot 4 mode 1, while 0 or 3 give mode 0. Slot 4 is the fifth
     * button, the one onFifthActionClick reads.
     */
    private void updateBottomMode(int count) {
        bottomActions.setMode(1);
        bottomActions.getBottomActions()[4]
                .setMode(count != 1 ? 0 : 1);
    }

    @Override
    protected void onSearch(String keyword) {
        // Forwards the extras this screen was started with plus the new keyword, so the result
        // page opens with the same path, type, source and dataBean.
        Intent i = new Intent(this, CategorySearchResultActivity.class);
        Bundle b = getIntent().getExtras();
        b.putString("keyword", keyword);
        i.putExtras(b);
        startActivity(i);
    }

    private void loadData() {
        // Each loader hides the spinner on finish or error; an empty keyword means a category
        // listing, anything else a search.
        getTitleBar().showLoading();
        if (TextUtils.isEmpty(keyword)) {
            if (fromKey == 2){
                loadShareCategory();
            }else{
                loadNetdiskCategory();
            }
        } else {
            if (fromKey == 2){
                loadShareSearch();
            } else {
                loadNetdiskSearch();
            }
        }
    }

    /**
     * Search replies are always appended, even for page 1, and are not written to the local
     * database.
     */
    private void loadNetdiskSearch() {

        SearchRequest request = new SearchRequest(currentPath, keyword, new int[]{type}, page);
        RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                if (scrollListener != null) {
                    scrollListener.finishLoading();
                }
                getTitleBar().hideLoading();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                NetdiskSearch netdiskSearch = (NetdiskSearch) response.getData();
                adapter.addFiles(netdiskSearch.getList());
                hasMore = netdiskSearch.getRecords() > netdiskSearch.getPage_size() * netdiskSearch.getPage();
                page = netdiskSearch.getPage() + 1;
                if (inActionMode){
                    multiChoiceListener.refreshSelection();
                }
                // The empty view is shown only when the adapter holds no rows after this page has
                // been added.
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The id and keys come from the first hardware entry, so dataBean needs a non-empty hardware
     * list before a shared search starts.
     */
    private void loadShareSearch() {

        final String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        final String pubkey = dataBean.getHardware_id().get(0).getPubkey();
        final String prikey = dataBean.getHardware_id().get(0).getPrikey();

        com.wellelia.cloud.retrofit.request2.SearchRequest request = new com.wellelia.cloud.retrofit.request2.SearchRequest(hardwareId, pubkey, prikey, currentPath, keyword, page, new int[]{type}, null);
        NetdiskFileApi.getInstance()
                .searchNetdisk(request)
                .flatMap(new Function<NetdiskSearch, Publisher<NetdiskSearch>>() {
                    @Override
                    public Publisher<NetdiskSearch> apply(final NetdiskSearch netdiskSearch) throws Exception {
                        // For a non-empty list every path is rewritten with buildFullPath, then
                        // buffer(size) gathers the beans back into one list that replaces the list
                        // on the same reply object; a null or empty list passes through unchanged.
                        if (netdiskSearch.getList() != null && !netdiskSearch.getList().isEmpty()) {
                            // Resolve each file path against the shared device
                            return Flowable.fromIterable(netdiskSearch.getList()).map(new Function<GetFileList.CloudFileBean, GetFileList.CloudFileBean>() {
                                @Override
                                public GetFileList.CloudFileBean apply(GetFileList.CloudFileBean fileBean) throws Exception {
                                    fileBean.setPath(UrlBuilder.buildFullPath(dataBean, fileBean.getPath()));
                                    return fileBean;
                                }
                            }).buffer(netdiskSearch.getList().size())
                                    .flatMap(new Function<List<GetFileList.CloudFileBean>, Publisher<NetdiskSearch>>() {
                                        @Override
                                        public Publisher<NetdiskSearch> apply(List<GetFileList.CloudFileBean> cloudFileBeens) throws Exception {
                                            netdiskSearch.setList(cloudFileBeens);
                                            return Flowable.just(netdiskSearch);
                                        }
                                    });
                        } else {
                            return Flowable.just(netdiskSearch);
                        }
                    }
                })
                .compose(applySchedulers())
                .subscribe(new Consumer<NetdiskSearch>() {
                    @Override
                    public void accept(NetdiskSearch netdiskSearch) throws Exception {
                        // Runs on the scheduler chosen by applySchedulers and updates the same
                        // paging fields as the own-netdisk callbacks.
                        adapter.addFiles(netdiskSearch.getList());
                        hasMore = netdiskSearch.getRecords() > netdiskSearch.getPage_size() * netdiskSearch.getPage();
                        page = netdiskSearch.getPage() + 1;
                        if (inActionMode) {
                            multiChoiceListener.refreshSelection();
                        }
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                    }
                }, new Consumer<Throwable>() {
                    // An error only clears the loading state; page and hasMore keep their values,
                    // so the next load asks for the same page again.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getTitleBar().hideLoading();
                    }
                },  new Action() {
                    // On completion the loading state is cleared after the success consumer has
                    // run.
                    @Override
                    public void run() throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getTitleBar().hideLoading();
                    }
                });

    }

    /**
     * Page 1 replaces the adapter contents, dropping the cached rows loadLocalFiles put there,
     * with a null list turned into an empty one; every page is then saved through reportCategory.
     */
    private void loadNetdiskCategory() {
        CategoryFileListRequest request = new CategoryFileListRequest(new int[]{type}, currentPath, page, true);
        RetrofitClient.getLocalSecure().execute(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                if (scrollListener != null) {
                    scrollListener.finishLoading();
                }
                getTitleBar().hideLoading();
            }

            @Override
            public void onSuccess(BaseResponse response) {
                GetFileList data = (GetFileList) response.getData();
                if (page == 1) {
                    adapter.setFiles(data.getList() != null ? data.getList() : new ArrayList<GetFileList.CloudFileBean>());
                } else {
                    adapter.addFiles(data.getList());
                }
                reportCategory(data.getList(), page);
                // hasMore and page are derived from the page number in the reply, not from the
                // field that was sent.
                hasMore = data.getRecords() > data.getPage_size() * data.getPage();
                page = data.getPage() + 1;
                if (inActionMode) {
                    multiChoiceListener.refreshSelection();
                }
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onViewModeChanged(int viewMode) {

        // Returns before initViews has built the list and both managers.
        if (recyclerView == null) {
            return;
        }

        // VIEW_MODE_LIST pairs the linear manager with adapter mode 16401; any other value pairs the grid
        // with 16402, as in initViews.
        if (viewMode == VIEW_MODE_LIST) {
            // The first visible position is read from the manager being left and the new manager
            // scrolls to it, so the top row stays in view across the switch.
            int topPosition = gridLayoutManager.findFirstVisibleItemPosition();

            adapter.setViewMode(16401);
            recyclerView.setLayoutManager(linearLayoutManager);
            // The adapter is set again after the manager change so its rows are bound once more in
            // the new mode.
            recyclerView.setAdapter(adapter);

            linearLayoutManager.scrollToPositionWithOffset(topPosition, 0);

            if (scrollListener == null) {
                return;
            }
            // Keeps the endless scroll listener on the manager the list now uses.
            scrollListener.setLayoutManager(linearLayoutManager);

        } else {
            int topPosition = linearLayoutManager.findFirstVisibleItemPosition();

            adapter.setViewMode(16402);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);

            gridLayoutManager.scrollToPositionWithOffset(topPosition, 0);

            if (scrollListener == null) {
                return;
            }
            scrollListener.setLayoutManager(gridLayoutManager);

        }

    }

    @Override
    protected void initActionButtons(TextView... views) {
        // Button i shows slot i of getBottomActions(), so that array needs at least as many
        // entries as there are views; a null slot hides its button instead of binding it.
        for (int i = 0; i < views.length; i++) {
            if (bottomActions.getBottomActions()[i] != null) {
                views[i].setCompoundDrawablesWithIntrinsicBounds(null,
                        ResourcesCompat.getDrawable(getResources(), bottomActions.getBottomActions()[i].getDrawableRes(), null),
                        null, null);
                views[i].setText(bottomActions.getBottomActions()[i].getTextRes());
                bottomActions.bindView(i, views[i]);
            } else {
                views[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onFirstActionClick(View view) {
        // Each of the five handlers runs the slot with its own index, so the order of the
        // factory's array sets which action each button performs.
        performBottomAction(bottomActions.getBottomActions()[0].getType());
    }

    @Override
    protected void onSecondActionClick(View view) {
        performBottomAction(bottomActions.getBottomActions()[1].getType());
    }

    @Override
    protected void onThirdActionClick(View view) {
        performBottomAction(bottomActions.getBottomActions()[2].getType());
    }

    @Override
    protected void onFourthActionClick(View view) {
        performBottomAction(bottomActions.getBottomActions()[3].getType());
    }

    @Override
    protected void onFifthActionClick(View view) {
        performBottomAction(bottomActions.getBottomActions()[4].getType());
    }

    @Override
    protected String getTitleText() {
        return title;
    }

    protected void initViews() {
        // Order matters here: the extras, fromKey, dataBean and bottomActions must all be set
        // before the final loadData call, which reads them.
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(getContext(), 4);
        itemDecoration = new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.recycler_view_grid_spacing));
        emptyView = findView(R.id.emptyView);

        adapter = new NetdiskFileAdapter(this);
        // The adapter mode follows the saved view mode: VIEW_MODE_LIST gives 16401, anything else 16402,
        // matching the chosen layout manager.
        adapter.setViewMode(getViewMode() == VIEW_MODE_LIST ? 16401 : 16402);
        // Stable ids are turned on before the adapter is attached to the list.
        adapter.setHasStableIds(true);
        adapter.setOnItemClickListener(new ItemClickListener(adapter));

        multiChoiceListener = new MultiChoiceListener(recyclerView);

        // The layout manager and the scroll listener both follow the same getViewMode() test as
        // the adapter mode, so all three agree from the start.
        recyclerView.setLayoutManager(getViewMode() == VIEW_MODE_LIST ? linearLayoutManager : gridLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setMultiChoiceListener(this, multiChoiceListener);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        scrollListener = new EndlessScrollListener(getViewMode() == VIEW_MODE_LIST ? linearLayoutManager : gridLayoutManager) {
            @Override
            public void onLoadMore() {
                // More pages load only while hasMore is true; it begins false and each successful
                // reply sets it again.
                if (hasMore) {
                    loadData();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        Bundle b = getIntent().getExtras();
        // The title falls back to "/" when the extra is missing.
        title = b.getString("cagtegorytitle", "/");
        currentPath = b.getString("currentpath");
        type = b.getInt("type");
        // A missing keyword becomes the empty string, which makes loadData choose a category
        // listing.
        keyword = getIntent().getExtras().getString("keyword", "");

        fromKey = b.getInt("bundle_key_from");
        groupId = b.getInt("groupId");
        dataBean = b.getParcelable("dataBean");

        // fromKey 2 takes getLocalActions, other values getTransferActions, both built for the
        // media type derived from the category number.
        if (fromKey == 2){
            bottomActions = new BottomActionFactory().getLocalActions(MediaTypes.fromCategory(type));
        }else{
            bottomActions = new BottomActionFactory().getTransferActions(MediaTypes.fromCategory(type));
        }


        if (TextUtils.isEmpty(keyword)) {
            // With a keyword set the title text is not set here.
            getTitleBar().setTitleText((CharSequence) title);
        }

        // page is still 1 at this point, so cached rows appear only for a category listing and are
        // replaced when the first network page arrives.
        if (page == 1 && TextUtils.isEmpty(keyword)) {
            loadLocalFiles();
        }

        loadData();
    }

    void loadLocalFiles() {
        // Reads the cached rows for this path and type using the same 6 that reportCategory and
        // deleteFileList use, so it finds what the category loaders stored.
        List<GetFileList.CloudFileBean> files = CloudFileUtils.loadFileList(currentPath, type, 6);
        adapter.setFiles(files);
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadShareCategory() {
        // Like loadShareSearch, this takes the id and keys from the first hardware entry of
        // dataBean.
        final String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        final String pubkey = dataBean.getHardware_id().get(0).getPubkey();
        final String prikey = dataBean.getHardware_id().get(0).getPrikey();

        CategoryListRequest request = new CategoryListRequest(new int[]{type}, currentPath, hardwareId, pubkey, prikey, page, true);
        NetdiskFileApi.getInstance()
                .getFileList(request)
                .flatMap(new Function<GetFileList, Publisher<GetFileList>>() {
                    @Override
                    public Publisher<GetFileList> apply(final GetFileList getFileList) throws Exception {
                        // Same path rewrite as in loadShareSearch: each bean gets its full path
                        // and buffer(size) rebuilds the list on the same reply object before it
                        // reaches the adapter.
                        if (getFileList.getList() != null && !getFileList.getList().isEmpty()) {
                            // Resolve each file path against the shared device
                            return Flowable.fromIterable(getFileList.getList()).map(new Function<GetFileList.CloudFileBean, GetFileList.CloudFileBean>() {
                                @Override
                                public GetFileList.CloudFileBean apply(GetFileList.CloudFileBean fileBean) throws Exception {
                                    fileBean.setPath(UrlBuilder.buildFullPath(dataBean, fileBean.getPath()));
                                    return fileBean;
                                }
                            }).buffer(getFileList.getList().size())
                                    .flatMap(new Function<List<GetFileList.CloudFileBean>, Publisher<GetFileList>>() {
                                        @Override
                                        public Publisher<GetFileList> apply(List<GetFileList.CloudFileBean> cloudFileBeens) throws Exception {
                                            getFileList.setList(cloudFileBeens);
                                            return Flowable.just(getFileList);
                                        }
                                    });
                        } else {
                            return Flowable.just(getFileList);
                        }
                    }
                })
                .compose(applySchedulers())
                .subscribe(new Consumer<GetFileList>() {
                    @Override
                    public void accept(GetFileList getFileList) throws Exception {
                        // Page 1 replaces the cached rows and later pages are appended; the page
                        // is then stored through reportCategory before page advances.
                        if (page == 1) {
                            adapter.setFiles(getFileList.getList() != null ? getFileList.getList() : new ArrayList<GetFileList.CloudFileBean>());
                        } else {
                            adapter.addFiles(getFileList.getList());
                        }
                        reportCategory(getFileList.getList(), page);
                        hasMore = getFileList.getRecords() > getFileList.getPage_size() * getFileList.getPage();
                        page = getFileList.getPage() + 1;
                        if (inActionMode) {
                            multiChoiceListener.refreshSelection();
                        }
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                    }
                }, new Consumer<Throwable>() {
                    // An error leaves page and hasMore unchanged and only clears the loading
                    // state.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getTitleBar().hideLoading();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getTitleBar().hideLoading();

                    }
                });

    }

	// Stores the loaded page in the local database off the main thread
	void reportCategory(final List<GetFileList.CloudFileBean> files, final int page) {

		// Page 1 calls deleteFileList before saving; later pages only save. A null list saves
		// nothing.
		Flowable.empty()
				.subscribeOn(Schedulers.io())
				.doOnComplete(new Action() {
					// Flowable.empty completes at once on the io scheduler, so doOnComplete serves
					// only to run the delete and save away from the calling thread.
					@Override
					public void run() throws Exception {
				if (page == 1) {
					CloudFileUtils.deleteFileList(currentPath, type, 6);
					}
					if (files != null) {
						CloudFileUtils.saveFiles(files, 6);
						}
					}
				})
				.subscribe();

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews runs before the subscriptions, so multiChoiceListener and the adapter exist
        // when the first bus event is handled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        initViews();

        // Both handlers run on the main thread through observeOn; the disposables registered here
        // are cleared in onDestroy.
        addDisposables(
                RxBus.getInstance()
                        .observe(ClearSelectionEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ClearSelectionEvent>() {
                            @Override
                            public void accept(ClearSelectionEvent clearSelectionEvent) throws Exception {
                                onClearSelectionEvent(clearSelectionEvent);
                            }
                        }),
                RxBus.getInstance()
                        .observe(Flag.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Flag>() {
                            @Override
                            public void accept(Flag flag) throws Exception {
                                onRefreshEvent(flag);
                            }
                        })

        );
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops bus events from reaching this screen's handlers before the
        // superclass teardown.
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        super.refreshState();

        // The reload runs here rather than in onRefreshEvent. Only this screen's needRefresh is
        // reset, so other Flag subscribers in the back stack still reload when they start.
        if (needRefresh) {
            refresh();
            needRefresh = false;
        }
    }

    /**
     * Dialog button listener that posts ClearSelectionEvent and returns true, so this screen's
     * subscriber finishes its action mode.
     */
    static class ClearSelectionListener extends OnDialogFragmentButtonClickListener {
        @Override
        public boolean onButtonClick(View view) {
            RxBus.getInstance().post(new ClearSelectionEvent());
            return true;
        }
    }
}
