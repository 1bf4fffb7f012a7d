/*
 * Shows a profile for one chat contact, in one of two modes. If the local friend table has a row
 * for the IM user name it shows the stored remark, avatar and gender, and its main button opens
 * the chat. If there is no row it reads a search-result parcel from the intent, and its main
 * button offers to send a friend request. Confirmations from the add and delete dialogs come back
 * through onBind, keyed by the type code given to setListener. The remark editor returns through
 * onActivityResult. An RxBus event naming this friend closes the screen.
 */
package com.wellelia.cloud.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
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
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.huanxin.chat.event.EventDispatcher;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.playback.model.NamedHolder;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.friend.AddFriend;
import com.wellelia.cloud.retrofit.friend.DeleteFriend;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.UiUtil;
import com.hyphenate.chat.EMClient;
import com.rey.material.widget.Button;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public class FriendInfoActivity extends BaseActivity implements View.OnClickListener, BaseAlarmDialog.OnBindListener {


    /**
     * Account id from the intent. It is shown as the account text and is sent to the server by
     * both the add and the delete request. It is also compared with the last logged-in uid to
     * detect one's own profile.
     */
    private String fid;
    /**
     * Remark name, set only in friend mode; it is replaced when the remark editor returns
     * RESULT_OK.
     */
    private String fname;
    private String avatarUrl;
    /**
     * IM user name; the key used for the local friend and invite tables, the IM conversation, and
     * the RxBus events that close this screen.
     */
    private String friendUserName;
    private String friendNickname;
    /**
     * Null when the friend table has no row for friendUserName. That null chooses the screen's
     * mode here, and later decides what the main button does in onClick.
     */
    private FriendBean.FriendData friendData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_info);

        fid = getIntent().getStringExtra("bundle_key_fid");
        friendUserName = getIntent().getStringExtra("bundle_key_friend_user_name");
        friendNickname = getIntent().getStringExtra("bundle_key_friend_nickname");
        boolean isSelf = AppPreferences.getInstance().getLastArsUid().equals(fid);

        FriendRepository repository = new FriendRepository();
        friendData = repository.getFriend(friendUserName);

        ImageView avatarView = (ImageView) findView(R.id.chat_friend_info_avatar_view);
        TextView introView = (TextView) findView(R.id.chat_friend_info_introduction_txt);
        TextView genderView = (TextView) findView(R.id.chat_friend_info_gender_txt);
        TextView accountView = (TextView) findView(R.id.chat_friend_info_account_txt);
        Button button = (Button) findView(R.id.chat_friend_info_send_message);

        getNavigationBar().initBackButton();
        getNavigationBar().initTitle();

        String remarks;
        int gender;
        int buttonTextId;
        // Stranger mode: every profile field comes from the search-result parcel, so that extra
        // must be present in the intent.
        if (friendData == null) {
            SearchFriend.FriendBean.DataBean data = getIntent().getParcelableExtra("bundle_key_search_friend_data_bean");
            remarks = data.getRemarks();
            avatarUrl = data.getAvatar();
            gender = genderResId(data.getSex());

            getNavigationBar().setTitle((CharSequence) friendNickname);

            buttonTextId = R.string.search_result_friend_info_add_friend;
        }
        else {
            fname = friendData.getFname();
            remarks = friendData.getRemarks();
            avatarUrl = friendData.getAvatar();
            gender = genderResId(friendData.getSex());

            // A remark shows with the nickname in brackets; for example, fname "Boss" and nickname
            // "sky" give "Boss(sky)". A null or empty remark shows "sky" alone.
            getNavigationBar().setTitle(TextUtils.isEmpty(fname) ? (CharSequence) friendNickname : (CharSequence) (fname + "(" + friendNickname + ")"));
            // The more icon reaches onClick as rightBtn1, which opens the bottom sheet holding the
            // remark and delete actions; stranger mode gets no such menu.
            getNavigationBar().setRightIcon(R.drawable.ic_action_more_white_80, this);

            buttonTextId = R.string.chat_friend_info_send_message;
        }

        // 设置n按钮的文字
        button.setText(buttonTextId);
        button.setOnClickListener(this);

        // On one's own profile neither adding nor messaging is offered.
        if (isSelf) {
            button.setVisibility(View.GONE);
        }

        // The avatar becomes clickable only when a URL exists, so the full-size viewer is never
        // started with an empty one.
        if(!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance().loadDefault(asFragmentActivity(), avatarUrl, avatarView);
            avatarView.setOnClickListener(this);
        }
        introView.setText(remarks);
        genderView.setText(gender);
        accountView.setText(fid);

        // Any NamedHolder whose name equals friendUserName closes this screen. Events are observed
        // on the main thread, so finish() runs there.
        addDisposables(RxBus.getInstance().observe(NamedHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<NamedHolder>() {
                    @Override
                    public void accept(NamedHolder holder) throws Exception {
                        onFriendEvent(holder);
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the RxBus subscription added in onCreate, so no later event reaches this
        // destroyed activity.
        clearDisposables();
    }

    /**
     * Null names are ignored, and matching is exact string equality.
     */
    private void onFriendEvent(NamedHolder event) {
        if (event.getName() != null)
        {
                if (event.getName().equals(friendUserName)) {
                    finish();
                }
        }
    }

    private void openRemarkEditor() {
        Intent toNickInput = new Intent(FriendInfoActivity.this, EditFnameActivity.class);
        toNickInput.putExtra("fid", fid);
        toNickInput.putExtra("fname", fname);
        // Request code 4109 is matched in onActivityResult to pick up the edited remark.
        startActivityForResult(toNickInput, 4109);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit leaves fname and the title unchanged.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 4109:
                // Only the in-memory remark and the title change here; friendData keeps its old
                // value.
                fname = data.getStringExtra("fname");  // 更新好友备注名
                getNavigationBar().setTitle(TextUtils.isEmpty(fname) ? (CharSequence) friendNickname : (CharSequence) (fname + "(" + friendNickname + ")"));
                break;

        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the main button, the avatar, the navigation more icon and the
        // bottom-sheet items, because the sheet is given this activity as its click listener.
        switch (v.getId()) {
            case R.id.chat_friend_info_send_message:
                if (friendData == null) {
                    showAddFriendDialog();
                }
                else {
                    openChat();
                }
                break;

            case R.id.chat_friend_info_avatar_view:
                Intent toAvatar = new Intent(FriendInfoActivity.this, AvatarActivity.class);
                toAvatar.putExtra("url", avatarUrl);
                startActivity(toAvatar);
                break;
            case R.id.chat_friend_info_change_remarks_btn:
                openRemarkEditor();
                break;
            case R.id.chat_friend_info_delete_friend:
                // Type 2001 routes the confirm click back to onBind, which then calls
                // deleteFriend.
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage("确定要删除该好友吗？")
                        .setShowDivider(false)
                        .setConfirmText(R.string.confirm)
                        .setCancelText(R.string.cancel)
                        .setDialogCancelable(false)
                        .setCancelOutside(false)
                        .setListener(FriendInfoActivity.this, 2001)
                        .show(getSupportFragmentManager(), null);
                break;
            case R.id.rightBtn1:
                LinearBottomSheetDialog bottomSheetDialog = new LinearBottomSheetDialog(this, R.layout.dialog_chat_friend_info);
                bottomSheetDialog.setClickListener(this);
                bottomSheetDialog.show();
                break;
        }

    }


    /**
     * On success it shows a toast and closes the screen; any other outcome is left to
     * BaseCallback. Callers pass fid as imName.
     */
    private void sendAddFriendRequest(String imName, String fname, String remarks) {
        // 发送请求
        AddFriend request = new AddFriend(imName, fname, remarks);
        RetrofitClient.getSecure().enqueue(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToast(getString(R.string.send_add_friend_info_succeed));
                finish();
            }
        });
    }

    @Override
    public void onBind(AlarmViewHelper holder, final BaseAlarmDialog dialog) {
        super.onBind(holder, dialog);

        int cancelTextId;
        // getType holds the code passed to setListener: 3001 for the add-friend dialog, 2001 for
        // the delete confirmation. Other codes return before any cancel button is bound.
        switch (dialog.getType()) {
            case 3001: // 添加好友
                holder.setOnClickListener(R.id.confirm_btn, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty verification text shows a toast and keeps the dialog open; no
                        // request is sent.
                        String verificationInfo = ((AddFriendDialog) dialog).getInputText();
                        if (TextUtils.isEmpty(verificationInfo)) {
                            UiUtil.showShortToast("请输入验证信息");
                            return;
                        }
                        // The dialog is dismissed as soon as the request is queued, without
                        // waiting for the reply.
                        sendAddFriendRequest(fid, friendNickname, verificationInfo);
                        dialog.dismissAllowingStateLoss();
                    }
                });
                cancelTextId = R.id.cancel_btn;
                break;

            case 2001: // 删除好友
                holder.setOnClickListener(R.id.confirm_btn, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteFriend();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                cancelTextId = R.id.cancel_btn;
                break;
            default:
                return;
        }
        holder.setOnClickListener(cancelTextId, new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Local data is removed only inside onSuccess, after the server confirms. The order is the IM
     * conversation, then the friend table row, then the pending invite, then the contact-list
     * notification, and finally the screen closes. If the request does not succeed, none of this
     * runs.
     */
    private void deleteFriend() {
        // 发送网络请求，删除好友
        DeleteFriend request = new DeleteFriend(fid);
        RetrofitClient.getSecure().enqueue(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.delete_succeed);

                EMClient.getInstance().chatManager().deleteConversation(friendUserName, true);

                EventDispatcher.getInstance().dispatch("", null);

                // 删除好友表中的
                FriendRepository repository = new FriendRepository();
                repository.deleteFriend(friendUserName);

                InviteMessageRepository inviteMessageRepository = new InviteMessageRepository();
                inviteMessageRepository.deleteInvite(friendUserName);

                // 通知通讯录
                ServiceChatManager.getInstance().notifyContactChanged();

                finish();
            }
        });
    }

    private void showAddFriendDialog() {
        // The greeting uses the user's nickname, or their id when the nickname is null.
        DeviceBean.User user = AccountPreferences.getInstance().getUser();
        AddFriendDialog.newInstance()
                .setAvatar(avatarUrl)
                .setMessage(String.format(getString(R.string.i_am), user.nickname != null ? user.nickname : user.id))
                .setListener(FriendInfoActivity.this, 3001)
                .show(getSupportFragmentManager(), "dialog_add_friend");
    }

    private void openChat() {
        Intent intent = new Intent(this, ArsChatActivity.class);
        intent.putExtra("extra_service_im_number", friendUserName);
        intent.putExtra("extra_friend_data", friendData);
        startActivity(intent);
        // Finishing here means going back from the chat skips this profile.
        finish();
    }

    private int genderResId(String sex) {
        // "1" maps to male and "2" to female; any other code, including an empty one, shows
        // unknown.
        switch (sex) {
            case "1":
                return R.string.male;
            case "2":
                return R.string.female;
            default:
                return R.string.gender_unknown;
        }
    }
}
