/*
 * Shows the signed-in user's profile and opens an edit screen for each row; onActivityResult
 * matches the results by request code. The screen shows cached data first, from refreshUserInfo
 * reading AccountPreferences. loadUserInfo then fetches the profile from the server, writes it
 * into both the BackupPreferences session bean and the cached user, posts UserInfoChangedEvent and
 * redraws. Gender is kept in the gender field, which refreshUserInfo and updateGender set and
 * which saveGender and the gender-screen launch read. Logout goes through a confirm dialog of type
 * 2018 wired up in onBind, and it also runs after a successful phone change.
 */
package com.wellelia.cloud.activity.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.UserInfoDetailBean;
import com.wellelia.cloud.event.UserInfoChangedEvent;
import com.wellelia.cloud.huanxin.chat.ServiceChatManager;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.profile.GetUserInfoRequest;
import com.wellelia.cloud.retrofit.profile.ModUserInfoRequest;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

/**
 * 我的-我的信息
 */
public class MyInformationActivity extends BaseActivity implements View.OnClickListener {

    private ImageView avatarView;
    private TextView genderText;
    private TextView emailText, remarkText;
    private TextView accountText;
    private TextView phoneText;
    /**
     * 1 means male and 2 female; any other value, including 0, is shown as unknown.
     */
    private int gender;

    private void updateGender(int value) {
        // The field is set before the label so that saveGender, called right after in
        // onActivityResult, sends and stores the new value.
        gender = value;
        TextView textView = genderText;
        switch (gender) {
            case 1:
                textView.setText(R.string.male);
                break;
            case 2:
                textView.setText(R.string.female);
                break;
            default:
                textView.setText(R.string.gender_unknown);
                break;
        }
    }

    /**
     * Email and remark are not held in the cached user, so they are set straight from the server
     * data. refreshUserInfo then redraws the other rows from the user that loadUserInfo has just
     * saved.
     */
    private void setEmailAndRemark(String email, String remark){
        emailText.setText(email);
        remarkText.setText(remark);
        refreshUserInfo();
    }

    private void initViews() {
        View genderLayout     = findView(R.id.gender_layout);
        View emailLayout      = findView(R.id.email_layout);
        View remarkLayout     = findView(R.id.remark_layout);
        View accountLayout    = findView(R.id.account_layout);
        View phoneLayout      = findView(R.id.phone_layout);
        View qrCodeLayout     = findView(R.id.qr_code_layout);
        View logoutButton     = findView(R.id.logout_btn);

        avatarView         = findView(R.id.avatar_view);
        genderText         = findView(R.id.gender_txt);
        emailText          = findView(R.id.email_txt);
        remarkText         = findView(R.id.remark_txt);
        accountText        = findView(R.id.account_txt);
        phoneText          = findView(R.id.phone_txt);

        avatarView.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        remarkLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        qrCodeLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        ViewUtil.setSelectableBackground(avatarView, genderLayout, emailLayout, remarkLayout,
                accountLayout, phoneLayout, qrCodeLayout, logoutButton);

        getTitleBar().applyDefaultStyle();
        getTitleBar().showBackButton();
        getTitleBar().setTitleRes(R.string.my_information);

        // Shows the cached user at once, then loadUserInfo fetches fresh data from the server.
        refreshUserInfo();
        loadUserInfo();
    }

    /**
     * Draws the account row from user.id and the phone row from user.username. The avatar is
     * loaded only when the URL is not empty, and a null user clears the text rows but leaves the
     * avatar as it is. The sex string is mapped to the field: "2" gives gender 2 and the female
     * label, while anything other than "1" or "2" gives 0.
     */
    private void refreshUserInfo() {
        DeviceBean.User user = AccountPreferences.getInstance().getUser();
        if (user == null) {
            accountText.setText(null);
            phoneText.setText(null);
            genderText.setText(null);
        } else {
            accountText.setText(user.id);
            phoneText.setText(user.username);
            if (!TextUtils.isEmpty(user.avatar)) {
                ImageLoader.getInstance().loadDefault(asFragmentActivity(), user.avatar, avatarView);
            }
            switch (user.sex) {
                case "1":
                    gender = 1;
                    genderText.setText(R.string.male);
                    break;
                case "2":
                    gender = 2;
                    genderText.setText(R.string.female);
                    break;
                default:
                    gender = 0;
                    genderText.setText(R.string.gender_unknown);
                    break;
            }
        }
    }

    /**
     * Ends the pipe, preferences and chat sessions, then starts LoginActivity with NEW_TASK and
     * CLEAR_TASK. This clears the whole task, so the back button cannot return to signed-in
     * screens.
     */
    private void logout() {
        ArsPipeClient.getInstance().logout();
        AppPreferences.getInstance().logout();
        ServiceChatManager.getInstance().logout(false, null);

        finish();

        Intent intent = new Intent(asFragmentActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The callback stores the gender field, not value. This is the same number because
     * onActivityResult calls updateGender just before. Both the session bean and the cached user
     * are updated so they agree with the server.
     */
    private void saveGender(final int value) {
        ModUserInfoRequest request = new ModUserInfoRequest();
        request.setSex(value);
        RetrofitClient.getDefault().request(this, request, new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                showToastResource(R.string.save_success);

                ArsCloudSessionBean bean = BackupPreferences.getInstance().getSessionBean();
                bean.getUserinfo().setSex(String.valueOf(gender));
                BackupPreferences.getInstance().setSessionBeanJson(JsonUtils.toJson(bean));

                DeviceBean.User user = AccountPreferences.getInstance().getUser();
                user.sex = String.valueOf(gender);
                AccountPreferences.getInstance().saveUser(user);
            }
        });
    }

