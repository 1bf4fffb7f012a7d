/*
 * Lists the members of one share circle, except the signed-in user, and calls transCreater for the
 * member the user confirms. loadMembers fetches member pages one after another on an IO thread. On
 * the main thread, page 1 replaces the list and later pages are appended. Tapping a member stores
 * its id in selectedUserId and opens a confirmation dialog of type 20034. onBind wires that
 * dialog's buttons, and confirm calls transferTo, which on success posts a RoleChangedEvent and
 * closes the activity.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.sharecircle.MemberListAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.event.file.RoleChangedEvent;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupMoveParams;
import com.wellelia.cloud.retrofit.files.request.GroupPageParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

public class ShareCircleTransferActivity extends BaseActivity implements MemberListAdapter.MemberClickListener {
    /**
     * Read from the "id" intent extra in onCreate, and 0 when that extra is absent. Sent with
     * every page request and with the transfer call.
     */
    private int groupId;
    private MemberListAdapter userAdapter;

    /**
     * Set in onMemberClick before the dialog opens and read when its confirm button is tapped. It
     * stays 0 until a member is clicked, and the > 0 check in onBind treats 0 as no selection.
     */
    private int selectedUserId;

    private void loadMembers() {
        // Kept as a String, so each member's numeric user_id is converted with String.valueOf
        // before comparing.
        final String mineUserId = AccountPreferences.getInstance().getUserId();
        // request the pages one after another until the last page has arrived
        Flowable.range(1, Integer.MAX_VALUE)
                .subscribeOn(Schedulers.io())
                .concatMap(new Function<Integer, Publisher<GetGroupUser>>() {
                    @Override
                    public Publisher<GetGroupUser> apply(Integer page) throws Exception {
                        // concatMap maps and subscribes to the next page number only after the
                        // previous page's request completes, so responses arrive in page order.
                        return ShareCircleApi.getInstance()
                                .getGroupUser(new GroupPageParams(groupId, page));
                    }
                })
                .takeUntil(new Predicate<GetGroupUser>() {
                    @Override
                    public boolean test(GetGroupUser response) throws Exception {
                        // takeUntil passes the matching response on, then cancels the range, so
                        // the last page is delivered and nothing beyond it is requested. E.g. with
                        // last_page 3, pages 1, 2 and 3 are emitted and the stream completes.
                        return response.getCurrent_page() == response.getLast_page();
                    }
                })
                .onErrorResumeNext(new Function<Throwable, Publisher<GetGroupUser>>() {
                    @Override
                    public Publisher<GetGroupUser> apply(Throwable e) throws Exception {
                        return Flowable.error(e);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<GetGroupUser>() {
                    @Override
                    public void accept(GetGroupUser response) throws Exception {
                        // Drops the signed-in user's row from this page. Only the first match is
                        // removed, and the break also avoids reading past the element that shifts
                        // into index i after removal.
                        for (int i = 0; i < response.getData().size(); i++) {
                            GetGroupUser.DataBean userBean = response.getData().get(i);
                            if (mineUserId.equals(String.valueOf(userBean.getUser_id()))) {
                                response.getData().remove(i);
                                break;
                            }
                        }
                        // Page 1 replaces whatever the adapter held, and later pages are appended,
                        // relying on the in-order delivery above.
                        if (response.getCurrent_page() == 1) {
                            userAdapter.setMembers(response.getData());
                        } else {
                            userAdapter.addMembers(response.getData());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed page ends the stream. Pages already shown stay in the list, and
                        // the error message is toasted.
                        UiUtil.showShortToast(throwable.getMessage());
                    }
                });
    }

    private void transferTo(int targetUserId) {
        // On success this posts a RoleChangedEvent carrying this circle's id and the value 1,
        // shows a success toast and finishes the activity. On failure only the error message is
        // shown, and the list stays open.
        ShareCircleApi.getInstance().transCreater(new GroupMoveParams(groupId, targetUserId))
                .as(bindLifecycle())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object response) throws Exception {
                        RoleChangedEvent e = new RoleChangedEvent(groupId, 1);
                        RxBus.getInstance().post(e);
                        UiUtil.showShortToast("转让成功");
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        UiUtil.showShortToast(e.getMessage());
                    }
                });
    }

    @Override
    public void onBind(AlarmViewHelper holder, final BaseAlarmDialog dialogFragment) {
        super.onBind(holder, dialogFragment);
        // super.onBind runs first. Only type 20034, the value passed to setListener in
        // onMemberClick, is handled here, and other types are left unchanged.
        switch (dialogFragment.getType()) {
            case 20034:
                holder.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The transfer starts only if a member id was stored. Both buttons then
                        // dismiss with dismissAllowingStateLoss.
                        if (selectedUserId > 0) {
                            transferTo(selectedUserId);
                        }
                        dialogFragment.dismissAllowingStateLoss();
                    }
                });
                holder.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogFragment.dismissAllowingStateLoss();
                    }
                });
                return;
            default:
                return;
        }
    }

    @Override
    public void onMemberClick(final GetGroupUser.DataBean user) {
        // The id goes into a field because the dialog's button handlers in onBind receive no
        // member. The dialog is neither cancelable nor closed by an outside touch, so it ends
        // through confirm or cancel.
        selectedUserId = user.getUser_id();
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage("确定要转让给" + user.getName() + "吗？")
                .setShowDivider(false)
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setDialogCancelable(false)
                .setCancelOutside(false)
                .setListener(this, 20034)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        groupId = getIntent().getIntExtra("id", 0);
        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();
        getNavigationBar().setTitle((CharSequence) "转让圈");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));
        userAdapter = new MemberListAdapter();
        recyclerView.setAdapter(userAdapter);
        // The listener is set once the adapter is attached, and loadMembers runs last, so the
        // results always have an adapter to fill.
        userAdapter.setListener(this);
        loadMembers();
    }
}
