/*
 * Shows the signed-in user's nickname and avatar, the device's name and its disk usage, and sends
 * taps on the menu rows to other screens. Disk status first comes from the BackupPreferences cache
 * in onCreate. A fresh request follows, and its callback saves the result back and redraws through
 * refreshDiskSpaceView, which skips any view not yet found. User changes arrive as
 * UserInfoChangedEvent over RxBus, and a nickname edited on another screen is saved to both
 * preference stores before that event is posted. A single Disposable tracks the pending disk
 * request, so a new request cancels the old one, and hiding the fragment or destroying its view
 * cancels it too.
 */
package com.wellelia.cloud.fragment.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.mine.AboutActivity;
import com.wellelia.cloud.activity.mine.EditNicknameActivity;
import com.wellelia.cloud.activity.mine.MyInformationActivity;
import com.wellelia.cloud.activity.mine.NotificationsActivity;
import com.wellelia.cloud.activity.mine.PCSListActivity;
import com.wellelia.cloud.activity.mine.settings.SettingsActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.database.FriendRepository;
import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.domain.HardDiskStatusBean;
import com.wellelia.cloud.event.UserInfoChangedEvent;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.retrofit.RetrofitClient;
import com.wellelia.cloud.retrofit.account2.GetHardDiskMode;
import com.wellelia.cloud.retrofit.callback.BaseCallback;
import com.wellelia.cloud.retrofit.response.BaseResponse;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.ViewUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class MineFragment extends BaseFragment implements View.OnClickListener {
    private TextView nicknameView;
    private ImageView avatarView;

    private TextView deviceSizeView;
    private ProgressBar diskProgress;
    /**
     * Handle of the pending disk status request; it is disposed before each new request, when the
     * fragment is hidden and in onDestroyView.
     */
    private Disposable diskRequest;
    /**
     * Latest disk status: read from BackupPreferences in onCreate, then replaced by each
     * successful response; null until one of them supplies it.
     */
    private HardDiskStatusBean hardDiskStatus;

    /**
     * Minimum gap in milliseconds between reloads made through refreshDiskSpace; lastRefreshTime
     * starting at 0 lets the first call pass.
     */
    private long refreshIntervalMs = 10000;
    private long lastRefreshTime = 0;

    /**
     * Any text Long.parseLong rejects, null included, becomes 0, so a bad size field shows as zero
     * instead of throwing; for example "abc" gives 0.
     */
    private long parseLongOrZero(String source) {
        try {
            return Long.parseLong(source);
        } catch (NumberFormatException e) {

        }
        return 0;
    }

    /**
     * Ignores the event's contents and rereads the stored user, so any post refreshes the
     * nickname; the avatar is reloaded only when the stored one is non-empty, through loadCached
     * rather than the loadDefault used in onViewReady.
     */
    private void updateUserInfo(UserInfoChangedEvent event) {
        DeviceBean.User userInfo = AccountPreferences.getInstance().getUser();
        nicknameView.setText(userInfo == null ? "" : userInfo.nickname);
        if (userInfo != null && !TextUtils.isEmpty(userInfo.avatar)) {
            ImageLoader.getInstance().loadCached(getBaseActivity(), userInfo.avatar, avatarView);
        }
    }

    private void loadDiskStatus() {
        // Cancelling the earlier request keeps an older response from overwriting a newer one.
        if (diskRequest != null && !diskRequest.isDisposed()) {
            diskRequest.dispose();
        }

        diskRequest = RetrofitClient.getLocalSecure().request(this, new GetHardDiskMode(), new BaseCallback() {
            @Override
            public void onSuccess(BaseResponse response) {
                hardDiskStatus = (HardDiskStatusBean) response.getData();
                // Only a status that has DiskSpace is cached, so the cache keeps the last usable
                // value; the redraw runs either way and returns early on missing data.
                if (hardDiskStatus != null && hardDiskStatus.DiskSpace != null) {
                    BackupPreferences.getInstance().saveHardDiskStatus(hardDiskStatus);
                }
                refreshDiskSpaceView();
            }
        });
    }


    /**
     * Every view is null-checked, so this can run before onViewReady has found the views, as it
     * does from onCreate.
     */
    private void refreshDiskSpaceView() {
        Logger2.debug("mine", "printDiskSpace");
        if (hardDiskStatus == null) {
            return;
        }

        if (hardDiskStatus.DiskSpace == null) {
            return;
        }

        // A non-zero code is shown as a "[code]description" toast and leaves the views unchanged.
        if (hardDiskStatus.DiskSpace.code != 0) {
            UiUtil.showShortToast("[" + hardDiskStatus.DiskSpace.code + "]"
                    + hardDiskStatus.DiskSpace.description);
            return;
        }

        // Both sizes arrive as strings; a malformed value becomes 0, which for the total also
        // sends the progress to 0.
        long usedDiskSpace = parseLongOrZero(hardDiskStatus.DiskSpace.data.use_space);
        long totalDiskSpace = parseLongOrZero(hardDiskStatus.DiskSpace.data.total_space);

        if (deviceSizeView != null) {
            deviceSizeView.setText(FileSizeFormatter.formatSize(usedDiskSpace) +
                    "/" + FileSizeFormatter.formatSize(totalDiskSpace) + " " +
                    hardDiskStatus.DiskSpace.data.percent_space);
        }
        if (diskProgress != null) {
            // Used space is scaled to the bar's max, multiplying before dividing so integer
            // division does not cut it to 0; used 60, total 200, max 100 gives 60*100/200 = 30. A
            // total of 0 gives 0 and avoids dividing by zero.
            int progress = totalDiskSpace > 0
                    ? (int) (usedDiskSpace * diskProgress.getMax() / totalDiskSpace) : 0;
            // Compared in the bar's own units, so 80 means 80 percent only when the max is 100.
            if (progress >= 80) {
                diskProgress.setProgressDrawable(ContextCompat.getDrawable(getBaseActivity(), R.drawable.progress_mine_red));
            }
            diskProgress.setProgress(progress);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger2.debug("mine", "initView");
        // The subscription is registered with the base class so disposeAll in onDestroyView ends
        // it; events are handled on the main thread because they update views.
        addDisposables(RxBus.getInstance().observe(UserInfoChangedEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Consumer<UserInfoChangedEvent>() {
                    @Override
                    public void accept(UserInfoChangedEvent event) throws Exception {
                        updateUserInfo(event);
                    }
                }));
        // The inflated view is returned without being attached to the container.
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    // Reloads the disk status at most once per refresh interval
    public void refreshDiskSpace() {
        long cur = System.currentTimeMillis();
        // With the 10000 ms interval, a call 4 s after the last reload does nothing and one 11 s
        // after reloads; onCreate's direct loadDiskStatus does not set lastRefreshTime, so the
        // first call here still reloads.
        if (cur - lastRefreshTime > refreshIntervalMs) {
            lastRefreshTime = cur;
            loadDiskStatus();
        }
    }

    @Override
    public void onViewReady() {
        nicknameView = (TextView) findView(R.id.tv_nickname);
        avatarView = (ImageView) findView(R.id.avatarView);
        avatarView.setOnClickListener(this);
        nicknameView.setOnClickListener(this);

        deviceSizeView = (TextView) findView(R.id.tv_device_size);
        diskProgress = (ProgressBar) findView(R.id.progress_disk);
        // Draws any cached status now that the views exist; the call in onCreate had none to fill.
        refreshDiskSpaceView();

        getNavigationBar().setTitle(R.string.mine);
        DeviceBean.User userInfo = AccountPreferences.getInstance().getUser();
        nicknameView.setText(userInfo == null ? "" : userInfo.nickname);
        if (userInfo != null && !TextUtils.isEmpty(userInfo.avatar)) {
            ImageLoader.getInstance().loadDefault(getBaseActivity(), userInfo.avatar, avatarView);
        }
        // Depends on the layout's shape: a root LinearLayout whose second child is a ScrollView
        // wrapping a LinearLayout of menu rows; another shape throws a ClassCastException or
        // NullPointerException here.
        LinearLayout mainLayout = (LinearLayout) getView();
        ScrollView scrollView = (ScrollView) mainLayout.getChildAt(1);
        LinearLayout layout = (LinearLayout) scrollView.getChildAt(0);
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = layout.getChildAt(i);
            // Only rows with an assigned id get the selectable background and this listener;
            // View.NO_ID is -1, and onClick switches on these ids.
            if (child.getId() > 0) {
                ViewUtil.setSelectableBackground(child);
                child.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK.
        if (resultCode == -1) {
            switch (requestCode) {
                // 4107 is the request code passed when starting EditNicknameActivity in onClick.
                case 4107: {
                    String nickname = data.getStringExtra("nickname");
                    nicknameView.setText(nickname);

                    // The new nickname goes into the session JSON in BackupPreferences and into
                    // the user in AccountPreferences; the event then lets every subscriber, this
                    // fragment included, reload from the stored user.
                    ArsCloudSessionBean arsCloudSessionBean = BackupPreferences.getInstance().getSessionBean();
                    arsCloudSessionBean.getUserinfo().setNickname(nickname);
                    BackupPreferences.getInstance().setSessionBeanJson(JsonUtils.toJson(arsCloudSessionBean));

                    DeviceBean.User userInfo = AccountPreferences.getInstance().getUser();
                    userInfo.nickname = nickname;
                    AccountPreferences.getInstance().saveUser(userInfo);

                    RxBus.getInstance().post(new UserInfoChangedEvent());
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Cases that only set intent reach the shared startActivity below; cases that launch their
        // own screen or show the offline tip return early.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.avatarView:
                intent = new Intent(getBaseActivity(), MyInformationActivity.class);
                break;
            case R.id.tv_nickname:
                // In debug mode this entry, like settings, customer service and notifications,
                // shows the offline tip instead of opening.
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                    return;
                }
                Intent nicknameIntent = new Intent(getBaseActivity(), EditNicknameActivity.class);
                nicknameIntent.putExtra("nickname", nicknameView.getText().toString());
                // Started for a result so onActivityResult receives the edited nickname under
                // request code 4107.
                startActivityForResult(nicknameIntent, 4107);
                return;
            case R.id.my_pcs_layout:
                intent = new Intent(getBaseActivity(), PCSListActivity.class);
                intent.putExtra("from_type",
                        24578);
                break;
            case R.id.my_settings_layout:
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                    return;
                }
                intent = new Intent(getBaseActivity(), SettingsActivity.class);
                break;
            case R.id.my_customer_service_layout:
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                    return;
                }
                // The chat screen receives the service account number and the friend record stored
                // locally for it, and is started from the host activity rather than from the
                // fragment.
                FriendBean.FriendData friendData = new FriendRepository().getFriend(ServerConfig.getKefuAccount());
                Intent chatIntent = new Intent(getHostActivity(), ArsChatActivity.class);
                chatIntent.putExtra("extra_service_im_number", ServerConfig.getKefuAccount());
                chatIntent.putExtra("extra_friend_data", friendData);
                getHostActivity().startActivity(chatIntent);
                return;
            case R.id.my_notification_layout:
                if (ArsCloudApplication.isDebugMode) {
                    UiUtil.showShortToastRes(R.string.offline_mode_tip);
                    return;
                }
                intent = new Intent(getBaseActivity(), NotificationsActivity.class);
                break;
            case R.id.about_us_layout:
                intent = new Intent(getBaseActivity(), AboutActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure reading the cache is only logged, leaving hardDiskStatus null until the
        // request below fills it.
        try {
            hardDiskStatus = BackupPreferences.getInstance().getHardDiskStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hardDiskStatus != null) {
            refreshDiskSpaceView();
        }

        // Requested on every creation, without the interval check in refreshDiskSpace.
        loadDiskStatus();
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view goes away stops a response from arriving after it is
        // destroyed.
        if (diskRequest != null && !diskRequest.isDisposed()) {
            diskRequest.dispose();
        }
        disposeAll();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment reloads only if the interval has passed; hiding it cancels a
        // pending request, so that response is dropped.
        if (!hidden) {
            refreshDiskSpace();
        } else {
            if (diskRequest != null && !diskRequest.isDisposed()) {
                diskRequest.dispose();
            }
        }
    }

    @Override
    public void onResume() {
        Logger2.debug("mine", "onResume");
        super.onResume();
        // Refreshed on each resume; the user-set device name wins, and the alias is used when it
        // is empty.
        TextView deviceAliasView = (TextView) findView(R.id.tv_device_alias);
        DeviceBean.Device device = BackupPreferences.getInstance().getDevice();
        deviceAliasView.setText(TextUtils.isEmpty(device.user_device_name) ? device.alias : device.user_device_name);
    }
}