    /**
     * The server username is written to both caccount and username of the session bean, and to
     * both my_username and username of the cached user. The event is posted only after saveUser,
     * so listeners that read AccountPreferences see the new data. The avatar is then recorded
     * under the current username in AppPreferences.
     */
    public void loadUserInfo() {
        RetrofitClient.getDefault().request(this, new GetUserInfoRequest(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                UserInfoDetailBean data = (UserInfoDetailBean) response.getData();

                ArsCloudSessionBean bean = BackupPreferences.getInstance().getSessionBean();
                bean.getUserinfo().setCaccount(data.userinfo.username);
                bean.getUserinfo().setUsername(data.userinfo.username);
                bean.getUserinfo().setNickname(data.userinfo.nickname);
                bean.getUserinfo().setSex(data.userinfo.sex);
                BackupPreferences.getInstance().setSessionBeanJson(JsonUtils.toJson(bean));

                DeviceBean.User user = AccountPreferences.getInstance().getUser();
                user.my_username = data.userinfo.username;
                user.username = data.userinfo.username;
                user.nickname = data.userinfo.nickname;
                user.avatar = data.userinfo.avatar;
                user.sex = data.userinfo.sex;
                AccountPreferences.getInstance().saveUser(user);

                RxBus.getInstance().post(new UserInfoChangedEvent());
                AppPreferences.getInstance().updateAccountAvatar(AccountPreferences.getInstance().getUsername(), user.avatar);

                setEmailAndRemark(data.userinfo.email, data.userinfo.remarks);
            }
        });

    }

    @Override
    public void onBind(final AlarmViewHelper helper, final BaseAlarmDialog dialog) {
        super.onBind(helper, dialog);
        switch (dialog.getType()) {
            // 2018 matches the type passed to setListener by the logout button in onClick.
            case 2018:
                helper.setOnClickListener(R.id.confirm_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // logout has already called finish, and dismissAllowingStateLoss lets the
                        // dialog close even if state has been saved by then.
                        logout();
                        dialog.dismissAllowingStateLoss();
                    }
                });

                helper.setOnClickListener(R.id.cancel_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, and data is read only on this path.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0x1016:
                    // A missing extra defaults to 0, which is treated as unknown gender.
                    updateGender(data.getIntExtra("gender", 0));
                    saveGender(gender);
                    break;
                case 0x100C:
                    final String email = data.getStringExtra("email");
                    emailText.setText(email);
                    break;
                case 0x1009:
                    // After an avatar change the profile is fetched again instead of being patched
                    // locally.
                    loadUserInfo();
                    break;
                case 0x1014:
                    // A successful result from the phone row's screen ends the session and sends
                    // the user to login.
                    logout();
                    break;
                case 0x1019:
                    final String remark = data.getStringExtra("remark");
                    remarkText.setText(remark);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int reqCode;
        switch (view.getId()) {
            case R.id.avatar_view:
                intent = new Intent(this, AvatarActivity.class);
                reqCode = 0x1009;
                startActivityForResult(intent, reqCode);
                break;
            case R.id.account_layout:
                // The account row does nothing when tapped.
                break;
            case R.id.gender_layout:
                // In debug mode the gender, remark and phone rows show offline_mode_tip instead of
                // opening their editors; the avatar and email rows are not blocked.
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                } else {
                    intent = new Intent(this, EditGenderActivity.class);
                    intent.putExtra("gender", gender);
                    reqCode = 0x1016;
                    startActivityForResult(intent, reqCode);
                }
                break;
            case R.id.email_layout:
                intent = new Intent(this, EditEmailActivity.class);
                // The value on screen is passed so the editor opens with the current email.
                intent.putExtra("email", emailText.getText().toString());
                reqCode = 0x100C;
                startActivityForResult(intent, reqCode);
                break;
            case R.id.remark_layout:
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                } else {
                    intent = new Intent(this, EditRemarkActivity.class);
                    intent.putExtra("remark", remarkText.getText().toString());
                    reqCode = 0x1019;
                    startActivityForResult(intent, reqCode);
                }
                break;
            case R.id.phone_layout:
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                } else {
                    intent = new Intent(this, CheckPwdActivity.class);
                    reqCode = 0x1014;
                    startActivityForResult(intent, reqCode);
                }
                break;
            case R.id.qr_code_layout:
                startActivity(new Intent(this, QRCodeCardActivity.class));
                break;
            case R.id.logout_btn:
                // The dialog's buttons are wired up in onBind, which receives type 2018 through
                // setListener.
                SimpleAlertDialog.newInstance()
                        .setTitle(R.string.tip)
                        .setMessage(R.string.confirm_to_logout_account)
                        .setCancelText(R.string.wait)
                        .setConfirmText(R.string.yes)
                        .setListener(this, 2018)
                        .show(getSupportFragmentManager(), "dialog_logout");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_information);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
