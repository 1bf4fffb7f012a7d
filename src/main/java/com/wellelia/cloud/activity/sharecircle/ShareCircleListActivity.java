/*
 * Shows the user's share circles in a list, loading every page from ShareCircleApi once a
 * share-circle token is stored in AccountPreferences. A missing token is requested with the stored
 * username and password and saved, and the list then loads. The right navigation button opens a
 * popup that either starts CreateShareCircleActivity or toggles the stored show type. That show
 * type selects the adapter's view type and whether the divider decoration is attached. Tapping a
 * circle opens ShareCircleActivity, and three RxBus subscriptions update a group or reload the
 * list until onDestroy clears them.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.sharecircle.GroupListAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.sharecircle.Token;
import com.wellelia.cloud.domain.sharecircle.UsersGroup;
import com.wellelia.cloud.event.file.Index;
import com.wellelia.cloud.event.file.Pair2;
import com.wellelia.cloud.event.file.RoleChangedEvent;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.params.LoginParams;
import com.wellelia.cloud.retrofit.files.request.UserPageParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

public class ShareCircleListActivity extends BaseActivity implements View.OnClickListener {

    private TextView totalTv;
    private View emptyView;
    private PtrClassicFrameLayout ptrFrame;
    private RecyclerView recyclerView;
    private PopupWindow moreMenu;
    private GroupListAdapter adapter;
    /**
     * Kept in a field so the exact instance that was added can later be passed to
     * removeItemDecoration when the mode toggles.
     */
    private DividerItemDecoration itemDecoration;

    private void checkTokenAndLoadCircles() {
        // TextUtils.isEmpty covers both null and empty, and either case requests a token first,
        // with the list loading only after that request succeeds.
        if (TextUtils.isEmpty(AccountPreferences.getInstance().getShareCircleToken())) {
            refreshToken();
        } else {
            loadCircles();
        }
    }

    private void showMoreMenu(View anchor) {
        // The popup is built once and reused; later calls only refresh the mode entry before
        // showing it.
        if (moreMenu == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.menu_sharecircle_add, null);
            moreMenu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.findViewById(R.id.circle_add).setOnClickListener(this);
            view.findViewById(R.id.circle_mode).setOnClickListener(this);
        }
        String title;
        TextView mode = (TextView) moreMenu.getContentView().findViewById(R.id.circle_mode);
        // Label and icon are recomputed from the stored show type on every opening, so they follow
        // toggles made after the popup was built.
        if (AccountPreferences.getInstance().getShareCircleShowType() == 16387) {
            title = "缩略图预览";
            mode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sharecircle_mode_list, 0, 0, 0);
        } else {
            title = "大图预览";
            mode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sharecircle_mode_card, 0, 0, 0);
        }
        mode.setText(title);
        moreMenu.setFocusable(true);
        moreMenu.setOutsideTouchable(true);
        // A negative x offset of 126 dp shifts the popup left of the anchor's left edge.
        moreMenu.showAsDropDown(anchor, -UiUtil.dp2px(126.0F), 0);
    }

    private void refreshToken() {
        ShareCircleApi.getInstance()
                .getToken(new LoginParams(AccountPreferences.getInstance().getUsername(), AccountPreferences.getInstance().getPassword()))
                .as(bindLifecycle())
                .subscribe(new Consumer<Token>() {
                    @Override
                    public void accept(Token token) throws Exception {
                        // The token is saved to preferences before the list starts loading.
                        AccountPreferences.getInstance().setShareCircleToken(token.getToken());
                        loadCircles();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    private void loadCircles() {
        // Request pages one after another until the last page has arrived
        Flowable.range(1, Integer.MAX_VALUE).subscribeOn(Schedulers.io())
                .flatMap(new Function<Integer, Publisher<UsersGroup>>() {
                    @Override
                    public Publisher<UsersGroup> apply(Integer page) throws Exception {
                        return ShareCircleApi.getInstance().usersGroup(new UserPageParams(page));
                    }
                })
                .takeUntil(new Predicate<UsersGroup>() {
                    @Override
                    public boolean test(UsersGroup result) throws Exception {
                        // takeUntil still emits the page that makes this true and then cancels the
                        // range, so with last_page 3 the subscriber receives pages 1, 2 and 3 and
                        // no page 4 is requested.
                        return result.getCurrent_page() == result.getLast_page();
                    }
                })
                .onErrorResumeNext(new Function<Throwable, Flowable<UsersGroup>>() {
                    @Override
                    public Flowable<UsersGroup> apply(Throwable throwable) throws Exception {
                        return Flowable.error(throwable);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<UsersGroup>() {
                    @Override
                    public void accept(final UsersGroup data) throws Exception {
                        // The total comes from each page, so the count text is rewritten for every
                        // page that arrives.
                        totalTv.setText("你有" + data.getTotal() + "个圈！");
                        // Page 1 replaces the adapter's groups, so a reload from onActivityResult
                        // or an Index event starts the list over instead of appending to it; other
                        // pages append.
                        if (data.getCurrent_page() == 1) {
                            adapter.setGroups(data.getData());
                        } else {
                            adapter.addGroups(data.getData());
                        }
                        // Checked after every page; when page 1 brings zero groups the empty view
                        // takes the list's place.
                        if (adapter.getGroupCount() == 0) {
                            ptrFrame.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            ptrFrame.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UiUtil.showShortToast(throwable.getMessage());
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the CreateShareCircleActivity launch in onClick, and only a
        // RESULT_OK return reloads the list.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadCircles();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightBtn1:
                showMoreMenu(v);
                break;
            case R.id.circle_add:
                if (moreMenu != null) {
                    moreMenu.dismiss();
                }
                Intent intent = new Intent(this, CreateShareCircleActivity.class);
                // The current number of loaded groups goes along as the "count" extra.
                intent.putExtra("count", adapter.getGroupCount());
                startActivityForResult(intent, 0);
                break;
            case R.id.circle_mode:
                if (moreMenu != null) {
                    moreMenu.dismiss();
                }
                // Each branch flips the stored type and then brings adapter and divider in line:
                // 16385 pairs with view type 16401 and the divider, 16387 with 16403 and no
                // divider. Any other stored value leaves everything unchanged.
                switch (AccountPreferences.getInstance().getShareCircleShowType()) {
                    case 16385:
                        AccountPreferences.getInstance().setShareCircleShowType(16387);
                        recyclerView.removeItemDecoration(itemDecoration);
                        adapter.setViewType(16403);
                        break;
                    case 16387:
                        AccountPreferences.getInstance().setShareCircleShowType(16385);
                        recyclerView.addItemDecoration(itemDecoration);
                        adapter.setViewType(16401);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_list);
        getNavigationBar().setupBar();
        getNavigationBar().showBar();
        getNavigationBar().setTitle(R.string.share_circle);
        getNavigationBar().setRightIconButton(R.drawable.ic_sharecircle_create, this);
        totalTv = (TextView) findView(R.id.total_tv);
        emptyView = findView(R.id.emptyView);
        ptrFrame = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Returning false means the frame never begins a pull refresh, so it only wraps
                // the list.
                return false;
            }
        });
        recyclerView = (RecyclerView) findView(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ShareCircleListActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        itemDecoration = new DividerItemDecoration(this);
        adapter = new GroupListAdapter();
        // Same pairing as the toggle in onClick, applied once at start; for an unknown stored type
        // the adapter keeps its default view type and no divider is added.
        switch (AccountPreferences.getInstance().getShareCircleShowType()) {
            case 16385:
                adapter.setViewType(16401);
                recyclerView.addItemDecoration(itemDecoration);
                break;
            case 16387:
                adapter.setViewType(16403);
                break;
        }
        recyclerView.setAdapter(adapter);
        // The circle's group id, status (sent as "role"), name and icon go to ShareCircleActivity,
        // together with the purple theme color for its search UI.
        adapter.setSelectListener(bean -> {
            Intent intent = new Intent(ShareCircleListActivity.this, ShareCircleActivity.class);
            intent.putExtra("searchThemeColor", getResources().getColor(R.color.text_purple));
            intent.putExtra("id", bean.getGroup_id());
            intent.putExtra("role", bean.getStatus());
            intent.putExtra("name", bean.getName());
            intent.putExtra("icon", bean.getIcon());
            startActivity(intent);
        });
        checkTokenAndLoadCircles();
        // The three subscriptions are handed to the base class and released by clearDisposables in
        // onDestroy, so events stop reaching the adapter once the activity is gone.
        addDisposables(RxBus.getInstance().observe(Pair2.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Pair2>() {
                    @Override
                    public void accept(Pair2 event) throws Exception {
                        adapter.setGroupName(event.getCode(), event.getLabel());
                    }
                }),
                RxBus.getInstance().observe(RoleChangedEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<RoleChangedEvent>() {
                    @Override
                    public void accept(RoleChangedEvent event) throws Exception {
                        adapter.setGroupStatus(event.getGroupId(), event.getRole());
                    }
                }),
                RxBus.getInstance().observe(Index.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Index>() {
                    @Override
                    public void accept(Index event) throws Exception {
                        // An Index event reloads every page starting at page 1, which replaces the
                        // current groups.
                        loadCircles();
                    }
                })
        );
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are disposed before the base class runs its own teardown.
        clearDisposables();
        super.onDestroy();
    }
}
