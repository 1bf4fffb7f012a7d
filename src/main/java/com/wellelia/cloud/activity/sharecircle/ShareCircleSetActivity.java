/*
 * Runs the settings screen of one share-circle group: its cover, name, member count and a
 * five-column member grid, plus the rename, member, transfer, exit and dissolve actions the role
 * permits. onCreate fills the header from the intent and calls applyRole, then loadGroupInfo and
 * loadMembers bring in server data. A new cover passes through ImageBucketActivity, changeCover,
 * uploadCover and updateCover in that order. Exit and dissolve confirmations are typed dialogs
 * whose buttons onBind wires. RxBus events rename the group, reload it or reapply the role, and
 * onDestroy releases those subscriptions.
 */
package com.wellelia.cloud.activity.sharecircle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.adapter.sharecircle.MemberSetAdapter;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.sharecircle.GetGroupUser;
import com.wellelia.cloud.domain.sharecircle.ModIcon;
import com.wellelia.cloud.event.file.Index;
import com.wellelia.cloud.event.file.Pair2;
import com.wellelia.cloud.event.file.Placeholder;
import com.wellelia.cloud.event.file.RoleChangedEvent;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.upload.Uploader;
import com.wellelia.cloud.retrofit.client.ShareCircleApi;
import com.wellelia.cloud.retrofit.files.request.GroupIdParams;
import com.wellelia.cloud.retrofit.files.request.GroupInfoParams;
import com.wellelia.cloud.retrofit.files.request.GroupListParams;
import com.wellelia.cloud.retrofit.files.request.GroupPageParams;
import com.wellelia.cloud.retrofit.files.request.GroupUpdateParams;
import com.wellelia.cloud.retrofit.files.request.GroupUserParams;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.ui.NavBar;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.view.ArsScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ShareCircleSetActivity extends BaseActivity implements View.OnClickListener {

    private int groupId;
    private String groupName;
    private String icon;
    /**
     * Set only through applyRole; onCreate keeps the intent's value in a local variable until it
     * calls applyRole.
     */
    private int role;

    private TextView bigNameTv;
    private ImageView backgroundIv;
    private TextView totalTv;
    private TextView membersBtn;
    private TextView nameTv;
    private TextView nicknameTv;

    private View transferBtn;
    private TextView exitBtn;

    /**
     * Created only when applyRole sees role 9 and null before that, which is why the cover click
     * checks it.
     */
    private LinearBottomSheetDialog backgroundDialog;
    private MemberSetAdapter memberAdapter;

    /**
     * One Uploader serves every cover change made from this screen.
     */
    private Uploader coverUploader = new Uploader();

    /**
     * Replaces the member count, name and cover with the server's values. A failed request is
     * ignored, so whatever is already on screen stays.
     */
    private void loadGroupInfo() {
        ShareCircleApi.getInstance().checkGroup(new GroupIdParams(groupId)).as(bindLifecycle()).subscribe(group -> {
            totalTv.setText("圈成员(" + group.getTotal() + ")");
            setGroupName(group.getName());
            ImageLoader.getInstance().loadWithPlaceholders(asFragmentActivity(), group.getIcon(), backgroundIv, R.color.white, R.color.white);
        }, error -> {
        });
    }

    /**
     * Uploads the picked file with the ModIcon obtained in changeCover. Only a successful upload's
     * file id moves on to updateCover, which also receives the local path for display.
     */
    private void uploadCover(ModIcon icon, String path) {
        coverUploader.upload(icon, path, new Uploader.UploadCallback() {
            @Override
            public void onFailure() {
                UiUtil.showShortToast("上传封面失败");
            }

            @Override
            public void onSuccess(String fid) {
                updateCover(fid, path);
            }
        });
    }

    /**
     * Keeps the field and both name views in step; the field is what the rename screen receives in
     * onClick.
     */
    private void setGroupName(String groupName) {
        this.groupName = groupName;
        bigNameTv.setText(this.groupName);
        nameTv.setText(this.groupName);
    }

    /**
     * Sends only the new cover id and leaves the other request fields null. On success the screen
     * shows the local file decoded from path instead of reloading it from the server.
     * BitmapFactory.decodeFile returns null for a file it cannot read, which clears the image.
     */
    private void updateCover(String cover, final String path) {
        ShareCircleApi.getInstance().modifyGroup(new GroupUpdateParams(groupId, null, cover, null)).as(bindLifecycle()).subscribe(result -> {
            UiUtil.showShortToast("更换封面成功");
            backgroundIv.setImageBitmap(BitmapFactory.decodeFile(path));
        }, error -> UiUtil.showShortToast("更换封面失败"));
    }

    private void loadMembers() {
        // With role 9 the limit is 49: a reply of 49 members shows 48 and reveals the members
        // button, while a reply of 30 shows all 30 and leaves the button hidden. With role 1 the
        // limit is 50, so up to 49 members are shown.
        final int limit = role != 1 ? 49 : 50;
        ShareCircleApi.getInstance().getGroupUser(new GroupPageParams(groupId, 0, limit))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindLifecycle())
                .subscribe(p -> {
                    final int size = p.getData().size();
                    // The list shows at most limit - 1 members; the full list is behind the members button
                    if (size >= limit) {
                        membersBtn.setVisibility(View.VISIBLE);
                        p.getData().remove(size - 1);
                    }
                    memberAdapter.setMembers(p.getData());
                }, error -> {
                });
    }

    /**
     * Fetches a ModIcon for this user and group, then starts the upload. A failure at this step
     * shows the same failure toast as updateCover.
     */
    private void changeCover(final String path) {
        ShareCircleApi.getInstance().modIcon(new GroupUserParams(AccountPreferences.getInstance().getUserId(), String.valueOf(groupId))).as(bindLifecycle())
                .subscribe(modIcon -> uploadCover(modIcon, path), error -> UiUtil.showShortToast("更换封面失败"));
    }

    /**
     * Type 20035 tells onBind to wire these buttons for leaving the group.
     */
    private void showExitDialog() {
        SimpleAlertDialog
                .newInstance()
                .setTitle(R.string.tip)
                .setMessage(R.string.message_share_circle_exit)
                .setConfirmText(R.string.exit)
                .setCancelText(R.string.cancel)
                .setListener(this, 20035)
                .show(getSupportFragmentManager(), "dialog_exit");
    }

    /**
     * Type 20036 tells onBind to wire these buttons for dissolving the group.
     */
    private void showDissolveDialog() {
        SimpleAlertDialog
                .newInstance()
                .setTitle(R.string.tip)
                .setMessage(R.string.message_share_circle_dissolve)
                .setConfirmText(R.string.ok)
                .setCancelText(R.string.cancel)
                .setListener(this, 20036)
                .show(getSupportFragmentManager(), "dialog_dissolve");
    }

    /**
     * Also runs again on each RoleChangedEvent for this group. Role 9 gets the cover bottom sheet,
     * whose buttons also report to onClick, and a clickable cover. Every other role loses the
     * transfer button and gets a different exit label. Member editing and the rename row are
     * enabled for every role except 1.
     */
    private void applyRole(int role) {
        this.role = role;
        memberAdapter.setEditable(role != 1);
        if (role == 9) {
            backgroundDialog = new LinearBottomSheetDialog(this, R.layout.dialog_sharecircle_set_backgroud);
            backgroundDialog.setClickListener(this);
            backgroundIv.setOnClickListener(this);
        } else {
            transferBtn.setVisibility(View.GONE);
            exitBtn.setText("退出圈");
        }
        if (role != 1) {
            findViewById(R.id.name_layout).setOnClickListener(this);
        } else {
            findViewById(R.id.name_layout).setOnClickListener(null);
        }
    }

    /**
     * Confirm sends the request and dismisses the dialog at once, without waiting for the reply.
     * On success an Index event carrying the group id goes out on RxBus, a toast shows and the
     * screen finishes. A failed request is dropped.
     */
    @Override
    public void onBind(AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            case 20035:
                helper.setOnClickListener(R.id.confirm_btn, view -> {
                    ShareCircleApi.getInstance().quitGroup(new GroupListParams(groupId)).as(bindLifecycle()).subscribe(result -> {
                        RxBus.getInstance().post(new Index(groupId));
                        UiUtil.showShortToastRes(R.string.exit_succeed);
                        finish();
                    }, error -> {
                    });
                    dialog.dismissAllowingStateLoss();
                });
                helper.setOnClickListener(R.id.cancel_btn, view -> dialog.dismissAllowingStateLoss());
                break;
            case 20036:
                helper.setOnClickListener(R.id.confirm_btn, view -> {
                    ShareCircleApi.getInstance().deleteGroup(new GroupInfoParams(groupId)).as(bindLifecycle()).subscribe(result -> {
                        RxBus.getInstance().post(new Index(groupId));
                        UiUtil.showShortToastRes(R.string.delete_succeed);
                        finish();
                    }, error -> {
                    });
                    dialog.dismissAllowingStateLoss();
                });
                helper.setOnClickListener(R.id.cancel_btn, view -> dialog.dismissAllowingStateLoss());
                break;
        }
    }

    /**
     * Acts only on a successful result for request 4111, the image picker opened from choose_btn;
     * results for the member requests 0 and 1 get no handling here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4111:
                    String path = data.getStringExtra("path");
                    changeCover(path);
                    break;
            }
        }
    }

    /**
     * choose_btn returns early because it starts its screen for a result. The rename, members and
     * transfer cases only build an intent, which is started once after the switch. The exit button
     * dissolves for role 9 and leaves for every other role.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.background_iv:
                if (backgroundDialog != null) {
                    backgroundDialog.show();
                }
                break;
            case R.id.choose_btn:
                intent = new Intent(this, ImageBucketActivity.class);
                intent.putExtra("bundle_key_local_file_from_type", 24660);
                startActivityForResult(intent, 4111);
                return;
            case R.id.name_layout:
                intent = new Intent(this, ShareCircleNameEditActivity.class);
                intent.putExtra("id", groupId);
                intent.putExtra("name", groupName);
                break;
            case R.id.members_btn:
                intent = new Intent(this, ShareCircleMembersActivity.class);
                intent.putExtra("id", groupId);
                intent.putExtra("role", role);
                break;
            case R.id.transfer_btn:
                intent = new Intent(this, ShareCircleTransferActivity.class);
                intent.putExtra("id", groupId);
                break;
            case R.id.exit_btn:
                if (role == 9) {
                    showDissolveDialog();
                } else {
                    showExitDialog();
                }
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharecircle_set);
        groupId = getIntent().getIntExtra("id", 0);
        // A local variable, not the field; applyRole below sets the field.
        int role = getIntent().getIntExtra("role", 0);
        groupName = getIntent().getStringExtra("name");
        icon = getIntent().getStringExtra("icon");
        getNavigationBar().setStyle(NavBar.NavStyle.PURPLE);
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setTitle("共享圈设置");
        ArsScrollView scrollView = (ArsScrollView) findViewById(R.id.scroll_view);
        bigNameTv = (TextView) findViewById(R.id.big_name_tv);
        backgroundIv = (ImageView) findViewById(R.id.background_iv);
        totalTv = (TextView) findViewById(R.id.total_tv);
        membersBtn = (TextView) findViewById(R.id.members_btn);
        nameTv = (TextView) findViewById(R.id.name_tv);
        nicknameTv = (TextView) findViewById(R.id.nickname_tv);
        scrollView.setOnScrollListener(scrollY -> {
            // While the scroll offset is under 10 px the navigation title bar is hidden, and from
            // 10 px on it is shown.
            if (scrollY < 10) {
                getNavigationBar().hideTitleBar();
            } else {
                getNavigationBar().showTitleBar();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        // Shows five members per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        memberAdapter = new MemberSetAdapter();
        memberAdapter.setListener(new MemberSetAdapter.MemberSetListener() {
            @Override
            public void onAddClick() {
                Intent intent = new Intent(ShareCircleSetActivity.this, ShareCircleMemberAddActivity.class);
                intent.putExtra("id", groupId);
                startActivityForResult(intent, 0);
            }

            @Override
            public void onMemberClick(GetGroupUser.DataBean member) {
                Intent intent = new Intent(ShareCircleSetActivity.this, MemberInfoActivity.class);
                // The user id travels as a string, and the member's name fills both the user-name
                // and nickname extras.
                intent.putExtra("bundle_key_fid", String.valueOf(member.getUser_id()));
                intent.putExtra("bundle_key_friend_user_name", member.getName());
                intent.putExtra("bundle_key_friend_avatar", member.getIcon());
                intent.putExtra("bundle_key_friend_nickname", member.getName());
                intent.putExtra("join_time", member.getAdd_time());
                intent.putExtra("groupId", groupId);
                intent.putExtra("role", role);
                intent.putExtra("status", member.getStatus());
                startActivity(intent);
            }

            @Override
            public void onRemoveClick() {
                Intent intent = new Intent(ShareCircleSetActivity.this, ShareCircleMemberRemoveActivity.class);
                intent.putExtra("id", groupId);
                intent.putExtra("role", role);
                startActivityForResult(intent, 1);
            }
        });
        recyclerView.setAdapter(memberAdapter);
        // Shows the intent's icon and name straight away; loadGroupInfo later replaces them with
        // server values.
        ImageLoader.getInstance().loadWithPlaceholders(asFragmentActivity(), icon, backgroundIv, R.color.white, R.color.white);
        setGroupName(groupName);
        // The nickname comes from the signed-in account's preferences, not from the group data.
        nicknameTv.setText(AccountPreferences.getInstance().getNickname());

        // These two views must be found before applyRole, which hides or relabels them.
        transferBtn = findViewById(R.id.transfer_btn);
        exitBtn = (TextView) findViewById(R.id.exit_btn);
        transferBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);

        // The members button stays hidden until loadMembers receives a full page.
        membersBtn.setVisibility(View.GONE);
        membersBtn.setOnClickListener(this);
        // Runs after every view and the adapter it touches have been found or built.
        applyRole(role);

        loadGroupInfo();
        loadMembers();

        addDisposables(
                RxBus.getInstance().observe(Pair2.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(p -> {
                            // A Pair2 renames the group only when its code equals this group's id,
                            // using its label as the new name.
                            if (groupId == p.getCode()) {
                                setGroupName(p.getLabel());
                            }
                        }), RxBus.getInstance().observe(Placeholder.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(p -> {
                            // Every Placeholder event reloads the group info and members,
                            // whichever group it came from.
                            loadGroupInfo();
                            loadMembers();
                        }), RxBus.getInstance().observe(RoleChangedEvent.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(event -> {
                            // Role changes are applied only when they concern this group.
                            if (groupId == event.getGroupId()) {
                                applyRole(event.getRole());
                            }
                        })
        );

    }

    @Override
    protected void onDestroy() {
        // Disposes of the bus subscriptions added in onCreate before the base activity tears down.
        clearDisposables();
        super.onDestroy();
    }

}
