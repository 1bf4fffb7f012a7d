/*
 * Shows one time bucket of a photo or video timeline as a paged list and runs selection actions on
 * the chosen files. onCreate subscribes to three bus events and then calls initData, which reads
 * the intent extras, builds the adapter and scroll listener, and starts the first load through
 * reloadList. reloadList first shows the cached files for page 1, then fetches a page through
 * either the device request (fromType 2) or the local secure client. Each response replaces or
 * appends files, rewrites the cache, and advances page and hasMore. Selection runs through
 * ActionModeCallback, whose updates enable the bottom buttons that the five action handlers act
 * on.
 */
package com.wellelia.cloud.activity.netdisk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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
import com.wellelia.cloud.adapter.netdisk.TimelineAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.localdb.CloudFileUtils;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.domain.actions.BottomActionBean;
import com.wellelia.cloud.domain.actions.BottomActionType;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.netdisk.GetTimeAxisList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.event.FinishSelectionEvent;
import com.wellelia.cloud.event.Flag;
import com.wellelia.cloud.event.TimelineChangedEvent;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.NetdiskFileApi;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.retrofit.file.request.TimeAxisListRequest;
import com.wellelia.cloud.ui.BottomActionFactory;
import com.wellelia.cloud.ui.FileActions3;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.widget.recyclerview.EndlessScrollListener;
import com.wellelia.cloud.widget.searchview.SearchView;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

/**
 * 照片、视频的时间线详情界面
 */
