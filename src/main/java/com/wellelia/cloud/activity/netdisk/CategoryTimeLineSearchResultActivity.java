/*
 * Shows a four-column grid of image or video search results, filtered by path, keyword, media type
 * and time, and loaded one page at a time. When fromType is 2 it loads from a hardware-bound cloud
 * disk; otherwise it loads from the disk server. initViews reads the intent extras, sizes the grid
 * and starts the first load; the endless scroll listener asks for later pages while hasMore holds.
 * RxBus events end the selection, reset paging and reload, or flag a reload for onStart.
 * ActionModeCallback drives GridAdapter's selection set and the bottom buttons, which use
 * FileActions2, or performBottomAction when fromType is 2.
 */
package com.wellelia.cloud.activity.netdisk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.AbstractActionModeActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.NetdiskSearch;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.CancelSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.ReloadEvent;
import com.wellelia.cloud.fragment.netdisk.RecentGridFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.file.request.SearchRequest;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.ui.FileIcons;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.SpaceItemDecoration;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.retrofit.response.BaseResponse;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Overrides initActionButtons and five ordinal click hooks of AbstractActionModeActivity; the same
 * hooks serve both loading modes and branch on fromType inside. As a click listener it handles the
 * navigation bar's right button and the buttons of the "more" bottom sheet opened by the fifth
 * action.
 */
public class CategoryTimeLineSearchResultActivity extends AbstractActionModeActivity implements View.OnClickListener {

    private String searchTitle;
    private FileList.DataBean dataBean;
    /**
     * The value 2 selects the cloud-disk branch everywhere: loading, bottom-bar setup and actions,
     * and opening an item. Any other value, including 0 when the extra is absent, selects the
     * disk-server branch.
     */
    private int fromType;

    /**
     * Used only when an item is opened in fromType 2 mode, as an argument to
     * FileActions3.openCloudImages.
     */
    private int groupId;


    /**
     * Built only when fromType is 2. In that mode the five TextView button fields below are never
     * assigned, and in the other mode this stays null, so every use is guarded by the same
     * fromType check.
     */
    private BottomActionBean bottomActionBean;

    /**
     * Sent as a one-element media filter in both request kinds; in fromType 2 mode the value 3
     * picks the image action set and any other value picks the video set.
     */
    private int mediaType;
    private String time;
    private String currentPath;
    /**
     * The next page to request, starting at 1. Each successful response sets it to the returned
     * page plus one, and a reload resets it to 1. The value 1 tells the response handlers to
     * replace the list instead of appending.
     */
    private int page = 1;
    /**
     * Recomputed from each response; onLoadMore calls loadData only while this is true, so the
     * first page decides whether scrolling fetches more.
     */
    private boolean hasMore = false;

    private RecyclerView recyclerView;
    private View emptyView;

    private GridAdapter gridAdapter;

    private EndlessScrollListener scrollListener;

    private ActionModeCallback actionModeCallback;

    /**
     * A square size computed once in initViews and given to the image and overlay of every view
     * holder, so all cells share one size.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;

    /**
     * Set from Flag events and read in onStart; a Flag(false) posted before the screen returns
     * cancels a pending reload.
     */
    private boolean needRefresh = false;

