/*
 * Shows the members of the circle given by the "id" extra that the caller's "role" may remove,
 * lets them be checked, and removes them through ShareCircleApi.rejectUser. Member pages are
 * fetched one after another, and each page is filtered by role before it is set in or appended to
 * MemberCheckAdapter. A successful removal posts a Placeholder event on RxBus, shows a toast,
 * returns RESULT_OK and finishes.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.sharecircle.MemberCheckAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.event.file.Placeholder;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupMemberIdsParams;
import com.wellelia.cloud.retrofit.files.request.GroupPageParams;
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

import java.util.ArrayList;
import java.util.Set;

public class ShareCircleMemberRemoveActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both come from intent extras and default to 0; with role 0 the filter in loadMembers keeps
     * no one.
     */
    private int circleId, role;
    private MemberCheckAdapter memberAdapter;

    private void loadMembers() {
        // Request pages one after another until the last page has arrived
        Flowable.range(1, Integer.MAX_VALUE).subscribeOn(Schedulers.io())
                .concatMap(new Function<Integer, Publisher<GetGroupUser>>() {
                    @Override
                    public Publisher<GetGroupUser> apply(Integer page) throws Exception {
                        return ShareCircleApi.getInstance().getGroupUser(new GroupPageParams(
                                circleId,
                                page
                        ));
                    }
                })
                .takeUntil(new Predicate<GetGroupUser>() {
                    @Override
                    public boolean test(GetGroupUser result) throws Exception {
                        return result.getCurrent_page() == result.getLast_page();
                    }
                })
                .onErrorResumeNext(new Function<Throwable, Flowable<GetGroupUser>>() {
                    @Override
                    public Flowable<GetGroupUser> apply(Throwable throwable) throws Exception {
                        return Flowable.error(throwable);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<GetGroupUser>() {
                    @Override
                    public void accept(final GetGroupUser data) {
                        ArrayList<GetGroupUser.DataBean> members = new ArrayList<>();
                        for (GetGroupUser.DataBean member : data.getData()) {
                            // Role 9 keeps every member whose status is not 9; role 5 keeps only
                            // status 1; any other role keeps none. For members with statuses 9, 5
                            // and 1, role 9 yields 5 and 1, and role 5 yields only 1.
                            if ((role == 9 && member.getStatus() != 9)
                                    || (role == 5 && member.getStatus() == 1)) {
                                members.add(member);
                            }
                        }
                        // Page 1 replaces the adapter's members and later pages append, even when
                        // filtering leaves a page empty.
                        if (data.getCurrent_page() == 1) {
                            memberAdapter.setMembers(members);
                        } else {
                            memberAdapter.addMembers(members);
                        }
                        // The count is the server's total, which includes the members the role
                        // filter left out of the list.
                        getNavigationBar().setTitle("圈成员(" + data.getTotal() + ")");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UiUtil.showShortToast(throwable.getMessage());
                    }
                });
    }

    private void removeMembers(Object[] ids) {
        // The selected ids are sent as an array together with the circle id.
        ShareCircleApi.getInstance().rejectUser(new GroupMemberIdsParams(
                circleId,
                ids
        )).as(bindLifecycle())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object response) {
                        RxBus.getInstance().post(new Placeholder());
                        UiUtil.showShortToastRes(R.string.remove_user_success);
                        // The result is set before finish so the launching screen receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UiUtil.showShortToast(throwable.getMessage());
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                Set<?> ids = memberAdapter.getSelectedIds();
                // An empty selection only shows a toast; no request is sent.
                if (ids.isEmpty()) {
                    UiUtil.showShortToast("请勾选要踢出的成员");
                } else {
                    removeMembers(ids.toArray());
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_button);
        circleId = getIntent().getIntExtra("id", 0);
        role = getIntent().getIntExtra("role", 0);
        getNavigationBar().setupBar();
        getNavigationBar().showBar();
        getNavigationBar().setTitle("圈成员");
        PtrClassicFrameLayout ptrFrame = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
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
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ShareCircleMemberRemoveActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(ShareCircleMemberRemoveActivity.this));
        memberAdapter = new MemberCheckAdapter();
        recyclerView.setAdapter(memberAdapter);
        findViewById(R.id.button_shadow).setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x147B65FD, 0x00FFFFFF}));
        TextView btn = (TextView) findViewById(R.id.ok_btn);
        btn.setTextColor(getResources().getColor(R.color.text_purple));
        btn.setOnClickListener(this);
        // Loading starts after the adapter is attached, so the page results have somewhere to go.
        loadMembers();
    }
}
