/*
 * Shows the files of one share-circle group that match the keyword in the launch intent, loading
 * every result page into a list drawn as rows or as a four-column grid. onCreate reads the group
 * and search extras, and its setContentView call also inserts the show-mode dialog into the root
 * layout. initList then wires pull-to-refresh, the adapter and multi-choice selection before
 * loadData starts the first fetch. A pull runs loadData again. Choosing a mode in the dialog calls
 * onModeChanged, which swaps layout managers to match the stored preference.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.sharecircle.FileListAdapter;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.FileListParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.ZeroItemDecoration;
import com.wellelia.cloud.widget.ShowModeDialog;
import com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import android.support.v4.content.res.ResourcesCompat;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.reactivestreams.Publisher;

public class ShareCircleSearchResultActivity extends AbstractShareCircleActionModeActivity implements View.OnClickListener, ShowModeDialog.OnShowModeChangeListener {
    /**
     * Gives the base action-mode callback this activity through getActivity, using the instance
     * passed in from initList.
     */
    public class SearchResultActionMode extends ActionModeCallback {

        private ShareCircleSearchResultActivity activity;

        public SearchResultActionMode(ShareCircleSearchResultActivity activity, MultiChoiceRecyclerView recyclerView) {
            super(recyclerView);
            this.activity = activity;
        }

        @Override
        protected AbstractShareCircleActionModeActivity getActivity() {
            return activity;
        }

    }

    private PtrClassicFrameLayout pullRefresh;
    private MultiChoiceRecyclerView recyclerView;
    private View emptyView;
    private FileListAdapter adapter;
    private SearchResultActionMode actionMode;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    private ShowModeDialog modeDialog;

    private int groupId;
    private int role;
    private String groupName;
    private String icon;

    private String title;
    private String keyword;

    /**
     * Builds the list/grid mode dialog as a full-size overlay pushed down by the navigation bar
     * height, so it covers the content but not the bar. It starts hidden and is shown or hidden
     * only through the sort button in onClick. It runs from setContentView, so it reads the intent
     * directly. Any searchThemeColor extra, whatever its value, switches on the highlight.
     */
    private void addActionBar(RelativeLayout root) {
        modeDialog = new ShowModeDialog(asFragmentActivity());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.nav_height), 0, 0);
        modeDialog.setLayoutParams(lp);

        modeDialog.setOnShowModeChangeListener(this);
        if (getIntent().hasExtra("searchThemeColor")) {
            modeDialog.applyHighlight();
        }
        root.addView(modeDialog);
        modeDialog.hide();
    }

    private void initList() {
        pullRefresh.setLastUpdateTimeRelateObject(this);
        pullRefresh.setKeepHeaderWhenRefresh(true);
        pullRefresh.setResistance(1.7f);
        pullRefresh.setRatioOfHeaderHeightToRefresh(1.2f);
        pullRefresh.setDurationToClose(200);
        pullRefresh.setDurationToCloseHeader(1000);
        pullRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull may refresh only when neither list selection nor action mode is active
                // and the list is scrolled to its top, so a reload cannot replace the items under
                // a pending selection.
                return !recyclerView.isChoiceMode() && !((ShareCircleSearchResultActivity) asFragmentActivity()).inActionMode && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }
        });

        linearLayoutManager = new LinearLayoutManager(asFragmentActivity(), LinearLayoutManager.VERTICAL, false);
        gridLayoutManager = new GridLayoutManager(asFragmentActivity(), 4);
        adapter = new FileListAdapter();
        adapter.setHasStableIds(true);
        // The view type follows the stored show preference: 16385 draws rows, and any other stored
        // value falls back to 16386, the grid type. It must agree with the layout manager chosen
        // below from the same preference.
        adapter.setViewType(AccountPreferences.getInstance().getFileShowBy() == 16385 ? 16385 : 16386);
        adapter.setOnItemClickListener(position -> {
            FileList.DataBean dataBean = adapter.getItem(position);
            // Only items of type 1 open, and taps on other types do nothing. The next screen
            // receives the group's id, role, name and icon, plus the same searchThemeColor extra
            // that addActionBar checks here.
            if (1 == dataBean.getType()) {
                Intent intent = new Intent(this, ShareCirclePcsFileListActivity.class);
                intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
                intent.putExtra("dataBean", dataBean);
                intent.putExtra("id", groupId);
                intent.putExtra("role", role);
                intent.putExtra("name", groupName);
                intent.putExtra("icon", icon);
                startActivity(intent);
            }
        });

        // The callback must exist before setMultiChoiceListener receives it below.
        actionMode = new SearchResultActionMode(this, recyclerView);
        recyclerView.setLayoutManager(AccountPreferences.getInstance().getFileShowBy() == 16385 ? linearLayoutManager : gridLayoutManager);
        recyclerView.addItemDecoration(new ZeroItemDecoration());
        recyclerView.setMultiChoiceListener(this, actionMode);
        recyclerView.setMultiChoiceEnable(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onModeChanged() {
        switchLayoutMode();
    }

    /**
     * Titles passed through this hook are ignored, because onCreate sets the navigation bar title
     * once.
     */
    @Override
    protected void setTitle(String text) {
    }

    /**
     * Expects at least five items, filled in order as delete, download, rename, move and more;
     * fewer items throw ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void setActionItems(TextView... items) {
        Drawable delete = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_delete_white_80, null);
        Drawable download = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_download_white_80, null);
        Drawable rename = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_rename_white_80, null);
        Drawable move = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_move_white_80, null);
        Drawable more = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_more_horizontal_white, null);

        items[0].setCompoundDrawablesWithIntrinsicBounds(null, delete, null, null);
        items[1].setCompoundDrawablesWithIntrinsicBounds(null, download, null, null);
        items[2].setCompoundDrawablesWithIntrinsicBounds(null, rename, null, null);
        items[3].setCompoundDrawablesWithIntrinsicBounds(null, move, null, null);
        items[4].setCompoundDrawablesWithIntrinsicBounds(null, more, null, null);

        items[0].setText(R.string.delete);
        items[1].setText(R.string.download);
        items[2].setText(R.string.rename);
        items[3].setText(R.string.move);
        items[4].setText(R.string.more);
        // Only the fifth item gets top padding, 16.7 dp converted to pixels.
        items[4].setPadding(0, UiUtil.dp2px(16.7f), 0, 0);
    }

    @Override
    protected String getTitleText() {
        return groupName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the navigation bar's right button, registered in onCreate, is handled here.
        switch (v.getId()) {
            case R.id.rightBtn1:
                modeDialog.toggle();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_search_result);
        // Missing extras leave the id and role at 0 and the strings null; a null title becomes an
        // empty string below.
        groupId = getIntent().getIntExtra("id", 0);
        role = getIntent().getIntExtra("role", 0);
        groupName = getIntent().getStringExtra("name");
        icon = getIntent().getStringExtra("icon");

        keyword = getIntent().getStringExtra("keyword");
        title = getIntent().getStringExtra("title");

        getNavigationBar().setPurpleStyle();

        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle(title == null ? "" : title);
        getNavigationBar().setRightButton1(R.drawable.ic_sort_purple, this);
        getNavigationBar().showTitleLine();

        pullRefresh = (PtrClassicFrameLayout) findViewById(R.id.list_ptr_frame);
        emptyView = findView(R.id.emptyView);
        recyclerView = (MultiChoiceRecyclerView) findView(R.id.list);
        // initList must run before loadData, because the load's callbacks write into the adapter
        // and the empty view.
        initList();
        loadData();
    }

    /**
     * After inflation, the top view inside the content frame must be a RelativeLayout, or this
     * throws IllegalStateException. The mode dialog is then added as that layout's last child, so
     * it draws above the list.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ViewGroup viewTree = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        View root = viewTree.getChildAt(0);
        if (!(root instanceof RelativeLayout)) {
            throw new IllegalStateException("root view is not RelativeLayout!");
        }
        addActionBar((RelativeLayout) root);
    }

    /**
     * Moves to the manager that matches the stored show preference, taking the first visible
     * position from the outgoing manager. The adapter is set again so rows rebind with the new
     * view type. For example, a grid showing item 8 at its top switches to a list scrolled so that
     * item 8 sits first.
     */
    private void switchLayoutMode() {
        if (AccountPreferences.getInstance().getFileShowBy() == 16385) {
            int position = gridLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewType(16385);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);
            linearLayoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            adapter.setViewType(16386);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);
            gridLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    // Requests the result pages one after another until the last page has arrived
    private void loadData() {
        // Counts the items across all pages, used only for the completion log.
        final AtomicInteger total = new AtomicInteger();
        showLoading();
        // Each number from 1 upward becomes a page number in a fileList request carrying the user
        // id, group id and keyword. takeUntil below cancels the range, so its upper bound is never
        // reached in practice.
        Flowable.range(1, Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<Integer, Publisher<FileList>>) page -> {
                    FileListParams filesParams = new FileListParams(AccountPreferences.getInstance().getUserId(), String.valueOf(groupId), String.valueOf(page), null, null, null, keyword, null);
                    return ShareCircleApi.getInstance().fileList(filesParams);
                })
                .takeUntil(new Predicate<FileList>() {
                    @Override
                    public boolean test(FileList fileList) throws Exception {
                        Logger2.log("fileList.getCurrent_page()" + fileList.getCurrent_page());
                        // Lets through the response that ends the search, then completes. That is
                        // the page whose current page equals the last page, or any page when the
                        // last page is 0. For a last page of 3, the stream completes once the
                        // response reporting current page 3 has passed.
                        return fileList.getCurrent_page() == fileList.getLast_page() || fileList.getLast_page() == 0;
                    }
                })
                .flatMap((Function<FileList, Publisher<FileList>>) fileList -> {
                    // A page with null or empty data passes on unchanged, so the subscriber can
                    // still clear the list and show the empty view.
                    if (fileList.getData() == null || fileList.getData().isEmpty()) {
                        return Flowable.just(fileList);
                    }
                    // Regroups the page's items into lists of per_page items and puts each list
                    // back into the same FileList before emitting it. buffer needs a positive
                    // count, so a per_page of 0 ends the load with an error.
                    return Flowable.fromIterable(fileList.getData())
                            .map((Function<FileList.DataBean, FileList.DataBean>) dataBean -> {
                                dataBean.setFullPath("/*share*/" + groupId + "/" + dataBean.getFile_id());
                                return dataBean;
                            })
                            .buffer(fileList.getPer_page())
                            .flatMap((Function<List<FileList.DataBean>, Publisher<FileList>>) dataBeans -> {
                                fileList.setData(dataBeans);
                                return Flowable.just(fileList);
                            });
                })
                .onErrorResumeNext((Function<Throwable, Flowable<FileList>>) Flowable::error)
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(
                        fileList -> {
                            // A null list becomes an empty one, so the adapter calls and the size
                            // count below work.
                            if (fileList.getData() == null) {
                                fileList.setData(new ArrayList<>());
                            }
                            // Page 1 replaces every item, which is how a refresh drops earlier
                            // results. Every other page appends.
                            if (fileList.getCurrent_page() == 1) {
                                adapter.setItems(fileList.getData());
                            } else {
                                adapter.addItems(fileList.getData());
                            }
                            // Visibility follows the adapter's total count after each page, not
                            // the page's own size, so an empty later page leaves the list showing.
                            emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                            total.addAndGet(fileList.getData().size());
                        },
                        error -> {
                            // Errors and completion end the same way: the loading indicator hides,
                            // and the refresh header closes only when a pull started this load,
                            // not for the first load from onCreate.
                            hideLoading();
                            if (pullRefresh != null && pullRefresh.isRefreshing()) {
                                pullRefresh.refreshComplete();
                            }
                        },
                        () -> {
                            Logger2.log("加载完成,总数：" + total.get());
                            hideLoading();
                            if (pullRefresh != null && pullRefresh.isRefreshing()) {
                                pullRefresh.refreshComplete();
                            }
                        }
                );
    }
}
