/*
 * Shows the members of one share circle in a five-column grid and keeps that list current.
 * onCreate reads the circle id and the caller's role from the intent, wires the adapter's add,
 * member and remove callbacks to other screens, then calls loadMembers, which pages through the
 * server and fills the adapter. The list is reloaded when the add or remove screen returns
 * RESULT_OK and whenever a Placeholder event arrives on RxBus, while RoleChangedEvent updates the
 * role later handed to child screens.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.sharecircle.MemberSetAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.event.file.Placeholder;
import com.wellelia.cloud.event.file.RoleChangedEvent;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupPageParams;
import com.wellelia.cloud.util.UiUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class ShareCircleMembersActivity extends BaseActivity {

    private MemberSetAdapter adapter;

    private int groupId;
    private int role;
    /**
     * Counts loadMembers calls; each load captures its own value so that pages from an older,
     * overlapping load can be recognised and dropped.
     */
    private int loadGeneration;

    // Requests pages one after another until the last page has been received.
    private void loadMembers() {
        // Incremented before subscribing, so if load 1 is still paging when the add screen returns
        // and starts load 2, any later page of load 1 fails the check below and is discarded.
        final int generation = ++loadGeneration;
        // The range has no practical end: concatMap asks for page p+1 only after page p's request
        // completes, and takeUntil emits the page whose current_page equals last_page and then
        // completes, so with last_page 3 exactly pages 1, 2 and 3 are fetched.
        Flowable.range(1, Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .concatMap(p -> ShareCircleApi.getInstance().getGroupUser(new GroupPageParams(groupId, p)))
                .takeUntil(
                        groupUser -> groupUser.getCurrent_page() == groupUser.getLast_page()
                )
                .onErrorResumeNext((Function<Throwable, Flowable<GetGroupUser>>) Flowable::error)
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(groupUser -> {
                    // Pages from a load that a newer load has replaced are ignored.
                    if (generation != loadGeneration) {
                        return;
                    }
                    // Page 1 replaces the adapter's contents so a reload starts fresh; every later
                    // page is appended after it.
                    if (groupUser.getCurrent_page() == 1) {
                        adapter.setMembers(groupUser.getData());
                    } else {
                        adapter.addMembers(groupUser.getData());
                    }
                    // The title shows the running total held by the adapter, so it grows as each
                    // page arrives.
                    getNavigationBar().setTitle("圈成员(" + adapter.getMemberCount() + ")");
                }, e -> UiUtil.showShortToast(e.getMessage()));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so a successful return from either the add screen (0)
        // or the remove screen (1) triggers a full reload.
        if (resultCode == RESULT_OK) {
            loadMembers();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        PtrClassicFrameLayout ptrFrame = (PtrClassicFrameLayout) findView(R.id.ptr_frame);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle("圈成员");

        groupId = getIntent().getIntExtra("id", 0);
        role = getIntent().getIntExtra("role", 0);

        // Pull-to-refresh is never allowed to start
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {

            }

            @Override
            public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
                return false;
            }
        });

        RecyclerView list = (RecyclerView) findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new GridLayoutManager(this, 5));
        list.setItemAnimator(new DefaultItemAnimator());
        adapter = new MemberSetAdapter();
        // Editing is turned on for every role except 1; this is set once here, and a later
        // RoleChangedEvent does not re-apply it.
        adapter.setEditable(role != 1);
        adapter.setListener(new MemberSetAdapter.MemberSetListener() {
            @Override
            public void onAddClick() {
                final Intent intent = new Intent(ShareCircleMembersActivity.this, ShareCircleMemberAddActivity.class);
                intent.putExtra("id", groupId);
                // Started for a result so that onActivityResult can reload the list after members
                // are added.
                startActivityForResult(intent, 0);
            }

            @Override
            public void onMemberClick(final GetGroupUser.DataBean m) {
                final Intent intent = new Intent(ShareCircleMembersActivity.this, MemberInfoActivity.class);
                intent.putExtra("bundle_key_fid", String.valueOf(m.getUser_id()));
                intent.putExtra("bundle_key_friend_user_name", m.getName());
                intent.putExtra("bundle_key_friend_avatar", m.getIcon());
                intent.putExtra("bundle_key_friend_nickname", m.getName());
                intent.putExtra("join_time", m.getAdd_time());
                intent.putExtra("groupId", groupId);
                // Passes the current role field, which a RoleChangedEvent may have changed since
                // creation.
                intent.putExtra("role", role);
                intent.putExtra("status", m.getStatus());
                startActivity(intent);
            }

            @Override
            public void onRemoveClick() {
                final Intent intent = new Intent(ShareCircleMembersActivity.this, ShareCircleMemberRemoveActivity.class);
                intent.putExtra("id", groupId);
                intent.putExtra("role", role);
                startActivityForResult(intent, 1);
            }
        });

        list.setAdapter(adapter);

        loadMembers();

        // Both bus subscriptions are kept with addDisposables and released by clearDisposables in
        // onDestroy; events are moved to the main thread, where loadMembers and the role field are
        // used.
        addDisposables(RxBus.getInstance().observe(Placeholder.class)
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribe(n -> loadMembers()),
                       RxBus.getInstance().observe(RoleChangedEvent.class)
                               .observeOn(AndroidSchedulers.mainThread())
                               .subscribe(e -> {
                                   // Only events for this circle change the role; events for other
                                   // circles are ignored.
                                   if (groupId == e.getGroupId()) {
                                       role = e.getRole();
                                   }
                               }));
    }

    @Override
    protected void onDestroy() {
        clearDisposables();
        super.onDestroy();
    }
}