public class CategoryTimeLineDetailActivity extends AbstractActionModeActivity implements
        View.OnClickListener, TimelineAdapter.OnSelectionModeListener {
    /**
     * When true (from the auto_dlna extra), both right buttons are hidden and item clicks go to
     * image viewing or casting instead of opening the file.
     */
    private  boolean autoDlna;
    /**
     * Folder path sent in every request and used as part of the cache key; for fromType 2 it also
     * goes to the delete dialog and to opening files.
     */
    private String currentPath;
    /**
     * Time bucket of this screen, from the time extra; it is sent in both requests, forwarded to
     * search and used as part of the cache key.
     */
    private String time;
    /**
     * The value 3 picks image bottom actions for fromType 2 and the image viewer in auto-DLNA
     * mode; any other value takes the video branch in both places.
     */
    private int mediaType;
    /**
     * Read from the mode extra and used only as part of the cache key when loading, deleting and
     * saving cached files.
     */
    private int mode;
    /**
     * Next page to request, starting at 1. Each successful response sets it to the server's page
     * plus one, and every full reload resets it to 1 before calling reloadList.
     */
    private int page = 1;
    /**
     * Holds the shown files and the selection; files are replaced on page 1 and appended on later
     * pages.
     */
    private TimelineAdapter adapter;
    /**
     * Built in initData after the first reloadList, which is why onFinishSelectionEvent checks it
     * for null.
     */
    private ActionModeCallback actionModeCallback;
    /**
     * 判断当前时间线是否为分享时间线
     */
    private boolean timelineIsShare;
    private RecyclerView recyclerView;

    /**
     * 空视图
     */
    private View emptyView;

    /**
     * 列表和底部操作栏之间的分割线
     */
    private View dividerLine;

    /**
     * True while the server reports more records than page_size times page; onLoadMore fetches
     * only when it holds. Example: 45 records, page size 20 and page 2 give 45 > 40, so a third
     * page is loaded; after page 3, 45 > 60 is false.
     */
    private boolean hasMore = false;
    /**
     * Both request paths call finishLoading on it when a request ends, on success and on failure.
     */
    private EndlessScrollListener scrollListener;

    /**
     * 从哪进入界面
     */
    private int fromType;

    /**
     * 家庭云
     */
    private int groupId;
    /**
     * 家庭云，设备信息
     */
    private FileList.DataBean dataBean;

    /**
     * Built only for fromType 2; its bottom actions back the action buttons and handlers, and
     * other screens never read it.
     */
    private BottomActionBean bottomActionBean;

    /**
     * Found by initSearchView in the bar that addSearchViewToRoot inflates; initSearchView skips
     * setup if it is not found.
     */
    protected SearchView searchView;
    private String keyword;
    private String title;

    /**
     * These five buttons are set only in the non-device branch of initActionButtons, and the
     * enable helpers return before touching them for fromType 2.
     */
    private TextView deleteButton;
    private TextView downloadButton;
    private TextView renameButton;
    private TextView moveButton;
    private TextView moreButton;
    /**
     * Set from Flag events and consumed in onStart.
     */
    private boolean shouldRefresh = false;

    /**
     * The search bar is added to the root before initData so that initSearchView can find it. Each
     * bus subscription goes into the disposables that onDestroy clears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_time_line_detail);
        addSearchViewToRoot();
        {
            //完成家庭文件的选择
            addDisposables(RxBus.getInstance().observe(FinishSelectionEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<FinishSelectionEvent>() {
                        @Override
                        public void accept(FinishSelectionEvent finishSelectionEvent) throws Exception {
                            onFinishSelectionEvent(finishSelectionEvent);
                        }
                    }));
        }
        {
            //更新时间线
            addDisposables(RxBus.getInstance().observe(TimelineChangedEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<TimelineChangedEvent>() {
                        @Override
                        public void accept(TimelineChangedEvent timelineChangedEvent) throws Exception {
                            onRefreshEvent(timelineChangedEvent);
                        }
                    }));
        }
        {
            // Flag events only record whether to reload; the reload itself waits for the next
            // onStart.
            addDisposables(RxBus.getInstance().observe(Flag.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Flag>() {
                        @Override
                        public void accept(Flag flag) throws Exception {
                            onShareStateEvent(flag);
                        }
                    }));
        }

        // Must run after setContentView and addSearchViewToRoot, since it looks up views and the
        // search bar by id.
        initData();
    }

    /**
     * Disposes the bus subscriptions before teardown, so later events no longer reach this
     * screen's views.
     */
    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // shouldRefresh is set by Flag events and cleared here for this screen only, so the
        // reload does not repeat on every start and screens in the back stack still reload.
        if (shouldRefresh) {
            // Resetting page to 1 makes reloadList show the cache first and makes the response
            // replace the list instead of appending to it.
            page = 1;
            reloadList();
            shouldRefresh = false;
        }
    }

    /**
     * Reads every extra first, because the navigation bar, adapter, bottom actions and requests
     * all depend on them. Order matters: the adapter and scroll listener must exist before
     * reloadList runs, and actionModeCallback is built after it.
     */
    private void initData() {
        fromType = getIntent().getExtras().getInt("bundle_key_from");
        groupId = getIntent().getIntExtra("groupId", -1);
        dataBean = (FileList.DataBean) getIntent().getParcelableExtra("dataBean");
        title = getIntent().getExtras().getString("title", "");
        mediaType = getIntent().getExtras().getInt("media_type");
        currentPath = getIntent().getExtras().getString("currentpath");
        time = getIntent().getExtras().getString("time");
        keyword = getIntent().getExtras().getString("keyword");
        autoDlna = getIntent().getExtras().getBoolean("auto_dlna", false);
        timelineIsShare = getIntent().getExtras().getBoolean("timeline_is_share", false);
        mode = getIntent().getExtras().getInt("mode");

        getNavigationBar().showBackButton();
        getNavigationBar().setTitle((CharSequence) title);
        // Share and auto-DLNA screens hide both right buttons, so neither the menu button nor
        // search can start from the bar.
        if (autoDlna || timelineIsShare) {
            getNavigationBar().hideRightButton1();
            //隐藏搜索图标
            getNavigationBar().hideRightButton2();
        }else{
            // fromType 2 takes the purple theme here. Elsewhere the same value selects the device
            // request, the device bottom actions and FileActions3.
            if (fromType == 2) {
                getNavigationBar().applyPurpleTheme();
                getNavigationBar().showRightButtons();
                getNavigationBar().setRightButton1(R.drawable.ic_img_purple, this);
                getNavigationBar().setRightButton2(R.drawable.ic_search_purple, this);
            } else {
                getNavigationBar().showRightButtons();
                getNavigationBar().setRightButton1(R.drawable.ic_img_blue, this);
                getNavigationBar().setRightButton2(R.drawable.ic_search_blue, this);
            }
        }
        initSearchView();

        recyclerView = (RecyclerView) findView(R.id.list);
        emptyView = findView(R.id.emptyView);

        dividerLine = findView(R.id.line);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(asFragmentActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new TimelineAdapter(currentPath, this,dataBean);
        adapter.setHasStableIds(true);
        adapter.setSelectionModeListener(this);
        recyclerView.setAdapter(adapter);
        // Requests the next page when the list scrolls near its end, but only while hasMore holds.
        scrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    reloadList();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // The first load runs with page 1, so the cached files appear before the network answers.
        reloadList();
        actionModeCallback = new ActionModeCallback(this);
        // Share timelines stay in selection mode with no selection listener and use their own
        // bottom share button. Other timelines report selection changes to actionModeCallback,
        // which drives the title, select-all text and bottom buttons.
        if (timelineIsShare) {
            //选择模式
            adapter.setSelectionMode(true);
            adapter.setSelectionChangedListener(null);
            findView(R.id.bottom_layout).setVisibility(View.VISIBLE);
            findView(R.id.bottom_shadow).setVisibility(View.VISIBLE);
            findView(R.id.bottom_share_btn).setOnClickListener(this);
            ViewUtil.setSelectableBackground(findView(R.id.bottom_share_btn));
        } else {
            adapter.setSelectionChangedListener(actionModeCallback);
            findView(R.id.bottom_layout).setVisibility(View.GONE);
            findView(R.id.bottom_shadow).setVisibility(View.GONE);
        }
        adapter.setClickListener(new ItemClickListener());

        // bottomActionBean is created only here. updateBottomButtons, disableBottomButtons, the
        // action handlers and initActionButtons read it only under the same fromType 2 check.
        // mediaType 3 maps to image actions and anything else to video actions.
        if (fromType == 2){
            bottomActionBean = new BottomActionFactory().getLocalActions((3
                    == mediaType ? MediaTypes.MediaType.image : MediaTypes.MediaType.video));
        }
    }

    /**
     * Copies all current extras, then overwrites the timeline fields and the typed keyword, so the
     * result screen queries the same bucket. searchThemeColor is added only for fromType 2.
     */
    private void startSearch(String keyword) {
        Intent intent = new Intent(this, CategoryTimeLineSearchResultActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("media_type", mediaType);
        intent.putExtra("currentpath", currentPath);
        intent.putExtra("time", time);
        intent.putExtra("keyword", keyword);
        if (fromType == 2) {
            intent.putExtra("searchThemeColor", getResources().getColor(R.color.theme_purple));
        }
        startActivity(intent);

    }

    /**
     * Shows the loading indicator and, on page 1, fills the list from the cache before picking the
     * request path by fromType. Both paths hide the indicator and call finishLoading when they
     * end.
     */
    private void reloadList() {
        getNavigationBar().showLoading();
        if (page == 1) {
            refreshEmptyView();
        }
        if (fromType == 2){
            loadTimeAxisRx();
        }else{
            loadTimeAxis();
        }

    }

    /**
     * Builds the device request from the first hardware entry of dataBean, so dataBean must hold
     * at least one. Each returned file path is rewritten into a full path built from dataBean,
     * regrouped into lists of page_size, and each group is set back on the same response object
     * before it reaches the subscriber.
     */
    private void loadTimeAxisRx() {
        String deviceUuid = dataBean.getHardware_id().get(0).getHardware_id();
        String publicKey = dataBean.getHardware_id().get(0).getPubkey();
        String privateKey = dataBean.getHardware_id().get(0).getPrikey();
        com.wellelia.cloud.retrofit.request2.TimeAxisListRequest timeAxisListRequest = new com.wellelia.cloud.retrofit.request2.TimeAxisListRequest(deviceUuid, publicKey,
                privateKey, mediaType,time,currentPath,page);
        NetdiskFileApi.getInstance().getTimeAxisList(timeAxisListRequest)
                .flatMap(new Function<GetTimeAxisList, Publisher<GetTimeAxisList>>() {
                    @Override
                    public Publisher<GetTimeAxisList> apply(GetTimeAxisList data) throws Exception {
                        // A null or empty list skips the path rewrite and passes the response on
                        // unchanged, so the subscriber still clears page 1 and updates hasMore.
                        if (data.getList() == null || data.getList().isEmpty()) {
                            return Flowable.just(data);
                        }
                        return Flowable.fromIterable(data.getList()).map(new Function<GetFileList.CloudFileBean,
                                GetFileList.CloudFileBean>() {
                            @Override
                            public GetFileList.CloudFileBean apply(GetFileList.CloudFileBean cloudFileBean) throws Exception {
                                cloudFileBean.setPath(UrlBuilder.buildFullPath(dataBean,
                                        cloudFileBean.getPath()));
                                return cloudFileBean;
                            }
                        }).buffer(data.getPage_size())
                                .flatMap(new Function<List, Publisher<GetTimeAxisList>>() {
                                    @Override
                                    public Publisher<GetTimeAxisList> apply(final List list) throws Exception {
                                        // data is the same response object for every group, so
                                        // each emission carries only that group's files along with
                                        // the response's paging fields.
                                        data.setList(list);
                                        return Flowable.just(data);
                                    }
                                });
                    }
                })
                .as(bindLifecycle())
                .subscribe(new Consumer<GetTimeAxisList>() {
                    @Override
                    public void accept(GetTimeAxisList data) throws Exception {
                        List<GetFileList.CloudFileBean> files = data.getList();
                        // A non-empty page replaces the list on page 1 and appends otherwise. An
                        // empty later page leaves the list as it is, while an empty first page
                        // clears the list and hides the divider.
                        if (files != null && data.getList().size() > 0) {
                            if (page == 1) {
                                adapter.setFiles(data.getList());
                            } else {
                                adapter.appendFiles(data.getList());
                            }
                            dividerLine.setVisibility(View.VISIBLE);
                        } else if (page == 1) {
                            adapter.setFiles(new ArrayList<GetFileList.CloudFileBean>());
                            dividerLine.setVisibility(View.GONE);
                        }
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        // Caches what arrived; on page 1 this first clears the old cached entries
                        // for this key.
                        saveTimeLineCache(data.getList(), page);

                        //总数大于已加载的项数时，继续加载
                        hasMore = data.getRecords() >
                                data.getPage_size() * data.getPage();
                        // The next request asks for the page after the one the server reports.
                        page = data.getPage() + 1;
                    }
                }, new Consumer<Throwable>() {
                    // On failure the list, page and hasMore keep their values; only the loading
                    // state is reset, as on completion.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getNavigationBar().hideLoading();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }
                        getNavigationBar().hideLoading();
                    }
                });


    }

    /**
     * Handles the page the same way as loadTimeAxisRx, but through the local secure client with
     * callbacks. onFinish resets the loading state and onSuccess applies the page.
     */
    private void loadTimeAxis() {
        TimeAxisListRequest request = new TimeAxisListRequest(mediaType, time, page, currentPath);
        RetrofitClient.getLocalSecure().enqueue(this, request,
                new BaseCallback() {
                    @Override
                    public void onFinish() {
                        if (scrollListener != null) {
                            scrollListener.finishLoading();
                        }

                        getNavigationBar().hideLoading();
                    }

                    @Override
                    public void onSuccess(BaseResponse data) {
                        GetTimeAxisList getTimeAxisList = (GetTimeAxisList) data.getData();
                        if (getTimeAxisList.getList() != null && getTimeAxisList.getList().size() > 0) {
                            if (page == 1) {
                                adapter.setFiles(getTimeAxisList.getList());
                            } else {
                                adapter.appendFiles(getTimeAxisList.getList());
                            }
                            dividerLine.setVisibility(View.VISIBLE);
                        } else if (page == 1) {
                            adapter.setFiles(new ArrayList<GetFileList.CloudFileBean>());
                            dividerLine.setVisibility(View.GONE);
                        }
                        if (adapter.getItemCount() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        saveTimeLineCache(getTimeAxisList.getList(), page);

                        //总数大于已加载的项数时，继续加载
                        hasMore = getTimeAxisList.getRecords() >
                                getTimeAxisList.getPage_size() * getTimeAxisList.getPage();
                        page = getTimeAxisList.getPage() + 1;
                    }
                });
    }

    /**
     * Runs the cache writes on an io thread. It does this by subscribing to an empty Flowable,
     * whose completion action does the work.
     */
    void saveTimeLineCache(final List<GetFileList.CloudFileBean> list, final int page) {
        //在后台线程中写入数据库
        Flowable.empty().subscribeOn(Schedulers.io()).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                // Only the first page runs deleteFileList, under the same currentPath, time,
                // mediaType and mode key that loadFileList reads, and before that page's files are
                // saved. Later pages only add files. A null list still runs the first-page step.
                if (page == 1) {
                    CloudFileUtils.deleteFileList(currentPath, time,
                            mediaType, mode);
                }
                if (list != null) {
                    CloudFileUtils.saveFiles(list, mode);
                }
            }
        }).subscribe();
    }

    /**
     * Reads the cached files for the current path, time, mediaType and mode on the calling thread
     * and shows them. On page 1 this shows the last saved list while the request runs, and it
     * toggles the empty view to match.
     */
    void refreshEmptyView() {
        List<GetFileList.CloudFileBean> list = CloudFileUtils.loadFileList(
                currentPath, time, mediaType, mode);
        adapter.setFiles(list);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Ends selection when a FinishSelectionEvent arrives, including the one this screen posts
     * after sharing to family.
     */
    private void onFinishSelectionEvent(FinishSelectionEvent message) {
        if (actionModeCallback != null) {
            actionModeCallback.finishActionMode();
        }
    }

    /**
     * Only stores the flag, so a later disabled flag cancels a pending reload before onStart sees
     * it.
     */
    private void onShareStateEvent(Flag message) {
        shouldRefresh = message.isEnabled();
    }

    /**
     * Clears the adapter before reloading, so the list shows the cache and then a fresh page 1.
     * Delete dialogs on this screen post this event when confirmed.
     */
    private void onRefreshEvent(TimelineChangedEvent event) {
        page = 1;
        adapter.clearAll();
        reloadList();
    }


    /**
     * Handles both the navigation bar buttons and the buttons of the more bottom sheet, since the
     * sheet's click listener is this activity. Only the share buttons check for an empty selection
     * before acting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn1:
                startSupportActionMode(actionModeCallback);
                break;
            case R.id.bottom_share_btn:
            case R.id.share_btn:
                if (adapter.getSelectedFiles().isEmpty()) {
                    return;
                }
                shareSelected();
                break;
            case R.id.share_family_btn:
                shareToFamily();
                break;
            case R.id.copy_btn:
                copySelected();
                break;
            case R.id.rightBtn2:
                searchView.show();
                break;
        }
    }


    private void enterSelectionBottomBar() {
        // 在当前Activity的底部显示操作栏
        showBottomActionBar();
    }

    /**
     * Starts the action mode when the adapter reports entering selection mode; leaving selection
     * mode is handled by onDestroyActionMode.
     */
    @Override
    public void onSelectionModeChanged(boolean selectionMode) {
        if (selectionMode) {
            startSupportActionMode(actionModeCallback);
        }
    }

    private void exitSelectionBottomBar() {
        // 隐藏当前Activity底部的操作栏
        hideBottomActionBar();
    }

    /**
     * For fromType 2 the bean's modes are set instead of the text buttons. The bar mode becomes 1,
     * and bean actions 2 and 4 (the third and fifth buttons) get mode 1 only for a single
     * selection and 0 otherwise. For other screens all buttons are enabled except rename, which
     * needs exactly one file.
     */
    private void updateBottomButtons(boolean isOnlyOneSelected) {
        if (fromType == 2) {
            bottomActionBean.setMode(1);
            bottomActionBean.getBottomActions()[2].setMode(isOnlyOneSelected ? 1 : 0);
            bottomActionBean.getBottomActions()[4].setMode(isOnlyOneSelected ? 1 : 0);
            return;
        }
        deleteButton.setEnabled(true);
        downloadButton.setEnabled(true);
        //只能重命名单个文件
        renameButton.setEnabled(isOnlyOneSelected);
        moveButton.setEnabled(true);
        moreButton.setEnabled(true);
    }

    /**
     * Called when nothing is selected. For fromType 2 it sets only the bean's bar mode to 0 and
     * leaves each action's own mode as it was.
     */
    private void disableBottomButtons() {
        if (fromType == 2) {
            bottomActionBean.setMode(0);
            return;
        }
        deleteButton.setEnabled(false);
        downloadButton.setEnabled(false);
        renameButton.setEnabled(false);
        moveButton.setEnabled(false);
        moreButton.setEnabled(false);
    }

    /**
     * Copies the adapter's selection into a new list before handing it to FileActions2, as the
     * other list-based actions do.
     */
    private void shareSelected() {
        List<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectedFiles.add(file);
        }
        FileActions2.shareFiles(this,selectedFiles);
    }

    private void shareToFamily() {
        List<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectedFiles.add(file);
        }
        // Clicking the dialog button posts a FinishSelectionEvent, which this activity receives to
        // close its own action mode.
        FileActions2.showShareToFamilyDialog(this,null,selectedFiles, new OnDialogFragmentButtonClickListener(){

            @Override
            public boolean onButtonClick(View view) {
                //发送消息，finish掉多选状态
                RxBus.getInstance().post(new FinishSelectionEvent());
                return true;
            }
        });
    }

    private void copySelected() {
        List<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
        for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
            selectedFiles.add(file);
        }
        FileActions2.openCopyPage(this,null,selectedFiles);
    }

    /**
     * The five action handlers map to bottom buttons 0 to 4. For fromType 2 each runs the bean
     * action at the same index. Otherwise they delete, download, rename, move and open the more
     * sheet.
     */
    @Override
    protected void onFirstActionClick(View v) {
        if (fromType == 2) {
            performBottomAction(bottomActionBean.getBottomActions()[0].getType());
        }else{
            ArrayList<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
            for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
                selectedFiles.add(file);
            }
            // Confirming posts TimelineChangedEvent, which resets page to 1 and reloads this list.
            FileActions2.showDeleteDialog(this, null, selectedFiles, new OnDialogFragmentButtonClickListener() {

                @Override
                public boolean onButtonClick(View view) {
                    RxBus.getInstance().post(new TimelineChangedEvent());
                    return true;
                }
            });
        }
    }

    @Override
    protected void onSecondActionClick(View v) {
        if (fromType == 2) {
            performBottomAction(bottomActionBean.getBottomActions()[1].getType());
        }else{
            ArrayList<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
            for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
                selectedFiles.add(file);
            }
            FileActions2.downloadFiles(this, selectedFiles);
        }
    }

    @Override
    protected void onThirdActionClick(View v) {
        if (fromType == 2) {
            performBottomAction(bottomActionBean.getBottomActions()[2].getType());
        }else{
            // Renames the first file the selection's iterator yields, since rename is enabled only
            // for a single selection; an empty selection returns without a dialog.
            Iterator<GetFileList.CloudFileBean> iterator = adapter.getSelectedFiles().iterator();
            GetFileList.CloudFileBean selectedRef = null;
            if (iterator.hasNext()) {
                selectedRef = iterator.next();
            }
            if (selectedRef == null) {
                return;
            }

            final GetFileList.CloudFileBean target = selectedRef;
            FileActions2.showRenameDialog(this, target, new FileRenameDialog.OnRenameListener() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onRenamed(String newName) {
                    // The bean is changed in place, so redrawing the adapter shows the new name.
                    target.setName(newName);
                    // Reload not necessary.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected void onFourthActionClick(View v) {
        if (fromType == 2) {
            performBottomAction(bottomActionBean.getBottomActions()[3].getType());
        }else{
            List<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
            for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
                selectedFiles.add(file);
            }
            FileActions2.openMovePage(this,null,selectedFiles);
        }
    }

    @Override
    protected void onFifthActionClick(View v) {
        if (fromType == 2) {
            performBottomAction(bottomActionBean.getBottomActions()[4].getType());
        }else {
            // The sheet sends its clicks to this activity's onClick, which handles share_btn,
            // share_family_btn and copy_btn.
            LinearBottomSheetDialog d = new LinearBottomSheetDialog(this,
                    R.layout.dialog_netdisk_more);
            d.setClickListener(this);
            d.show();
        }
    }

    /**
     * For fromType 2 each button takes its icon, text and binding from the bean action at its
     * index, and buttons without an action are hidden. The bean's action array must therefore be
     * at least as long as the button array. Otherwise the five fixed actions are set, and the
     * buttons are stored for the enable helpers.
     */
    @Override
    protected void initActionButtons(TextView... buttons) {
        if (fromType==2){
            for (int index = 0;index<buttons.length;index++){
                if (bottomActionBean.getBottomActions()[index]!=null){
                    buttons[index].setCompoundDrawablesWithIntrinsicBounds(null,
                            ResourcesCompat.getDrawable(getResources(),
                                    bottomActionBean.getBottomActions()[index].getDrawableRes(), null),
                            null, null);
                    buttons[index].setText(bottomActionBean.getBottomActions()[index].getTextRes());
                    bottomActionBean.bindView(index,buttons[index]);
                }else{
                    buttons[index].setVisibility(View.GONE);
                }
            }
        }else{
            Drawable delete80 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_80, null);
            Drawable download80 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_80, null);
            Drawable rename80 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_80, null);
            Drawable move80 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_mode_move_80, null);
            Drawable more80 = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_mode_more_horizontal, null);
            buttons[0].setCompoundDrawablesWithIntrinsicBounds(null, delete80, null, null);
            buttons[1].setCompoundDrawablesWithIntrinsicBounds(null, download80, null, null);
            buttons[2].setCompoundDrawablesWithIntrinsicBounds(null, rename80, null, null);
            buttons[3].setCompoundDrawablesWithIntrinsicBounds(null, move80, null, null);
            buttons[4].setCompoundDrawablesWithIntrinsicBounds(null, more80, null, null);
            buttons[0].setText(R.string.delete);
            buttons[1].setText(R.string.download);
            buttons[2].setText(R.string.rename);
            buttons[3].setText(R.string.move);
            buttons[4].setText(R.string.more);
            buttons[4].setPadding(0, UiUtil.dp2px(16.7f), 0, 0);
            deleteButton = buttons[0];
            downloadButton = buttons[1];
            renameButton = buttons[2];
            moveButton = buttons[3];
            moreButton = buttons[4];
        }
    }

    /**
     * Submitting a query opens the result screen through startSearch; fromType 2 screens also get
     * purple search text.
     */
    protected void initSearchView() {
        searchView = (SearchView) findView(R.id.search_view);
        if (null != searchView) {
            if (fromType==2){
                searchView.setThemeColor(getResources().getColor(R.color.text_purple));
            }
            searchView.setSearchHint(R.string.queryhint);
            searchView.setOnSearchSubmitListener(new com.wellelia.cloud.widget.searchview.SearchView.OnSearchSubmitListener() {
                @Override
                public void onSearchSubmit(String keyword) {
                    startSearch(keyword);
                }
            });
        }
    }

    /**
     * Must run after setContentView, since it takes the first child of the content view as the
     * root. That root must be a RelativeLayout, or an IllegalStateException is thrown. The bar
     * fills the parent and starts hidden until rightBtn2 shows it.
     */
    private void addSearchViewToRoot() {
        // 取得根布局
        View decorView = getWindow().getDecorView();
        ViewGroup parent = (ViewGroup) decorView.findViewById(android.R.id.content);
        View rootView = parent.getChildAt(0);
        if(rootView instanceof RelativeLayout){
            //在根布局中添加一个隐藏的搜索Bar
            LayoutInflater inflater = LayoutInflater.from(asFragmentActivity());
            RelativeLayout decor = (RelativeLayout)rootView;
            View searchView = inflater.inflate(R.layout.searchview, decor, false);
            //这里一定要将searchView放置到顶层
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)searchView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            searchView.setLayoutParams(layoutParams);
            decor.addView(searchView);
            searchView.setVisibility(View.GONE);
        }else{
            throw new IllegalStateException("root view is not RelativeLayout!");
        }

    }

    /**
     * Runs a device action taken from the bean. A permission failure breaks out of the switch into
     * the toast at the end with its reason, and every other path returns, so the toast appears
     * only for a missing permission. MORE, DLNA, COPY, MOVE and any other type do nothing.
     */
    private void performBottomAction(BottomActionType type){
        Iterator<GetFileList.CloudFileBean> iterator;
        String reason;
        switch (type) {
            case MORE:
                return;
            case RENAME:
                iterator= adapter.getSelectedFiles().iterator();
                GetFileList.CloudFileBean selectedRef = null;
                if (iterator.hasNext()) {
                    selectedRef = iterator.next();
                }
                if (selectedRef == null) {
                    return;
                }
                // The permission check comes after a selected file is found, so an empty selection
                // returns silently, without a toast.
                if (!FileActions3.hasPermission(dataBean, 2)) {
                    reason = "没有文件修改权限";
                    break;
                }

                final GetFileList.CloudFileBean target = selectedRef;
                FileActions3.showRenameDialog(getSupportFragmentManager(),
                        selectedRef, dataBean, new FileRenameDialog.OnRenameListener() {
                            @Override
                            public void onFailure() {
                                super.onFailure();
                            }

                            @Override
                            public void onRenamed(String newName) {
                                target.setName(newName);
                                // Reload not necessary.
                                adapter.notifyDataSetChanged();
                            }
                        });
                return;
            case DELETE:
                if (!FileActions3.hasPermission(dataBean, 2)) {
                    reason = "没有文件修改权限";
                    break;
                }
                List<GetFileList.CloudFileBean> selectedFiles = new ArrayList<>();
                for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
                    selectedFiles.add(file);
                }

                // Both dialog callbacks post TimelineChangedEvent, so either button result reloads
                // the list.
                FileActions3.showDeleteFileDialog(getSupportFragmentManager(), dataBean,
                        selectedFiles, currentPath, new OnDialogFragmentButtonClickListener() {
                            @Override
                            public boolean onButtonClick(View view) {
                                RxBus.getInstance().post(new TimelineChangedEvent());
                                return true;
                            }
                        }, new OnDialogFragmentButtonClickListener() {
                            @Override
                            public boolean onButtonClick(View view) {
                                RxBus.getInstance().post(new TimelineChangedEvent());
                                return true;
                            }
                        });
                return;
            case SHARE:
                // Unlike DELETE and DOWNLOAD, the selection is copied before the permission check,
                // and the copy is dropped when the check fails.
                List<GetFileList.CloudFileBean> selectedFiles1 = new ArrayList<>();
                for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
                    selectedFiles1.add(file);
                }

                if (!FileActions3.hasPermission(dataBean, 8)) {
                    reason = "没有文件下载权限";
                    break;
                }
                FileActions3.showShareCloudFileDialog(getSupportFragmentManager(),
                        selectedFiles1, dataBean);
                return;
            case PROPERTY:
                iterator= adapter.getSelectedFiles().iterator();
                GetFileList.CloudFileBean selectedRef1 = null;
                if (iterator.hasNext()) {
                    selectedRef1 = iterator.next();
                }
                if (selectedRef1 == null) {
                    return;
                }
                FileActions3.showFileProperty(getSupportFragmentManager(),selectedRef1);
                return;
            case DOWNLOAD:
                if (!FileActions3.hasPermission(dataBean, 8)) {
                    reason = "没有文件下载权限";
                    break;
                }
                List<GetFileList.CloudFileBean> selectedFiles2 = new ArrayList<>();
                for (GetFileList.CloudFileBean file : adapter.getSelectedFiles()) {
                    selectedFiles2.add(file);
                }
                FileActions3.downloadCloudFiles(this,dataBean, selectedFiles2);
                return;
            case DLNA:
                return;
            case COPY:
            case MOVE:
            default:
                return;
        }
        UiUtil.showShortToast(reason);
    }

    /**
     * Normal screens open the tapped file with the loaded list passed along, using FileActions3
     * with groupId and dataBean for fromType 2 and FileActions2 otherwise. Auto-DLNA screens view
     * images when mediaType is 3 and cast anything else, passing whether mediaType differs from 4.
     */
    private class ItemClickListener implements TimelineAdapter.OnItemClickListener {

        @Override
        public void onItemClick(final GetFileList.CloudFileBean file) {
            if (!autoDlna) {
                if (fromType==2){
                    FileActions3.openCloudFile((BaseActivity)asFragmentActivity(),groupId,dataBean,
                            currentPath, file, adapter.getFiles(),8192);
                }else{
                    FileActions2.openByCategory((BaseActivity)asFragmentActivity(),
                            file, adapter.getFiles(), 16);
                }
            } else {
                if (mediaType == 3) {
                    FileActions2.viewImagesAutoDlna((BaseActivity)asFragmentActivity(),
                            file, adapter.getFiles(), 16);
                } else {
                    FileActions2.castToDlna(
                            (BaseActivity)asFragmentActivity(), file,
                            mediaType != 4);
                }
            }
        }
    }

    /**
     * Drives the custom selection bar. onCreateActionMode inflates it, and onPrepareActionMode
     * turns on adapter selection and the bottom bar. Each selection change refreshes the title,
     * buttons and select-all text, and onDestroyActionMode clears the selection and hides the
     * bottom bar.
     */
    private class ActionModeCallback implements ActionMode.Callback,
            View.OnClickListener, TimelineAdapter.OnSelectionChangedListener {

        private TextView titleView;
        private TextView choiceButton;
        private ImageView backButton;
        private Activity activity;
        /**
         * Stored in onCreateActionMode; finishActionMode does nothing before then.
         */
        private ActionMode actionMode;

        private void selectAll() {
            adapter.selectAll();
        }

        private void deselectAll() {
            adapter.clearSelection();
        }

        /**
         * Writes the selected count into the has_choosed string. With none selected the bottom
         * buttons are disabled; otherwise they are enabled, with the single-file case passed on
         * for rename.
         */
        private void updateTitle() {
            titleView.setText(String.format(getString(R.string.has_choosed),
                    adapter.getSelectedFiles().size()));


            if (adapter.getSelectedFiles().isEmpty()) {
                disableBottomButtons();
            } else {
                boolean isOnlyOneSelected = adapter.getSelectedFiles().size() == 1;
                updateBottomButtons(isOnlyOneSelected);
            }
        }


        @Override
        public void onSelectionChanged() {
            updateTitle();

            updateSelectAllText();
        }


        /**
         * The label depends on whether the selected count equals the adapter's total count. For
         * example, 5 of 5 shows deselect all, and 4 of 5 shows select all.
         */
        public void updateSelectAllText() {
            if (adapter.getSelectedFiles().size() == adapter.getTotalCount()) {
                choiceButton.setText(R.string.action_deselect_all);
            } else {
                choiceButton.setText(R.string.action_select_all);
            }
        }

        public ActionModeCallback(Activity activity) {
            this.activity = activity;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            adapter.setSelectionMode(true);
            enterSelectionBottomBar();
            updateSelectAllText();
            updateTitle();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            LayoutInflater inflater = LayoutInflater.from(asFragmentActivity());
            View multiSelectActionBarView = inflater.inflate(R.layout.list_multi_select_actionbar, null);
            // Tints the bar purple only when this screen's own intent carries searchThemeColor,
            // the extra that startSearch adds for fromType 2.
            if (activity.getIntent().hasExtra("searchThemeColor")){
                multiSelectActionBarView.findViewById(R.id.multi_select_root).setBackgroundColor(
                        activity.getResources().getColor(R.color.theme_purple));
            }

            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            multiSelectActionBarView.setLayoutParams(lp);
            titleView = (TextView) multiSelectActionBarView.findViewById(R.id.title);
            backButton = (ImageView) multiSelectActionBarView.findViewById(R.id.back_btn);
            choiceButton = (TextView) multiSelectActionBarView.findViewById(R.id.choice_btn);
            titleView.setText(String.format(getString(R.string.has_choosed),
                    adapter.getSelectedFiles().size()));
            backButton.setOnClickListener(this);
            choiceButton.setOnClickListener(this);
            ViewUtil.setSelectableBorderlessBackground(backButton, choiceButton);

            mode.setCustomView(multiSelectActionBarView);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return true;
        }

        /**
         * The framework calls this however the mode ends (back button, finishActionMode or system
         * dismissal), so the selection is cleared every time.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            adapter.clearSelection();
            adapter.setSelectionMode(false);

            exitSelectionBottomBar();
        }

        public void finishActionMode() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_btn:
                    finishActionMode();
                    break;
                case R.id.choice_btn:
                    // Selects everything when anything is still unselected, otherwise clears all.
                    // The title and select-all text are then refreshed directly.
                    if (adapter.getSelectedFiles().size() == adapter.getTotalCount()) {
                        deselectAll();
                    } else {
                        selectAll();
                    }
                    updateTitle();
                    updateSelectAllText();
                    break;
            }
        }

    }

}
