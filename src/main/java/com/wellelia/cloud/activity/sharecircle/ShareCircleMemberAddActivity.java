/*
 * Lists the user's friends who are not already members of the share circle given by the "id"
 * extra, so they can be checked and invited. Friends are read from FriendRepository on the io
 * scheduler, and then every member page of the circle is fetched in order. Only when that stream
 * completes are friends filtered against the members and handed to the adapter. The letters list
 * keeps one letter per shown friend in list order, and the side bar uses it to scroll. Inviting
 * posts a Placeholder event on RxBus, shows a toast and closes the screen.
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
import com.wellelia.cloud.adapter.chat.ContactCheckAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.domain.sharecircle.InviteGroup;
import com.wellelia.cloud.event.file.Placeholder;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupInviteParams;
import com.wellelia.cloud.retrofit.files.request.GroupPageParams;
import com.wellelia.cloud.util.UiUtil;
import com.bigkoo.quicksidebar.QuickSideBarTipsView;
import com.bigkoo.quicksidebar.QuickSideBarView;
import com.bigkoo.quicksidebar.listener.OnQuickSideBarTouchListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ShareCircleMemberAddActivity extends BaseActivity implements View.OnClickListener {

    private int circleId;
    private RecyclerView recyclerView;
    private ContactCheckAdapter adapter;
    private QuickSideBarTipsView tipsView;
    /**
     * One entry per friend passed to the adapter, in the same order, so the index of a letter's
     * first occurrence serves as the scroll position for that letter.
     */
    private List<String> letters = new ArrayList<>();

    private void loadFriends() {
        // The emitted 0L only triggers the database read on the io scheduler; its value is
        // ignored.
        Flowable.just(0L).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<Long, List<FriendBean.FriendData>>() {
                    @Override
                    public List<FriendBean.FriendData> apply(Long aLong) throws Exception {
                        return new FriendRepository().getFriends(false);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(new Consumer<List<FriendBean.FriendData>>() {
                    @Override
                    public void accept(final List<FriendBean.FriendData> friends) throws Exception {
                        // Member loading starts only after the friends have been read, so the
                        // filter at the end has both lists.
                        loadGroupMembers(friends);
                    }
                });
    }

    private void inviteMembers(Object[] ids) {
        ShareCircleApi.getInstance()
                .inviteGroup(new GroupInviteParams(
                        circleId,
                        ids
                )).as(bindLifecycle())
                .subscribe(new Consumer<List<InviteGroup>>() {
                    @Override
                    public void accept(List<InviteGroup> response) {
                        RxBus.getInstance().post(new Placeholder());
                        // A single response shows its own description; any other count shows a
                        // fixed success text.
                        UiUtil.showShortToast(response.size() == 1 ? response.get(0).getDescription() : "已成功发出邀请");
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Each friend id is compared with every member's user_id converted to a string, so the cost is
     * friends times members: 200 friends and 50 members take up to 10,000 comparisons.
     */
    private void filterFriends(List<FriendBean.FriendData> friends, List<GetGroupUser.DataBean> members) {
        List<FriendBean.FriendData> targetFriends = new ArrayList<>();
        // The letters are rebuilt in the same pass as the friend list so the two stay aligned
        // index by index.
        letters.clear();
        for (FriendBean.FriendData friend : friends) {
            boolean valid = true;
            for (GetGroupUser.DataBean member : members) {
                String id = String.valueOf(member.getUser_id());
                if (friend.getId().equals(id)) {
                    valid = false;
                    break;
                }
            }
            if (valid) {
                targetFriends.add(friend);
                letters.add(friend.getLetter());
            }
        }
        adapter.replaceFriends(targetFriends);
    }

    private void loadGroupMembers(final List<FriendBean.FriendData> friends) {
        // Gathers members across all pages; onNext fills it on the main thread and onComplete
        // reads it.
        final List<GetGroupUser.DataBean> members = new ArrayList<>();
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
                    public void accept(GetGroupUser response) {
                        members.addAll(response.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        UiUtil.showShortToast(throwable.getMessage());
                    }
                }, new Action() {
                    @Override
                    public void run() {
                        filterFriends(friends, members);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
                Set<String> ids = adapter.getCheckedIds();
                // An empty selection only shows a toast; no request is sent.
                if (ids.isEmpty()) {
                    UiUtil.showShortToast("请先勾选好友");
                } else {
                    inviteMembers(ids.toArray());
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_friend);
        // Defaults to 0 when the extra is missing, and that value is sent in both the member and
        // the invite requests.
        circleId = getIntent().getIntExtra("id", 0);
        getNavigationBar().setupBar();
        getNavigationBar().showBar();
        getNavigationBar().setTitle("好友列表");
        recyclerView = (RecyclerView) findView(R.id.choose_friend_recyclerView);
        tipsView = (QuickSideBarTipsView) findView(R.id.contact_quickSideBar_TipsView);
        QuickSideBarView quickSideBarView = (QuickSideBarView) findView(R.id.choose_friend_quickSideBarView);
        quickSideBarView.setOnQuickSideBarTouchListener(new SideBarTouchListener());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ShareCircleMemberAddActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ContactCheckAdapter();
        recyclerView.setAdapter(adapter);
        StickyRecyclerHeadersDecoration itemDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        findViewById(R.id.button_shadow).setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x147B65FD, 0x00FFFFFF}));
        TextView btn = (TextView) findViewById(R.id.ok_btn);
        btn.setTextColor(getResources().getColor(R.color.text_purple));
        btn.setOnClickListener(this);
        loadFriends();
    }

    /**
     * Relays side-bar touches: it shows the touched letter in the tips view and scrolls the list
     * to the friends under that letter or the nearest earlier one.
     */
    private class SideBarTouchListener implements OnQuickSideBarTouchListener {
        @Override
        public void onLetterChanged(String s, int index, int y) {
            tipsView.setText(s, index, y);
            // Scroll to the nearest letter at or before the touched one that has entries
            for (char c = s.charAt(0); c >= 'A'; c--) {
                // Example: touching "D" while letters hold A, B and F scrolls to the first B
                // entry. A touched character below 'A' skips the loop, and no scroll happens.
                if (letters.contains(String.valueOf(c))) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(letters.indexOf(String.valueOf(c)), 0);
                    break;
                }
            }
        }

        @Override
        public void onLetterTouching(boolean show) {
            // INVISIBLE hides the tips view but keeps its layout space, so nothing shifts while
            // touching starts and stops.
            tipsView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