    private TextView deleteButton;
    private TextView downloadButton;
    private TextView renameButton;
    private TextView moveButton;
    private TextView moreButton;
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_time_line_search_result);

        // The three bus subscriptions observe on the main thread because their handlers touch
        // views and the adapter. They are held through addDisposables, and onDestroy clears them
        // so events stop reaching this screen once it is gone.
        addDisposables(
                RxBus.getInstance().observe(CancelSelectionEvent.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<CancelSelectionEvent>() {
                            @Override
                            public void accept(CancelSelectionEvent cancelSelectionEvent) throws Exception {
                                onCancelSelectionEvent(cancelSelectionEvent);
                            }
                        })
                , RxBus.getInstance().observe(ReloadEvent.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<ReloadEvent>() {
                            @Override
                            public void accept(ReloadEvent reloadEvent) throws Exception {
                                onReloadEvent(reloadEvent);
                            }
                        })
                , RxBus.getInstance().observe(Flag.class).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Flag>() {
                            @Override
                            public void accept(Flag flag) throws Exception {
                                onRefreshFlagEvent(flag);
                            }
                        })
        );
        // Runs after the subscriptions exist, so a ReloadEvent or Flag posted during the first
        // load is still seen.
        initViews();

    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A Flag(true) posted while this screen was in the background triggers a reload when it
        // returns. needRefresh is then cleared for this screen only, so the reload happens once
        // and screens in the back stack still reload when they start.
        if (needRefresh) {
            loadData();
            needRefresh = false;
        }
    }

    private void initViews() {
        searchTitle = getString(R.string.search_result);
        // Requires the launching intent to carry an extras bundle. Bundle.getInt returns 0 for a
        // missing key, which sends the screen down the server path, while missing string extras
        // stay null.
        fromType = getIntent().getExtras().getInt("bundle_key_from");
        groupId=getIntent().getExtras().getInt("groupId");
        dataBean = getIntent().getExtras().getParcelable("dataBean");
        mediaType = getIntent().getExtras().getInt("media_type");
        currentPath= getIntent().getExtras().getString("currentpath");
        time= getIntent().getExtras().getString("time");
        keyword= getIntent().getExtras().getString("keyword");

        // Only the colour style and the icon differ between the two modes; in both, the right
        // button starts selection mode through onClick.
        if(fromType== 2){
            getNavigationBar().setPurpleStyle();
            getNavigationBar().setDefaultBackListener();
            getNavigationBar().setTitle(searchTitle);
            getNavigationBar().setRightButton1(R.drawable.ic_img_purple, this);
        }else {
            getNavigationBar().setGrayStyle();
            getNavigationBar().setDefaultBackListener();
            getNavigationBar().setTitle(searchTitle);
            getNavigationBar().setRightButton1(R.drawable.ic_img_blue, this);
        }

        recyclerView = (RecyclerView) findView(R.id.list);
        emptyView = findView(R.id.emptyView);

        // Grid cell size example: tinyM is 2dp in pixels, so at a density of 3 it is 6, and
        // spacing is 6*2*4 = 48. On a 1080-pixel-wide screen, itemSize = (1080 - 48) / 4 = 258,
        // and integer division drops any remainder.
        int tinyM = UiUtil.dp2px(2.0f);
        int spanCount = 4;
        int spacing = tinyM * 2 * spanCount;
        int screenWidth = asFragmentActivity().getResources().getDisplayMetrics().widthPixels;
        int itemSize = (screenWidth - spacing) / spanCount;
        itemLayoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);

        GridLayoutManager layoutManager = new GridLayoutManager(asFragmentActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(tinyM));
        recyclerView.setHasFixedSize(true);

        gridAdapter = new GridAdapter(CategoryTimeLineSearchResultActivity.this);
        // Stable ids come from getItemId, which hashes each item's full path, so the list keeps
        // item identity across the notifyDataSetChanged calls made after each page.
        gridAdapter.setHasStableIds(true);
        recyclerView.setAdapter(gridAdapter);

        // loadData here does not mark the listener busy; the response and error handlers of both
        // loaders call finishLoading so it can fire again.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadData();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        loadData();

        actionModeCallback = new ActionModeCallback(this);
        gridAdapter.setSelectionListener(actionModeCallback);


        // The bottom action set exists only for the cloud-disk mode; the server mode builds its
        // buttons directly in initActionButtons.
        if(fromType== 2) {
            bottomActionBean=new BottomActionFactory().getLocalActions(mediaType==3? MediaTypes.MediaType.image: MediaTypes.MediaType.video);
        }
    }

    /**
     * The line-loading indicator shown here is hidden by the finish, error or completion handler
     * of whichever loader runs.
     */
    private void loadData() {
        getNavigationBar().showLineLoading();
        if(fromType== 2){
            loadSearchFromCloud();
        }else {
            loadSearchFromServer();
        }
    }

    /**
     * Takes the id and key pair from the first hardware entry of dataBean, so dataBean must be
     * present with at least one hardware entry.
     */
    private void loadSearchFromCloud() {

        String hardwareId = dataBean.getHardware_id().get(0).getHardware_id();
        String pubKey = dataBean.getHardware_id().get(0).getPubkey();
        String priKey = dataBean.getHardware_id().get(0).getPrikey();

        com.wellelia.cloud.retrofit.request2.SearchRequest request = new com.wellelia.cloud.retrofit.request2.SearchRequest(
                hardwareId, pubKey, priKey,
                currentPath, keyword, page, new int[]{mediaType}, time);
        request.toParams();
        // For a non-empty result, every item's path is replaced with the full path built from
        // dataBean. buffer(size) collects exactly as many items as the list holds, so one
        // rewritten list is set back on the same NetdiskSearch and emitted once. A null or empty
        // list passes through unchanged.
        NetdiskFileApi.getInstance().searchNetdisk(request)
                .flatMap(new Function<NetdiskSearch, Publisher<NetdiskSearch>>() {
                    @Override
                    public Publisher<NetdiskSearch> apply(final NetdiskSearch netdiskSearch) throws Exception {
                        if (netdiskSearch.getList() != null && !netdiskSearch.getList().isEmpty()) {
                            return Flowable.fromIterable(netdiskSearch.getList())
                                    .map(new Function<GetFileList.CloudFileBean, GetFileList.CloudFileBean>() {
                                        @Override
                                        public GetFileList.CloudFileBean apply(GetFileList.CloudFileBean cloudFileBean) throws Exception {
                                            String fullPath = UrlBuilder.buildFullPath(dataBean, cloudFileBean.getPath());
                                            cloudFileBean.setPath(fullPath);
                                            return cloudFileBean;
                                        }
                                    })
                                    .buffer(netdiskSearch.getList().size())
                                    .flatMap(new Function<List<GetFileList.CloudFileBean>, Publisher<NetdiskSearch>>() {
                                        @Override
                                        public Publisher<NetdiskSearch> apply(List<GetFileList.CloudFileBean> cloudFileBeans) throws Exception {
                                            netdiskSearch.setList(cloudFileBeans);
                                            return Flowable.just(netdiskSearch);
                                        }
                                    });
                        }
                        return Flowable.just(netdiskSearch);
                    }
                })
                .as(bindLifecycle())
                .subscribe(new Consumer<NetdiskSearch>() {
                    @Override
                    public void accept(NetdiskSearch netdiskSearch) throws Exception {
                        // A non-empty page 1 replaces the grid and later pages append. An empty
                        // page 1 clears the grid, while an empty later page leaves the shown items
                        // alone. The empty view then follows the adapter's total count.
                        if (netdiskSearch.getList() != null && netdiskSearch.getList().size() > 0) {
                            if (page != 1) {
                                gridAdapter.appendItems(netdiskSearch.getList());
                            } else {
                                gridAdapter.setItems(netdiskSearch.getList());
                            }
                        } else {
                            if (page == 1) {
                                gridAdapter.setItems(new ArrayList<GetFileList.CloudFileBean>());
                            }
                        }
                        if (gridAdapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        // Example: records 95 with page_size 40. After page 2, 95 > 80, so hasMore
                        // is true and page becomes 3. After page 3, 95 > 120 is false and
                        // scrolling stops loading.
                        hasMore = netdiskSearch.getRecords() > netdiskSearch.getPage_size() * netdiskSearch.getPage();
                        page = netdiskSearch.getPage() + 1;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getNavigationBar().hideLineLoading();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getNavigationBar().hideLineLoading();
                    }
                });
    }

    /**
     * Follows the same paging rules as the cloud loader, but sets the empty view inside its
     * branches; an empty later page leaves it as it was.
     */
    private void loadSearchFromServer(){
        SearchRequest request = new SearchRequest(
                currentPath,  keyword,
                new int[]{mediaType},  time,page);
        RetrofitClient.getDiskClient().execute(this, request, new BaseCallback() {
            @Override
            public void onFinish() {
                // Runs once the request has ended, so scrolling meanwhile asks for no page twice.
                if (scrollListener != null) {
                    scrollListener.finishLoading();
                }
                getNavigationBar().hideLineLoading();
            }

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                // The response data is cast directly, so the server callback must deliver a
                // NetdiskSearch for this request.
                NetdiskSearch netdiskSearch = (NetdiskSearch) baseResponse.getData();
                if (netdiskSearch.getList() != null && netdiskSearch.getList().size() > 0) {
                    if (page != 1) {
                        gridAdapter.appendItems(netdiskSearch.getList());
                    } else {
                        gridAdapter.setItems(netdiskSearch.getList());
                    }
                    emptyView.setVisibility(View.GONE);
                } else {
                    if (page == 1) {
                        gridAdapter.setItems(new ArrayList<GetFileList.CloudFileBean>());
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                hasMore = netdiskSearch.getRecords() > netdiskSearch.getPage_size() * netdiskSearch.getPage();
                page = netdiskSearch.getPage() + 1;
            }
        });
    }
    /**
     * Shared by the navigation bar's right button, which opens the action mode, and by the buttons
     * of the more sheet shown from onFifthActionClick, which pass this listener to the sheet.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rightBtn1:
                startSupportActionMode(actionModeCallback);
                break;
            case R.id.copy_btn:
                copySelected();
                break;
            case R.id.share_btn:
                shareSelected();
                break;
            case R.id.share_family_btn:
                shareToFamily();
                break;
        }
    }

    /**
     * Called when nothing is selected. In cloud mode it switches the whole action bean to mode 0;
     * otherwise it disables each of the five server-mode buttons.
     */
    private void disableBottomButtons(){
        if(fromType== 2){
            bottomActionBean.setMode(0);
        }else {
            deleteButton.setEnabled(false);
            downloadButton.setEnabled(false);
            renameButton.setEnabled(false);
            moveButton.setEnabled(false);
            moreButton.setEnabled(false);
        }
    }

    /**
     * canRename is true only for a single selection. In cloud mode the third bottom action's mode
     * follows it; in server mode only the rename button does.
     */
    private void updateBottomButtons(boolean canRename) {
        if(fromType== 2){
            bottomActionBean.setMode(1);
            bottomActionBean.getBottomActions()[2].setMode(canRename? 1: 0);
        }else {
            deleteButton.setEnabled(true);
            downloadButton.setEnabled(true);
            renameButton.setEnabled(canRename);
            moveButton.setEnabled(true);
            moreButton.setEnabled(true);
        }
    }

    /**
     * Finishing the action mode runs onDestroyActionMode, which clears the selection and hides the
     * bottom bar.
     */
    private void onCancelSelectionEvent(CancelSelectionEvent event) {
        if (actionModeCallback != null) {
            actionModeCallback.finishActionMode();
        }
    }

    /**
     * Resetting page to 1 before loading makes the first response replace the list instead of
     * appending to it.
     */
    private void onReloadEvent(ReloadEvent event) {
        page = 1;
        gridAdapter.clearItems();
        loadData();
    }

    private void onRefreshFlagEvent(Flag event) {
        this.needRefresh = event.isEnabled();
    }

    /**
     * The selection is a HashSet, so the copied list's order is not the grid's order.
     */
    private void shareSelected() {
        List<GetFileList.CloudFileBean> list=new ArrayList();
        for(GetFileList.CloudFileBean fileBean: gridAdapter.getSelectedItems()){
            list.add(fileBean);
        }
        FileActions2.shareFiles(this, list);
    }

    private void shareToFamily() {
        List<GetFileList.CloudFileBean> list=new ArrayList();
        for(GetFileList.CloudFileBean fileBean: gridAdapter.getSelectedItems()){
            list.add(fileBean);
        }
        // Confirming posts CancelSelectionEvent, which this screen's own subscription turns into
        // ending the action mode.
        FileActions2.showShareToFamilyDialog(this, null, list, new OnDialogFragmentButtonClickListener() {
            @Override
            public boolean onButtonClick(View view) {
                RxBus.getInstance().post(new CancelSelectionEvent());
                return true;
            }
        });
    }

    private void copySelected() {
        List<GetFileList.CloudFileBean> list=new ArrayList();
        for(GetFileList.CloudFileBean fileBean: gridAdapter.getSelectedItems()){
            list.add(fileBean);
        }
        FileActions2.openCopyPage(this, null , list);
    }

    /**
     * In cloud mode the first slot runs whatever action type the bean holds at index 0. Otherwise
     * it deletes the selection, and a confirmed delete posts ReloadEvent, which resets paging and
     * reloads from page 1.
     */
    @Override
    protected void onFirstActionClick(View v) {
        if(fromType== 2) {
            performBottomAction(bottomActionBean.getBottomActions()[0].getType());
            return;
        }

        List<GetFileList.CloudFileBean> list=new ArrayList();
        for(GetFileList.CloudFileBean fileBean: gridAdapter.getSelectedItems()){
            list.add(fileBean);
        }
        FileActions2.showDeleteDialog(this, null , list, new OnDialogFragmentButtonClickListener() {
            @Override
            public boolean onButtonClick(View view) {
                RxBus.getInstance().post(new ReloadEvent());
                return true;
            }
        });
    }

    /**
     * In cloud mode each view is filled from the bean action at the same index and bound to it,
     * and views whose action is null are hidden; views and bean actions are indexed together.
     * Server mode uses fixed icons and labels for delete, download, rename, move and more.
     */
    @Override
    protected void initActionButtons(TextView... views) {

        if(fromType== 2) {
            for(int i = 0; i < views.length; i++){
                if(bottomActionBean.getBottomActions()[i]!=null){
                    views[i].setCompoundDrawablesWithIntrinsicBounds(null,  ResourcesCompat.getDrawable(getResources(), bottomActionBean.getBottomActions()[i].getDrawableRes(), null), null, null);
                    views[i].setText(bottomActionBean.getBottomActions()[i].getTextRes());
                    bottomActionBean.bindView(i, views[i]);
                }else {
                    views[i].setVisibility(View.GONE);
                }
            }
            return;
        }

        Drawable deleteDrawable =  ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
        Drawable downloadDrawable =  ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_80, null);
        Drawable renameDrawable =  ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_80, null);
        Drawable moveDrawable =  ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_mode_move_80, null);
        Drawable moreDrawable =  ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_mode_more_horizontal, null);

        views[0].setCompoundDrawablesWithIntrinsicBounds(null, deleteDrawable, null, null);
        views[1].setCompoundDrawablesWithIntrinsicBounds(null, downloadDrawable, null, null);
        views[2].setCompoundDrawablesWithIntrinsicBounds(null, renameDrawable, null, null);
        views[3].setCompoundDrawablesWithIntrinsicBounds(null, moveDrawable, null, null);
        views[4].setCompoundDrawablesWithIntrinsicBounds(null, moreDrawable, null, null);

        views[0].setText(R.string.delete);
        views[1].setText(R.string.download);
        views[2].setText(R.string.rename);
        views[3].setText(R.string.move);
        views[4].setText(R.string.more);
        views[4].setPadding(0, UiUtil.dp2px(16.7f), 0, 0);

        // Kept so disableBottomButtons and updateBottomButtons can toggle them as the selection
        // changes.
        this.deleteButton = views[0];
        this.downloadButton = views[1];
        this.renameButton = views[2];
        this.moveButton = views[3];
        this.moreButton = views[4];
    }

    /**
     * In cloud mode this runs the bean's second action; otherwise it downloads every selected
     * file.
     */
    @Override
    protected void onSecondActionClick(View v) {
        if(fromType== 2){
            performBottomAction(bottomActionBean.getBottomActions()[1].getType());
            return;
        }
        List<GetFileList.CloudFileBean> list=new ArrayList();
        for(GetFileList.CloudFileBean fileBean: gridAdapter.getSelectedItems()){
            list.add(fileBean);
        }
        FileActions2.downloadFiles(this, list);
    }

    /**
     * Renames only the first item the set's iterator yields; since the rename button is enabled
     * only for a single selection, that is the selected item. With an empty set it returns without
     * a dialog.
     */
    @Override
    protected void onThirdActionClick(View v) {
        if(fromType== 2){
            performBottomAction(bottomActionBean.getBottomActions()[2].getType());
            return;
        }
        Iterator<GetFileList.CloudFileBean> iterator = gridAdapter.getSelectedItems().iterator();
        GetFileList.CloudFileBean selectedFileBean = null;
        if (iterator.hasNext()) {
            selectedFileBean = iterator.next();
        }
        if (selectedFileBean == null) {
            return;
        }
        final GetFileList.CloudFileBean finalSelectedFileBean = selectedFileBean;
        FileActions2.showRenameDialog(this, selectedFileBean, new FileRenameDialog.OnRenameListener() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onRenamed(String name) {
                // The new name is written into the shared bean and the grid is redrawn; the list
                // is not reloaded.
                finalSelectedFileBean.setName(name);
                gridAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * In cloud mode this runs the bean's fourth action; otherwise it opens the move page for the
     * selection.
     */
    @Override
    protected void onFourthActionClick(View v) {
        if(fromType== 2) {
            performBottomAction(bottomActionBean.getBottomActions()[3].getType());
            return;
        }
        List<GetFileList.CloudFileBean> list=new ArrayList();
        for(GetFileList.CloudFileBean fileBean: gridAdapter.getSelectedItems()){
            list.add(fileBean);
        }
        FileActions2.openMovePage(this, null, list);
    }

    /**
     * The sheet's buttons call this activity's onClick, which handles copy, share and
     * share-to-family.
     */
    @Override
    protected void onFifthActionClick(View v) {
        if(fromType== 2) {
            performBottomAction(bottomActionBean.getBottomActions()[4].getType());
            return;
        }
        LinearBottomSheetDialog bottomSheetDialog = new LinearBottomSheetDialog(this, R.layout.dialog_netdisk_more);
        bottomSheetDialog.setClickListener(this);
        bottomSheetDialog.show();
    }

    /**
     * Permission checks pass fixed flags to FileActions3.hasPermission along with dataBean. On
     * failure the case sets a message and breaks, and the single toast at the end shows it. SHARE
     * and DOWNLOAD share one check and one message; DELETE and RENAME share another.
     */
    private void performBottomAction(BottomActionType type) {
        String message = null;
        switch (type){
            case SHARE:
                if (!FileActions3.hasPermission(dataBean, 8)) {
                    message = "没有文件下载权限";
                    break;
                }
                List<GetFileList.CloudFileBean> shareSelectedFiles = new ArrayList();
                for (GetFileList.CloudFileBean fileBean : gridAdapter.getSelectedItems()) {
                    shareSelectedFiles.add(fileBean);
                }
                FileActions3.showShareCloudFileDialog(getSupportFragmentManager(), shareSelectedFiles, dataBean);
                break;
            case DOWNLOAD:
                if (!FileActions3.hasPermission(dataBean, 8)) {
                    message = "没有文件下载权限";
                    break;
                }
                List<GetFileList.CloudFileBean> downloadSelectedFiles = new ArrayList();
                for (GetFileList.CloudFileBean fileBean : gridAdapter.getSelectedItems()) {
                    downloadSelectedFiles.add(fileBean);
                }
                FileActions3.downloadCloudFiles(
                        CategoryTimeLineSearchResultActivity.this,
                        dataBean,
                        downloadSelectedFiles);
                break;
            case COPY:
                break;
            case MOVE:
                break;
            case DELETE:
                if (!FileActions3.hasPermission(dataBean, 2)) {
                    message = "没有文件修改权限";
                    break;
                }
                List<GetFileList.CloudFileBean> deleteSelectedFiles = new ArrayList();
                for (GetFileList.CloudFileBean fileBean : gridAdapter.getSelectedItems()) {
                    deleteSelectedFiles.add(fileBean);
                }
                // Both dialog listeners post ReloadEvent, so whichever button the dialog reports
                // leads to a reload from page 1.
                FileActions3.showDeleteFileDialog(getSupportFragmentManager(),
                        dataBean,
                        deleteSelectedFiles, currentPath, new OnDialogFragmentButtonClickListener() {
                            @Override
                            public boolean onButtonClick(View view) {
                                RxBus.getInstance().post(new ReloadEvent());
                                return true;
                            }
                        }, new OnDialogFragmentButtonClickListener() {
                            @Override
                            public boolean onButtonClick(View view) {
                                RxBus.getInstance().post(new ReloadEvent());
                                return true;
                            }
                        });
                break;
            case DLNA:

                break;
            case RENAME:
                if (!FileActions3.hasPermission(dataBean, 2)) {
                    message = "没有文件修改权限";
                    break;
                }
                // As in the server-mode rename, this acts on the first item the selection's
                // iterator yields, and an empty selection returns before any dialog.
                Iterator<GetFileList.CloudFileBean> iterator = gridAdapter.getSelectedItems().iterator();
                GetFileList.CloudFileBean selectedFileBean = null;
                if (iterator.hasNext()) {
                    selectedFileBean = iterator.next();
                }
                if (selectedFileBean == null) {
                    return;
                }
                final GetFileList.CloudFileBean fileToRename = selectedFileBean;
                FileActions3.showRenameDialog(getSupportFragmentManager(),
                        selectedFileBean,
                        dataBean,
                        new FileRenameDialog.OnRenameListener() {
                            @Override
                            public void onFailure() {
                                super.onFailure();
                            }

                            @Override
                            public void onRenamed(String name) {
                                // Updates the name in place and redraws, with no reload from the
                                // cloud.
                                fileToRename.setName(name);
                                gridAdapter.notifyDataSetChanged();
                            }
                        });
                break;
            case MORE:
                break;
            // The property case makes no permission check and shows the first selected item.
            case PROPERTY:
                Iterator<GetFileList.CloudFileBean> iterator2 = gridAdapter.getSelectedItems().iterator();
                GetFileList.CloudFileBean selectedFileBean2 = null;
                if (iterator2.hasNext()) {
                    selectedFileBean2 = iterator2.next();
                }
                if (selectedFileBean2 == null) {
                    return;
                }
                FileActions3.showFileProperty(getSupportFragmentManager(), selectedFileBean2);
                break;

        }
        if(message!=null){
            UiUtil.showShortToast(message);
        }
    }

    /**
     * One instance serves as the action-mode callback started from the navigation button, as the
     * adapter's selection listener and as the click handler for the custom bar's back and
     * select-all buttons.
     */
    private class ActionModeCallback implements ActionMode.Callback, View.OnClickListener, RecentGridFragment.SelectionListener {

        private TextView titleView;
        private ImageView backButton;
        private TextView choiceButton;

        /**
         * Held so finishActionMode can end the mode when a CancelSelectionEvent arrives; it stays
         * null until the mode is first created.
         */
        private ActionMode actionMode;

        private Activity activity;

        public ActionModeCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onSelectionChanged() {
            updateTitle();
            updateSelectAllLabel();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;

            LayoutInflater inflater = LayoutInflater.from(asFragmentActivity());
            View actionView = inflater.inflate(R.layout.list_multi_select_actionbar, null);

            // The searchThemeColor extra is only checked for presence, never read; when present,
            // the custom bar uses the purple theme colour, matching the purple overlay chosen in
            // ItemViewHolder.
            if(activity.getIntent().hasExtra("searchThemeColor")){
                actionView.findViewById(R.id.multi_select_root).setBackgroundColor(activity.getResources().getColor(R.color.theme_purple));
            }

            actionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            titleView = actionView.findViewById(R.id.title);
            backButton = actionView.findViewById(R.id.back_btn);
            choiceButton = actionView.findViewById(R.id.choice_btn);

            titleView.setText(String.format(getString(R.string.has_choosed), gridAdapter.getSelectedItems().size()));
            backButton.setOnClickListener(this);
            choiceButton.setOnClickListener(this);

            ViewUtil.setSelectableBorderlessBackground(backButton, choiceButton);

            mode.setCustomView(actionView);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return true;
        }

        /**
         * The ActionMode contract calls onCreateActionMode first, so titleView and choiceButton
         * are set before updateTitle and updateSelectAllLabel use them.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            gridAdapter.setSelectionMode(true);
            enterSelectionUi();
            updateSelectAllLabel();
            updateTitle();
            return true;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_btn:
                    finishActionMode();
                    break;
                case R.id.choice_btn:
                    // Select-all toggles: when the set size equals the item count, everything is
                    // cleared, otherwise every item is added. These adapter calls do not notify
                    // the selection listener, so the title and label are refreshed here.
                    if (gridAdapter.getSelectedItems().size() == gridAdapter.getItemCount()) {
                        deselectAll();
                    } else {
                        selectAll();
                    }
                    updateTitle();
                    updateSelectAllLabel();
                    break;
            }
        }

        /**
         * Clearing the selection before leaving selection mode means the next action mode starts
         * empty and the grid redraws with no overlays.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            gridAdapter.clearSelectedItems();
            gridAdapter.setSelectionMode(false);
            exitSelectionUi();
        }

        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        /**
         * Besides the count shown in the title, this decides the bottom buttons: none selected
         * disables them, one selected enables all including rename, and two or more enable all but
         * rename.
         */
        private void updateTitle() {
            titleView.setText(String.format(getString(R.string.has_choosed), gridAdapter.getSelectedItems().size()));
            if (gridAdapter.getSelectedItems().isEmpty()) {
                disableBottomButtons();
            } else {
                updateBottomButtons(gridAdapter.getSelectedItems().size() == 1);
            }
        }

        /**
         * With an empty result both counts are 0, so the label reads deselect-all.
         */
        public void updateSelectAllLabel() {
            if (gridAdapter.getSelectedItems().size() == gridAdapter.getItemCount()) {
                choiceButton.setText(R.string.action_deselect_all);
            } else {
                choiceButton.setText(R.string.action_select_all);
            }
        }

        private void selectAll() {
            gridAdapter.selectAll();
        }

        private void deselectAll() {
            gridAdapter.clearSelectedItems();
        }

    }


    private void enterSelectionUi() {
        showBottomActionBar();
    }

    private void exitSelectionUi() {
        hideBottomActionBar();
    }

    /**
     * Grid Adapter
     */
    class GridAdapter extends RecyclerView.Adapter {

        /**
         * Used to check the launching intent for the purple theme extra when each holder is built.
         */
        private Activity activity;
        /**
         * Null until the first response arrives; getItemCount treats null as empty. setItems keeps
         * the caller's list reference, and appendItems adds into that same list.
         */
        private List<GetFileList.CloudFileBean> items;

        private RecentGridFragment.SelectionListener selectionListener;

        private boolean selectionMode;
        /**
         * Membership depends on the bean's equals and hashCode; after a reload, selected beans
         * that are no longer in the list can only be removed through clearSelectedItems.
         */
        private Set<GetFileList.CloudFileBean> selectedItems;

        public GridAdapter(Activity activity) {
            this.activity = activity;
            this.selectionMode = false;
            this.selectedItems = new HashSet<>();
        }

        /**
         * Create the view holder for a grid item
         */
        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(R.layout.item_grid_recent_photo, parent, false);

            return new ItemViewHolder(itemView);
        }

        /**
         * Clears the list in place and drops the selection; it is used by onReloadEvent before
         * loading page 1 again.
         */
        public void clearItems() {
            items.clear();
            clearSelectedItems();
        }

        /**
         * Must stay consistent with setHasStableIds(true) in initViews; the id is the hash code of
         * the item's full path.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).getFullPath().hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        /**
         * Bind item
         */
        public void bindItem(ItemViewHolder holder, int position) {
            // The overlay marks a selected cell and is shown only in selection mode, so leaving
            // selection mode hides every overlay even before the set is cleared.
            final GetFileList.CloudFileBean file = items.get(position);
            FileIcons.showCloudFileIconForMode(holder.imageView, file, 0);

            if (selectionMode) {
                // selection mode
                if (selectedItems.contains(file)) {
                    holder.overlayView.setVisibility(View.VISIBLE);
                } else {
                    holder.overlayView.setVisibility(View.GONE);
                }
            } else {
                // normal mode
                holder.overlayView.setVisibility(View.GONE);
            }
        }

        public void setSelectionListener(RecentGridFragment.SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        public void setItems(List<GetFileList.CloudFileBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * With no list yet it adopts the given list as its own; otherwise it adds to the existing
         * one and redraws the whole grid.
         */
        public void appendItems(List<GetFileList.CloudFileBean> appendedItems) {
            if (this.items == null) {
                setItems(appendedItems);
            } else {
                this.items.addAll(appendedItems);
                notifyDataSetChanged();
            }
        }

        public void setSelectionMode(boolean selectionMode) {
            this.selectionMode = selectionMode;
            notifyChanged();
        }

        public Set<GetFileList.CloudFileBean> getSelectedItems() {
            return selectedItems;
        }

        /**
         * The Set ignores items already present, so calling this again adds nothing new.
         */
        public void selectAll() {
            for (GetFileList.CloudFileBean file : items) {
                selectedItems.add(file);
            }
            notifyChanged();
        }

        public void clearSelectedItems() {
            this.selectedItems.clear();
            notifyChanged();
        }

        /**
         * notifyDataSetChanged must run on the main thread; a call from another thread is posted
         * to the application's main handler and so runs later.
         */
        public void notifyChanged() {
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                notifyDataSetChanged();
            } else {
                ArsCloudApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView imageView;
            View overlayView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                imageView = itemView.findViewById(R.id.image_view);
                // Image and overlay share the square size computed in initViews, so every cell has
                // the same size.
                imageView.setLayoutParams(itemLayoutParams);

                overlayView = itemView.findViewById(R.id.overlay_view);
                if (activity.getIntent().hasExtra("searchThemeColor")) {
                    overlayView.setBackgroundResource(R.drawable.bg_image_choice_overlay_purple);
                } else {
                    overlayView.setBackgroundResource(R.drawable.bg_image_choice_overlay);
                }

                overlayView.setLayoutParams(itemLayoutParams);
            }

            @Override
            public void onClick(View view) {
                // In selection mode a tap toggles the file in the set, notifies the selection
                // listener so the title and bottom buttons follow, and redraws the grid.
                GetFileList.CloudFileBean file = items.get(getAdapterPosition());
                if (selectionMode) {
                    // selection mode
                    if (selectedItems.contains(file)) {
                        selectedItems.remove(file);
                    } else {
                        selectedItems.add(file);
                    }
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                    notifyChanged();
                } else {
                    // normal mode
                    if (fromType == 2) {
                        FileActions3.openCloudImages((BaseActivity) asFragmentActivity(), groupId, dataBean, currentPath, file, items, 8192
                        );
                    } else {
                        FileActions2.viewImages((BaseActivity) asFragmentActivity(), file, items, 48);
                    }
                }

            }
        }
    }
}
