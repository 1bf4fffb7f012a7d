/*
 * Shows the profile of a share-circle member and lets the viewer act on it: add them as a friend,
 * open a chat, edit the remark name, delete the friend, change their manager status or remove them
 * from the circle. onCreate reads the member id, nickname, avatar, join time and group extras from
 * the launching Intent and looks the id up in the local friend table. Whether a stored friend
 * record exists decides which actions are offered. A single onClick handles both the page's own
 * views and the items of the bottom sheet opened from the navigation bar. The confirm and cancel
 * buttons of the delete and add-friend dialogs are wired in onBind, keyed by the type number each
 * dialog was created with.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.EditFnameActivity;
import com.wellelia.cloud.activity.mine.AvatarActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.database.InviteMessageRepository;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.chat.AddFriendDialog;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.domain.SearchFriend;
import com.wellelia.cloud.event.file.Placeholder;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupMemberIdsParams;
import com.wellelia.cloud.retrofit.files.request.GroupMemberStatusParams;
import com.wellelia.cloud.retrofit.friend.AddFriend;
import com.wellelia.cloud.retrofit.friend.DeleteFriend;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.hyphenate.chat.EMClient;
import com.rey.material.widget.Button;

/**
 * Implements both listeners so that the page views, the bottom-sheet items and the alarm dialogs
 * all route back into this one activity.
 */
public class MemberInfoActivity extends BaseActivity implements View.OnClickListener, BaseAlarmDialog.OnBindListener {
    /**
     * Remark name from the stored friend record; it stays null for strangers and is replaced after
     * the remark editor returns.
     */
    private String alias;
    /**
     * Member id taken from the Intent. It is shown as the account, compared with the last uid to
     * detect the viewer's own profile, and sent in every request.
     */
    private String fid;
    private String avatarUrl;
    private FriendBean.FriendData friendData;
    private String friendNickname;

    /**
     * The three group extras default to -1 when absent, and that value matches no branch that
     * grants management actions.
     */
    private int groupId;
    private int role;
    private int status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        fid = getIntent().getStringExtra("bundle_key_fid");
        friendNickname = getIntent().getStringExtra("bundle_key_friend_nickname");
        avatarUrl = getIntent().getStringExtra("bundle_key_friend_avatar");
        String introduction;
        String gender;
        // On the viewer's own profile the main button is hidden and the group-management more
        // button is not added.
        boolean isSelf = AppPreferences.getInstance().getLastArsUid().equals(fid);

        friendData = new FriendRepository().findFriend(fid);
        ImageView avatarView = findView(R.id.chat_friend_info_avatar_view);
        TextView introductionView = findView(R.id.chat_friend_info_introduction_txt);
        TextView genderView = findView(R.id.chat_friend_info_gender_txt);
        TextView accountView = findView(R.id.chat_friend_info_account_txt);
        Button button = findView(R.id.chat_friend_info_send_message);
        TextView timeTv = findView(R.id.time_tv);
        String joinTime = getIntent().getStringExtra("join_time");
        // Hides the whole parent row, not just the text, so the label vanishes too when no join
        // time was passed.
        if (TextUtils.isEmpty(joinTime)) {
            ((View) timeTv.getParent()).setVisibility(View.GONE);
        } else {
            timeTv.setText(joinTime);
        }

        getNavigationBar().showBackButton();
        getNavigationBar().applyDefaultStyle();

        groupId = getIntent().getIntExtra("groupId", -1);
        role = getIntent().getIntExtra("role", -1);
        status = getIntent().getIntExtra("status", -1);

        if (!isSelf) {
            // The more button is added only for role 9, or for role 5 with status 1. For any
            // stored friend it is also added later in onCreate, so the remark and delete items
            // stay reachable.
            if (role == 9 || (role == 5 && status == 1)) {
                getNavigationBar().setRightButton(R.drawable.ic_action_more_white_80, this);
            }
        }

        // A stranger's details come from a search result bean if one was passed. Without it,
        // gender is "" and falls to the unknown branch of getGenderResId.
        if (friendData == null) {
            if (getIntent().hasExtra("bundle_key_search_friend_data_bean")) {
                SearchFriend.FriendBean.DataBean dataBean = getIntent().getParcelableExtra("bundle_key_search_friend_data_bean");
                introduction = dataBean.getRemarks();
                avatarUrl = dataBean.getAvatar();
                gender = dataBean.getSex();
            } else {
                introduction = null;
                gender = "";
            }
            getNavigationBar().setTitle(friendNickname);
            button.setText(R.string.search_result_friend_info_add_friend);
            button.setOnClickListener(this);
        } else {
            alias = friendData.getFname();
            introduction = friendData.getRemarks();
            avatarUrl = friendData.getAvatar();
            gender = friendData.getSex();
            // Example: alias "Ann" and nickname "bob" give the title "Ann(bob)". An empty alias
            // gives just "bob".
            getNavigationBar().setTitle(TextUtils.isEmpty(alias) ? friendNickname : alias + "(" + friendNickname + ")");
            getNavigationBar().setRightButton(R.drawable.ic_action_more_white_80, this);
            button.setText(R.string.chat_friend_info_send_message);
            button.setOnClickListener(this);
        }

        if (isSelf) {
            button.setVisibility(View.GONE);
        }

        // The avatar is made clickable only when a URL exists, so AvatarActivity is never started
        // from here without one.
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance().loadDefault(asFragmentActivity(), avatarUrl, avatarView);
            avatarView.setOnClickListener(this);
        }

        introductionView.setText(introduction);
        genderView.setText(getGenderResId(gender));
        accountView.setText(fid);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so the bottom-sheet ids below are reached only after the sheet
        // has called back into this method.
        switch (v.getId()) {
            case R.id.chat_friend_info_avatar_view:
                /** 头像点击区域 **/
                Intent intent = new Intent(this, AvatarActivity.class);
                intent.putExtra("url", avatarUrl);
                startActivity(intent);
                break;

            case R.id.chat_friend_info_send_message:
                /** 联系该好友 **/
                if (friendData == null) {
                    showAddFriendDialog();
                } else {
                    openChat();
                }
                break;

            case R.id.chat_friend_info_change_remarks_btn:
                openRemarkEditor();
                break;

            // This only shows a confirmation with type 2001. The deletion itself runs from the
            // confirm handler set up in onBind.
            case R.id.chat_friend_info_delete_friend:
                /** 删除好友 **/
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage("确定要删除该好友吗？")
                        .setShowDivider(false)
                        .setConfirmText(R.string.confirm)
                        .setCancelText(R.string.cancel)
                        .setDialogCancelable(false)
                        .setCancelOutside(false)
                        .setListener(this, 2001)
                        .show(getSupportFragmentManager(), null);
                break;

            case R.id.remove_member:
                // 移除成员
                removeMember(new Object[]{fid});
                break;

            case R.id.set_manager:
                // 设置管理员
                String userId = AccountPreferences.getInstance().getUserId();
                // Toggles the requested status: 5 becomes 1, and any other value becomes 5.
                // Example: a member with status 1 is sent 5.
                final int fstatus = status == 5 ? 1 : 5;
                ShareCircleApi.getInstance().memberStatus(new GroupMemberStatusParams(userId, String.valueOf(groupId), fid,
                        String.valueOf(fstatus)))
                        .as(bindLifecycle())
                        .subscribe(result -> {
                            // Posts a Placeholder event so any RxBus subscriber can refresh. The
                            // local status changes only on success, so a failed request leaves the
                            // sheet label unchanged.
                            RxBus.getInstance().post(new Placeholder());
                            UiUtil.showShortToast("设置成功");
                            status = fstatus;
                        }, error -> UiUtil.showShortToast("设置失败"));
                break;

            case R.id.rightBtn1:
                // 群成员管理
                LinearBottomSheetDialog dialog = new LinearBottomSheetDialog(this, R.layout.dialog_circle_member_more);

                final TextView setManager = dialog.findViewById(R.id.set_manager);
                TextView removeMember = dialog.findViewById(R.id.remove_member);

                // Role 9 sees both items, with the manager label chosen by status. Role 5 never
                // sees the manager item and sees remove only when status is 1. Every other role
                // sees neither. The null checks cover a layout that lacks an item.
                switch (role) {
                    case 9:
                        if (setManager != null) {
                            setManager.setText(status == 5 ? "取消管理员" : "设置管理员");
                        }
                        if (removeMember != null) {
                            removeMember.setText("移出共享圈");
                        }
                        break;
                    case 5:
                        if (setManager != null) {
                            setManager.setVisibility(View.GONE);
                        }
                        if (status == 1) {
                            if (removeMember != null) {
                                removeMember.setText("移出共享圈");
                            }
                        } else {
                            if (removeMember != null) {
                                removeMember.setVisibility(View.GONE);
                            }
                        }
                        break;
                    default:
                        if (setManager != null) {
                            setManager.setVisibility(View.GONE);
                        }
                        if (removeMember != null) {
                            removeMember.setVisibility(View.GONE);
                        }
                        break;
                }

                // Strangers get no remark or delete items, since there is no friend record to
                // change.
                if (friendData == null) { // 陌生人
                    TextView changeRemarks = dialog.findViewById(R.id.chat_friend_info_change_remarks_btn);
                    TextView deleteFriend = dialog.findViewById(R.id.chat_friend_info_delete_friend);
                    if (changeRemarks != null) changeRemarks.setVisibility(View.GONE);
                    if (deleteFriend != null) deleteFriend.setVisibility(View.GONE);
                }

                // Item taps come back to this activity's onClick rather than being handled by the
                // sheet.
                dialog.setClickListener(this);
                dialog.show();
                break;
        }
    }

    private void openRemarkEditor() {
        Intent intent = new Intent(this, EditFnameActivity.class);
        intent.putExtra("fid", fid);
        intent.putExtra("fname", alias);
        // Request code 4109 is the one onActivityResult matches to pick up the edited remark name.
        startActivityForResult(intent, 4109);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are applied. The returned name rebuilds the title in the same format as
        // in onCreate.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 4109:
                    alias = data.getStringExtra("fname");
                    getNavigationBar().setTitle(TextUtils.isEmpty(alias) ? friendNickname : (alias + "(" + friendNickname + ")"));
                    break;

            }
        }
    }

    /**
     * Maps "1" to male and "2" to female; any other value, including "", maps to unknown.
     */
    private int getGenderResId(String gender) {
        switch (gender) {
            case "1":
                return R.string.male;

            case "2":
                return R.string.female;

            default:
                return R.string.gender_unknown;

        }

    }

    private void sendAddFriendRequest(String uid, String name, String info) {
        AddFriend addFriend = new AddFriend(uid, name, info);
        // Only success is overridden here. The request-sent toast is shown and the screen closes,
        // so the viewer returns to where they came from.
        RetrofitClient.getSecure().enqueue(this, addFriend, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToast(getString(R.string.send_add_friend_info_succeed));
                finish();
            }
        });
    }

    private void removeMember(final Object[] members) {
        // On success the same Placeholder refresh event is posted and the screen closes. On
        // failure the error message is shown and the page stays open.
        ShareCircleApi.getInstance().rejectUser(new GroupMemberIdsParams(groupId, members))
                .as(bindLifecycle()).subscribe(result -> {
            RxBus.getInstance().post(new Placeholder());
            UiUtil.showShortToastRes(R.string.remove_user_success);
            finish();
        }, error -> {
            UiUtil.showShortToast(error.getMessage());
        });
    }

    private void deleteFriend() {
        DeleteFriend deleteFriend = new DeleteFriend(fid);

        RetrofitClient.getSecure().enqueue(this, deleteFriend, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                // Local cleanup is keyed by the record's account, not by fid. The conversation and
                // its messages are deleted, then the local friend and invite rows, then contacts
                // are notified, and finally the screen closes.
                String accout = friendData.getAccout();
                showToastResource(R.string.delete_succeed);
                // 删除和好友聊天的相关内容
                EMClient.getInstance().chatManager().deleteConversation(accout, true);
                EventDispatcher.getInstance().dispatch("", null);
                // 删除本地数据表中的相关数据。
                new FriendRepository().deleteFriend(accout);
                new InviteMessageRepository().deleteInvite(accout);
                // 发现好友删除刷新界面
                ServiceChatManager.getInstance().notifyContactChanged();
                finish();
            }
        });

    }

    /**
     * The greeting uses the viewer's nickname and falls back to their id when the nickname is
     * null.
     */
    private void showAddFriendDialog() {
        DeviceBean.User user = AccountPreferences.getInstance().getUser();
        AddFriendDialog.newInstance().setAvatar(avatarUrl)
                .setMessage(String.format(getString(R.string.i_am),
                        user.nickname == null ? user.id : user.nickname))
                .setListener(this, 3001)
                .show(getSupportFragmentManager(), "dialog_add_friend");
    }

    private void openChat() {
        Intent intent = new Intent(this, ArsChatActivity.class);
        // Passes the record's session user as the chat target along with the whole record. The
        // call to finish means Back from the chat skips this page.
        intent.putExtra("extra_service_im_number", friendData.getSession_user());
        intent.putExtra("extra_friend_data", friendData);

        startActivity(intent);
        finish();

    }

    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        // The cases match the numbers given to setListener: 2001 for the delete confirmation and
        // 3001 for the add-friend dialog.
        switch (dialog.getType()) {
            case 2001:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteFriend();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
            case 3001:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String myInfo = ((AddFriendDialog) dialog).getInputText();
                        // An empty verification text keeps the dialog open with a prompt. Only a
                        // non-empty text sends the request and closes it.
                        if (TextUtils.isEmpty(myInfo)) {
                            UiUtil.showShortToast("请输入验证信息");
                        } else {
                            sendAddFriendRequest(fid, friendNickname, myInfo);
                            dialog.dismissAllowingStateLoss();
                        }
                    }
                });
                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the disposables after the base teardown, so no pending request callback runs
        // after the page is gone.
        clearDisposables();
    }
}
