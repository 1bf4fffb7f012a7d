/*
 * Runs one chat conversation screen: it shows the message history for one IM account and sends
 * text, voice, photos, images, video, location, local files and cloud-file links to it. onCreate
 * reads the peer and any pending share data from the arguments. onViewReady then builds the list,
 * the input menu and an inner MessageSender, starts the message loader, registers for SDK message
 * events, and finally sends whatever was queued for sharing. Picker activities and permission
 * callbacks come back through onActivityResult and the annotated grant and deny methods, and both
 * hand their results to the same MessageSender. Each incoming, sent or updated message restarts
 * the loader, which refills the adapter.
 */
package com.wellelia.cloud.fragment.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.BaiduMapActivity;
import com.wellelia.cloud.activity.chat.ChooseFileActivity;
import com.wellelia.cloud.activity.chat.ChooseImageBucketActivity;
import com.wellelia.cloud.activity.chat.ChooseVideoBucketActivity;
import com.wellelia.cloud.activity.chat.DiagnosisPCSListActivity;
import com.wellelia.cloud.adapter.chat.ChatMessageAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.db.CcsUser;
import com.wellelia.cloud.cache.db.dao.CcsUserStore;
import com.wellelia.cloud.database.CloudDataStore;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.alarm.AlarmViewHelper;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.fragment.BaseFragment;
import com.wellelia.cloud.huanxin.AudioPlayer;
import com.wellelia.cloud.huanxin.MediaListener;
import com.wellelia.cloud.huanxin.widget.ChatExtendMenu;
import com.wellelia.cloud.huanxin.widget.ChatInputMenu;
import com.wellelia.cloud.huanxin.widget.ChatPrimaryMenu;
import com.wellelia.cloud.loader.chat.ChatMessageLoader;
import com.wellelia.cloud.media.MediaModel;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.permission.PermissionHelper;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.ServerConfig;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlConstants;
import com.arscloud.fileprovider.ArsFileProvider;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.hyphenate.helpdesk.easeui.util.CommonUtils;
import com.hyphenate.helpdesk.emojicon.Emojicon;
import com.hyphenate.util.PathUtil;
import com.zhy.m.permission.MPermissions;
import com.zhy.m.permission.PermissionDenied;
import com.zhy.m.permission.PermissionGrant;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the loader callback that fills the list, the click handler for the toolbar button and
 * the clear-history text, and the SDK listener whose events trigger reloads.
 */
public class ChatDetailFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<List<Message>>, View.OnClickListener, ChatManager.MessageListener {
    /**
     * Null when the chat was opened by account number only; onViewReady then takes the title from
     * the service friend or from the number itself.
     */
    private FriendBean.FriendData friendData;
    private RecyclerView recyclerView;
    private ChatMessageAdapter chatAdapter;
    private ChatInputMenu inputMenu;

    /**
     * Used for both initLoader and every restartLoader, so all reloads replace the same loader.
     */
    private int loaderId = 1005;
    private Bundle arguments;
    /**
     * Set in onViewReady only after the adapter exists; any path that sends before onViewReady has
     * run would find it null.
     */
    private MediaListener messageSender;
    /**
     * The conversation id. It is used as the message recipient, the loader key, the chat UI
     * binding and the target of clear-history, so every one of them must see the same value.
     */
    private String imNumber;
    private String from;
    /**
     * Media handed in through the arguments to be sent once; sendPendingMedia empties it and sets
     * it to null after use.
     */
    private ArrayList<MediaModel> shareFiles;
    private String pcsName;
    private String text;

    private FrameLayout clearHistoryFrame;
    private TextView clearHistoryText;
    private String imagePath;
    private String hardwareId;
    /**
     * The SDK user name of the logged-in account, or an empty string when no cached user is found.
     * onMessage uses it to also refresh on messages this account sent.
     */
    private String currentUserId;

    /**
     * Returns the application debug flag and shows a toast when it is set. Every MessageSender
     * method calls this first and sends nothing when it returns true.
     */
    public static boolean isOffline() {
        if (ArsCloudApplication.isDebugMode) {
            UiUtil.showShortToastRes(R.string.offline_mode_not_send_messge);
        }
        return ArsCloudApplication.isDebugMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required: getArguments is used without a null check, and imNumber must be
        // present because later code calls equals on it.
        arguments = getArguments();
        friendData = arguments.getParcelable("extra_friend_data");
        shareFiles = arguments.getParcelableArrayList("shareFiles");
        from = arguments.getString("from");
        imNumber = arguments.getString("extra_service_im_number");
        hardwareId = arguments.getString("hardwareid");
        pcsName = arguments.getString("pcsname");
        text = arguments.getString("text");
        // Restores the pending camera file path after the fragment is recreated, so a photo taken
        // while the process was gone can still be sent.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("camera_image_path");
        }

        CcsUser ccsUser = new CcsUserStore().getCcsUser(AccountPreferences.getInstance().getUsername());
        currentUserId = ccsUser == null ? "" : ccsUser.getHxUserName();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_chat_detail, container, false);
    }

    /**
     * Sends at most one share message, chosen by the "from" argument. "share_pcs" sends the
     * binding URL with hardwareId appended and flags the message as a QR code with the device
     * name. "share_url" sends the text argument as it is. Any other value, including null, sends
     * nothing, because equalsIgnoreCase is called on the literal.
     */
    private void sendShareMessage() {
        Message msg;
        if ("share_pcs".equalsIgnoreCase(from)) {
            msg = Message.createTxtSendMessage(UrlConstants.BindingPages.DeviceBinding.URL + hardwareId, imNumber);
            msg.setAttribute("ArsIsQRCode", true);
            msg.setAttribute("ArsSharePcsName", pcsName);
        } else if ("share_url".equalsIgnoreCase(from)) {
            msg = Message.createTxtSendMessage(text, imNumber);
        } else {
            return;
        }
        ChatClient.getInstance().chatManager().sendMessage(msg);
    }

    /**
     * Uses messageSender, so it must run after onViewReady has created it.
     */
    private void sendPendingMedia() {
        if (shareFiles == null) {
            return;
        }
        for (MediaModel media : shareFiles) {
            File file = new File(media.path);
            // Only "local" shares are checked for size and sorted by media type; every other
            // source is sent as a cloud-file link without a size check.
            if ("local".equalsIgnoreCase(from)) {
                // 10485760 bytes is 10 × 1024 × 1024, matching the 10 MB text in the toast. A
                // larger file is skipped with a toast while the rest of the list is still sent.
                if (file.length() > 10485760) {
                    UiUtil.showShortToast("大于10MB的文件无法发送");
                    continue;
                }
                MediaTypes.MediaType type = MediaTypes.getMediaType(media.path);
                switch (type) {
                    case image:
                        messageSender.onMediaReady(media);
                        break;
                    case video:
                        messageSender.onVideoSelected(media);
                        break;
                    default:
                        messageSender.onLocalFileSelected(media);
                        break;
                }
            } else {
                messageSender.onCloudFileSelected(media);
            }
        }
        // Clearing and nulling the list makes a second onViewReady (for example after the view is
        // recreated) return early instead of sending the same files again.
        shareFiles.clear();
        shareFiles = null;
    }

    @Override
    public void onViewReady() {
        getNavigationBar().setGrayStyle();
        getNavigationBar().setDefaultBackListener();
        getNavigationBar().setRightButton1(R.drawable.ic_action_more_blue_80, this);

        if (friendData != null) {
            // Shows the friend's fname, or nick_name when fname is empty.
            getNavigationBar().setTitle(TextUtils.isEmpty(friendData.getFname()) ? friendData.getNick_name() : friendData.getFname());
        } else {
            FriendBean.FriendData serviceFriend = CloudDataStore.getInstance().getServiceFriend();
            // When no friend data was passed, this compares against the service friend's session
            // user, so imNumber must not be null here.
            if (imNumber.equals(serviceFriend.getSession_user())) {
                getNavigationBar().setTitle(serviceFriend.getNick_name());
            } else {
                getNavigationBar().setTitle(imNumber);
            }
        }

        clearHistoryFrame = (FrameLayout) findView(R.id.chat_detail_clear_history_frame);
        clearHistoryText = (TextView) findView(R.id.chat_detail_clear_history_text);
        clearHistoryText.setOnClickListener(this);

        // Touching the overlay anywhere hides it and consumes the touch, so taps never reach the
        // list underneath while it is shown.
        clearHistoryFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearHistoryFrame.setVisibility(View.GONE);
                return true;
            }
        });

        chatAdapter = new ChatMessageAdapter(getActivity(), friendData);
        recyclerView = (RecyclerView) findView(R.id.chat_detail_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacks items from the bottom so a short conversation sits next to the input menu.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(chatAdapter);

        // The adapter must exist before this, because MessageSender takes it in its constructor.
        messageSender = new MessageSender(chatAdapter, imNumber);
        inputMenu = (ChatInputMenu) findView(R.id.chat_detail_input_menu);
        // Registers the extend-menu items before init is called on the menu below.
        setupExtendMenu();
        inputMenu.setCustomPrimaryMenu(new ChatPrimaryMenu(getBaseActivity()));
        inputMenu.setChatInputMenuListener(new ChatInputMenu.ChatInputMenuListener() {

            @Override
            public void onVoiceRecorded(float duration, String voiceFilePath) {
                messageSender.onVoiceRecorded(voiceFilePath, (int) duration);
            }

            @Override
            public boolean onVoiceButtonPressed() {
                if (!PermissionHelper.hasPermission(Manifest.permission.RECORD_AUDIO, getActivity())) {
                    MPermissions.requestPermissions(ChatDetailFragment.this, 8, Manifest.permission.RECORD_AUDIO);
                    return true;
                }
                return false;
            }

            @Override
            public void onTextSent(String text) {
                // onTextSent sends plain text, limited to 1500 characters.
                messageSender.onTextSent(text);
            }

            @Override
            public void onEmojiSelected(Emojicon content) {
            }
        });
        inputMenu.init();

        // Loads the stored history for imNumber first; later SDK events restart the same loader.
        getLoaderManager().initLoader(loaderId, null, this);
        ChatClient.getInstance().chatManager().bindChatUI(imNumber);

        Logger2.d("环信addMessageListener");
        // Removed again in onDestroyView, so events only refresh the list while this view exists.
        ChatClient.getInstance().chatManager().addMessageListener(this);

        // Queued media and share messages are sent last, once the sender, loader and listener are
        // all in place, so the loader can pick up the new messages.
        sendPendingMedia();
        sendShareMessage();
    }

    /**
     * Static, so it keeps no reference to the fragment. It addresses every message to the
     * conversationId given at construction and hands it straight to the SDK chat manager.
     */
    private static class MessageSender implements MediaListener {

        private ChatMessageAdapter adapter;
        private String conversationId;

        public MessageSender(ChatMessageAdapter adapter, String conversationId) {
            this.adapter = adapter;
            this.conversationId = conversationId;
        }

        @Override
        public void onLocationSelected(double lati, double longi, String addr) {
            if (isOffline()) {
                return;
            }
            Message message = Message.createLocationSendMessage(lati, longi, addr, conversationId);
            ChatClient.getInstance().chatManager().sendMessage(message);
        }

        @Override
        public void onMediaReady(MediaModel model) {
            if (isOffline()) {
                return;
            }
            // An empty path returns with no toast. A non-empty path to a missing file shows a
            // toast instead.
            if (TextUtils.isEmpty(model.path)) {
                return;
            }
            File file = new File(model.path);
            if (!file.exists()) {
                UiUtil.showShortToast("图片不存在");
                return;
            }
            Message message = Message.createImageSendMessage(model.path, false, conversationId);
            // The file size is sent as a string attribute; for example, a 2048-byte image gets
            // ArsFileLength "2048".
            message.setAttribute("ArsFileLength", String.valueOf(file.length()));

            ChatClient.getInstance().chatManager().sendMessage(message);
        }

        @Override
        public void onTextSent(String content) {
            if (isOffline()) {
                return;
            }
            // Content of up to 1500 characters is sent; 1501 or more shows a toast and sends
            // nothing. A null content passes this check and is dropped by the next one.
            if (content != null && content.length() > 1500) {
                UiUtil.showShortToastRes(R.string.content_is_too_long);
                return;
            }
            if (content == null) {
                return;
            }
            Message message = Message.createTxtSendMessage(content, conversationId);
            ChatClient.getInstance().chatManager().sendMessage(message);
        }

        @Override
        public void onVoiceRecorded(String filePath, int length) {
            if (isOffline()) {
                return;
            }
            Message message = Message.createVoiceSendMessage(filePath, length, conversationId);
            ChatClient.getInstance().chatManager().sendMessage(message);
        }

        @Override
        public void onVideoSelected(MediaModel model) {
            if (isOffline()) {
                return;
            }
            // Stays 0 if the media store has no row whose DATA equals the path, and the video is
            // then sent with zero duration.
            int videoLength = 0;
            ContentResolver cr = ArsCloudApplication.getInstance().getContentResolver();
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media.DURATION},
                    MediaStore.Video.Media.DATA + " = ?",
                    new String[]{model.path},
                    null);
            if (cursor != null) {
                // If several rows match, the duration from the last row wins.
                while (cursor.moveToNext()) {
                    videoLength = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                }
                cursor.close();
            }
            // The thumbnail file name is "thvideo" plus the current milliseconds, so two videos in
            // the same millisecond would share a file.
            String imageString = "thvideo" + System.currentTimeMillis();
            File file = new File(PathUtil.getInstance().getImagePath(), imageString);
            try {
                FileOutputStream fos = new FileOutputStream(file);
                Bitmap testBitmap = ThumbnailUtils.createVideoThumbnail(model.path,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                testBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // The message only goes out after the thumbnail is written. Any exception in the
                // thumbnail step is printed and the video is not sent.
                Message message = Message.createVideoSendMessage(model.path, file.getAbsolutePath(), videoLength, conversationId);
                message.setAttribute("ArsFileLength", String.valueOf(new File(model.path).length()));
                ChatClient.getInstance().chatManager().sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLocalFileSelected(MediaModel media) {
            if (isOffline()) {
                return;
            }
            Message message = Message.createFileSendMessage(media.path, conversationId);
            // A null message is treated as a missing file and shown as a toast.
            if (message == null) {
                UiUtil.showShortToast(UiUtil.getString(R.string.File_does_not_exist));
                return;
            }
            // Everything after the last dot. For "/sdcard/a/report.pdf" this is "pdf". With no
            // dot, lastIndexOf gives -1, so +1 gives 0 and the whole path is used.
            String fileExtension = media.path.substring(media.path.lastIndexOf(".") + 1);
            message.setAttribute("ArsIsCloudFile", false);
            message.setAttribute("ArsFileExt", fileExtension);
            message.setAttribute("ArsFileLength", String.valueOf(new File(media.path).length()));

            ChatClient.getInstance().chatManager().sendMessage(message);
        }

        @Override
        public void onCloudFileSelected(MediaModel media) {
            if (isOffline()) {
                return;
            }
            if (media == null) {
                UiUtil.showShortToast("文件不存在");
                return;
            }
            // Same extension rule as for local files, but taken from the display name:
            // "IMG_01.JPG" gives "JPG", and a name with no dot is used whole.
            String fileExtension = media.displayName.substring(media.displayName.lastIndexOf(".") + 1);
            DeviceBean.Device device = BackupPreferences.getInstance().getDevice();

            // Cloud files are not uploaded. They go as a text message whose body is the path URL,
            // and the attributes carry the thumbnail URL, the extension, the name and the device
            // hardware id.
            String pathUrl = buildPathUrl(media.path);
            String fileUrl = buildFileUrl(media.path, fileExtension);
            Message message = Message.createTxtSendMessage(pathUrl, conversationId);
            message.setAttribute("ArsFileThumbnail", fileUrl);
            message.setAttribute("ArsIsCloudFile", true);
            message.setAttribute("ArsFileExt", fileExtension);
            message.setAttribute("ArsFileLength", String.valueOf(media.dateAdded));
            message.setAttribute("ArsFileDisplayName", media.displayName);
            message.setAttribute("ArsFileDveid", device.hardware_id);

            ChatClient.getInstance().chatManager().sendMessage(message);
        }
    }

    /**
     * Chooses which extend-menu items to show from two conditions: whether a logged-in account has
     * a bound PCS, and whether the peer is the customer-service account. The three arrays are
     * parallel and must have equal lengths, because the loop below indexes all of them by
     * titleIds.length.
     */
    private void setupExtendMenu() {
        boolean anyPcsBound = false;

        boolean isKefu = imNumber.equals(ServerConfig.getKefuAccount());

        int[] ids;
        int[] titleIds;
        int[] iconIds;

        AppPreferences appPreferences = AppPreferences.getInstance();
        if (appPreferences.isLoggedIn()) {
            AccountPreferences accountPreferences = AccountPreferences.getInstance();
            anyPcsBound = accountPreferences.hasPcsId();
        }
        // With no bound PCS (or when not logged in), items 2, 4 and 6 (image, video, cloud file)
        // are left out. For example, a logged-out user chatting with customer service gets ids 1,
        // 3, 5, 7.
        if (anyPcsBound) {
            if (isKefu) {
                ids = new int[]{1, 2, 3, 4, 5, 6, 7};
                titleIds = new int[]{R.string.chat_take_photo, R.string.chat_image, R.string.chat_location, R.string.chat_video, R.string.chat_file_local, R.string.chat_file_cloud, R.string.chat_diagnosis};
                iconIds = new int[]{R.drawable.ic_chat_take_photo, R.drawable.ic_chat_image, R.drawable.ic_chat_loaction, R.drawable.ic_chat_video, R.drawable.ic_chat_file_local, R.drawable.ic_chat_file_cloud, R.drawable.ic_chat_diagnosis,};
            } else {
                ids = new int[]{1, 2, 3, 4, 5, 6};
                titleIds = new int[]{R.string.chat_take_photo, R.string.chat_image, R.string.chat_location, R.string.chat_video, R.string.chat_file_local, R.string.chat_file_cloud};
                iconIds = new int[]{R.drawable.ic_chat_take_photo, R.drawable.ic_chat_image, R.drawable.ic_chat_loaction, R.drawable.ic_chat_video, R.drawable.ic_chat_file_local, R.drawable.ic_chat_file_cloud};
            }

        } else {
            if (isKefu) {
                ids = new int[]{1, 3, 5, 7};
                titleIds = new int[]{R.string.chat_take_photo, R.string.chat_location, R.string.chat_file_local, R.string.chat_diagnosis};
                iconIds = new int[]{R.drawable.ic_chat_take_photo, R.drawable.ic_chat_loaction, R.drawable.ic_chat_file_local, R.drawable.ic_chat_diagnosis,};
            } else {
                ids = new int[]{1, 3, 5};
                titleIds = new int[]{R.string.chat_take_photo, R.string.chat_location, R.string.chat_file_local};
                iconIds = new int[]{R.drawable.ic_chat_take_photo, R.drawable.ic_chat_loaction, R.drawable.ic_chat_file_local};
            }
        }

        for (int i = 0; i < titleIds.length; i++) {
            // Each item registers its own listener, but all of them share one switch that acts on
            // the itemId passed in.
            inputMenu.registerExtendMenuItem(titleIds[i], iconIds[i], ids[i], new ChatExtendMenu.OnItemClickListener() {

                @Override
                public void onItemClick(int itemId, View view) {
                    switch (itemId) {
                        case 1://拍照
                            // Camera and location items first ask for permission; the photo is
                            // only taken from onCameraPermissionGranted.
                            MPermissions.requestPermissions(ChatDetailFragment.this, 7, Manifest.permission.CAMERA);
                            break;
                        case 2://图片
                            Intent p_intent = new Intent(getBaseActivity(),
                                    ChooseImageBucketActivity.class);
                            // Activity request codes 1–7 here are separate from the permission
                            // codes 3, 7 and 8 used by MPermissions, so image request 3 and
                            // location permission 3 do not collide.
                            startActivityForResult(p_intent, 3);
                            break;
                        case 3: {
                            MPermissions.requestPermissions(ChatDetailFragment.this, 3, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                            break;
                        }
                        case 4://视频
                            Intent intent = new Intent(getBaseActivity(),
                                    ChooseVideoBucketActivity.class);
                            startActivityForResult(intent, 4);
                            break;
                        case 5://本地文件
                            Intent intent1 = new Intent(getBaseActivity(), ChooseFileActivity.class);
                            // The "from" extra of 5 or 6 tells the shared file picker which source
                            // to list; the same numbers are used as request codes.
                            intent1.putExtra("from", 5);
                            startActivityForResult(intent1, 5);
                            break;
                        case 6://云端文件
                            Intent intent2 = new Intent(getBaseActivity(), ChooseFileActivity.class);
                            intent2.putExtra("from", 6);
                            startActivityForResult(intent2, 6);
                            break;
                        case 7://远程诊断
                            Intent diagnosisIntent = new Intent(getBaseActivity(), DiagnosisPCSListActivity.class);
                            startActivityForResult(diagnosisIntent, 7);
                            break;
                    }
                }
            });
        }
    }

    private void takePhoto() {
        // Without external storage the user gets a toast and no camera intent is sent.
        if (!CommonUtils.isExitsSdcard()) {
            UiUtil.showShortToastRes(R.string.sd_card_does_not_exist);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app can handle the intent, nothing happens and no toast is shown.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // The file name is the current SDK user name plus milliseconds plus ".jpg", placed
            // under the SDK image path.
            File file = new File(PathUtil.getInstance().getImagePath(), ChatClient.getInstance().getCurrentUserName()
                    + System.currentTimeMillis() + ".jpg");
            // Kept in a field, and in the saved state, because the camera result (code 2) carries
            // no path. onActivityResult reads it from here.
            imagePath = file.getAbsolutePath();
            // Creates the parent folders so the camera app can write to the file.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, ArsFileProvider.getUriForFile(getActivity(), file));
            startActivityForResult(intent, 2);
        }
    }

    // Restarts the message loader on the main thread
    private void reloadMessages() {
        // This is the single path by which onMessage, onMessageSent and onMessageStatusUpdate
        // refresh the list.
        io.reactivex.Flowable.just(0).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer t) throws Exception {
                getLoaderManager().restartLoader(loaderId, null, ChatDetailFragment.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:// location
                    // The map activity returns the coordinates and an address; an empty or missing
                    // address is reported as unable to get the location, and no message is sent.
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);
                    String locationAddress = intent.getStringExtra("address");
                    if (locationAddress != null && !locationAddress.equals("")) {
                        messageSender.onLocationSelected(latitude, longitude, locationAddress);
                    } else {
                        Toast.makeText(getActivity(), R.string.unable_to_get_loaction, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // The camera result carries no data, so the path saved in takePhoto is used. A
                    // missing file is caught inside onMediaReady.
                    messageSender.onMediaReady(new MediaModel(0, imagePath, "", false));
                    break;
                case 3: //图片
                    if (intent != null) {
                        ArrayList<MediaModel> list = intent.getParcelableArrayListExtra("selected");
                        // This local "from" hides the fragment field of the same name. Only a
                        // picker value of "local" sends items as images; anything else sends them
                        // as cloud-file links.
                        String from = intent.getStringExtra("from");
                        for (MediaModel media : list) {
                            if ("local".equalsIgnoreCase(from)) {
                                messageSender.onMediaReady(media);
                            } else {
                                messageSender.onCloudFileSelected(media);
                            }
                        }
                    }
                    break;
                case 4: //视频
                    if (intent != null) {
                        ArrayList<MediaModel> list = intent.getParcelableArrayListExtra("selected");
                        // Same rule as the image branch: "local" sends real video messages, and
                        // any other source sends cloud links.
                        String from = intent.getStringExtra("from");
                        for (MediaModel media : list) {
                            if ("local".equalsIgnoreCase(from)) {
                                messageSender.onVideoSelected(media);
                            } else {
                                messageSender.onCloudFileSelected(media);
                            }
                        }
                    }
                    break;
                case 5: //本地文件
                    if (intent != null) {
                        ArrayList<MediaModel> list = intent.getParcelableArrayListExtra("selected");
                        for (MediaModel media : list) {
                            messageSender.onLocalFileSelected(media);
                        }
                    }
                    break;
                case 6: //云端文件
                    if (intent != null) {
                        ArrayList<MediaModel> list = intent.getParcelableArrayListExtra("selected");
                        for (MediaModel media : list) {
                            messageSender.onCloudFileSelected(media);
                        }
                    }
                    break;
                case 7: //远程诊断PCS
                    if (intent != null) {
                        String hardwareId = intent.getStringExtra("hardwareId");
                        if (!TextUtils.isEmpty(hardwareId)) {
                            // Sends the chosen device id as an ordinary text message through
                            // onTextSent, so the 1500-character limit and the offline check apply.
                            messageSender.onTextSent("我已开启远程诊断，设备ID是" + hardwareId);
                        }
                    }
                    break;
            }
        }
    }

    private static String buildPathUrl(String path) {
        StringBuilder sb = new StringBuilder();
        if (path.startsWith("/*public*/")) {
            sb.append(BackupPreferences.getInstance().getSessionBean().getDirinfo().getFamily_circle()).append("/").append(Uri.encode(path.substring(10)));
        } else if (path.startsWith("/*usb")) {
            sb.append("/disk/showfile.html?path=").append(Uri.encode(path));
        } else {
            sb.append(BackupPreferences.getInstance().getSessionBean().getDirinfo().getUser_home()).append(Uri.encode(path));
        }

        return sb.toString();
    }

    /**
     * Builds a thumbnail URL only for image and video extensions, using the leading dot that
     * getMediaType expects. Images use type=2 and category=3, and videos use type=1 and
     * category=5. Any other type returns an empty string.
     */
    private static String buildFileUrl(String path, String fileExtension) {
        StringBuilder sb = new StringBuilder();
        MediaTypes.MediaType type = MediaTypes.getMediaType("." + fileExtension);
        if (MediaTypes.MediaType.image == type) {
            sb.append("/disk/files.html?explorer=image&path=").append(Uri.encode(path)).append("&type=2&uid=")
                    .append(BackupPreferences.getInstance().getUserId())
                    .append("&category=3&sessionid=").append(BackupPreferences.getInstance().getUserSession());
        } else if (MediaTypes.MediaType.video == type) {
            sb.append("/disk/files.html?explorer=image&path=").append(Uri.encode(path)).append("&type=1&uid=")
                    .append(BackupPreferences.getInstance().getUserId())
                    .append("&category=5&sessionid=").append(BackupPreferences.getInstance().getUserSession());
        }

        return sb.toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rightBtn1:
                // The toolbar button toggles the clear-history overlay: hidden becomes visible,
                // and anything else becomes hidden.
                if (clearHistoryFrame != null && clearHistoryFrame.getVisibility() == View.GONE) {
                    clearHistoryFrame.setVisibility(View.VISIBLE);
                } else if (clearHistoryFrame != null) {
                    clearHistoryFrame.setVisibility(View.GONE);
                }
                break;
            case R.id.chat_detail_clear_history_text:
                clearHistoryFrame.setVisibility(View.GONE);
                // Opens a confirmation dialog with listener type 2007, the case in onBind that
                // clears the history. It cannot be dismissed by back or by an outside tap, so the
                // user must pick a button.
                SimpleAlertDialog.newInstance().setTitle(R.string.tip)
                        .setMessage("确定要清空聊天记录吗？")
                        .setConfirmText(R.string.confirm)
                        .setCancelText(R.string.cancel)
                        .setShowDivider(false)
                        .setDialogCancelable(false)
                        .setCancelOutside(false)
                        .setListener(ChatDetailFragment.this, 2007)
                        .show(getChildFragmentManager(), "dialog_clear_chat_history");
                break;
            default:
                break;
        }
    }

    @Override
    public void onBind(AlarmViewHelper viewHelper, final BaseAlarmDialog dialog) {
        View.OnClickListener confirmListener;
        View.OnClickListener cancelListener;
        // Only types 2007 and 2026 get buttons wired; any other dialog type returns without
        // setting listeners.
        switch (dialog.getType()) {
            case 2007:
                confirmListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the conversation in both chat SDK clients, then restarts the
                        // loader so the emptied history is shown.
                        ChatClient.getInstance().chatManager().clearConversation(imNumber);
                        EMClient.getInstance().chatManager().deleteConversation(imNumber, true);
                        UiUtil.showShortToast("清空完成");
                        getLoaderManager().restartLoader(loaderId, null, ChatDetailFragment.this);
                        dialog.dismissAllowingStateLoss();
                    }
                };
                cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            case 2026:
                confirmListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The 2026 dialog's confirm button opens the system permission settings.
                        PermissionHelper.openPermissionSettings(getBaseActivity());
                        dialog.dismissAllowingStateLoss();
                    }
                };
                cancelListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                };
                break;
            default:
                return;
        }
        viewHelper.setOnClickListener(R.id.confirm_btn, confirmListener);
        viewHelper.setOnClickListener(R.id.cancel_btn, cancelListener);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<Message>> loader) {

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<Message>> loader, List<Message> data) {
        chatAdapter.setMessages(data);
        // Scrolls to the last message; with 0 messages it scrolls to 0 rather than -1.
        recyclerView.smoothScrollToPosition(data.size() == 0 ? 0 : data.size() - 1);
    }

    @Override
    public android.support.v4.content.Loader<List<Message>> onCreateLoader(int id, Bundle args) {
        // Each restart creates a new loader for imNumber, so the whole history is reloaded, not
        // just the latest message.
        return new ChatMessageLoader(getActivity(), imNumber);
    }

    @PermissionGrant(7)
    public void onCameraPermissionGranted() {
        // Re-checks the actual permission before starting the camera; if it is still missing, a
        // tip is shown instead.
        if (!PermissionHelper.hasPermission(Manifest.permission.CAMERA, getActivity())) {
            showPermissionTip("相机");
        } else {
            takePhoto();
        }
    }

    @PermissionDenied(7)
    public void onCameraPermissionDenied() {
        showPermissionTip("相机");
    }

    @PermissionGrant(8)
    public void onRecordPermissionGranted() {
        // A confirmed grant does nothing more; recording starts on the next voice-button press.
        if (!PermissionHelper.hasPermission(Manifest.permission.RECORD_AUDIO, getActivity())) {
            showPermissionTip("录音");
        }
    }

    @PermissionDenied(8)
    public void onRecordPermissionDenied() {
        showPermissionTip("录音");
    }

    @PermissionGrant(3)
    public void onLocationPermissionGranted() {
        // Both fine and coarse location must be held before the map picker (request 1) is opened.
        if (!PermissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getActivity()) || !PermissionHelper.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getActivity())) {
            showPermissionTip("位置");
            return;
        }
        Intent intent = new Intent(getActivity(), BaiduMapActivity.class);
        startActivityForResult(intent, 1);
    }

    @PermissionDenied(3)
    public void onLocationPermissionDenied() {
        showPermissionTip("位置");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger2.d("环信removeMessageListener");
        // Undoes the listener and chat binding set up in onViewReady, so no reload is attempted on
        // a destroyed view.
        ChatClient.getInstance().chatManager().removeMessageListener(ChatDetailFragment.this);
        ChatClient.getInstance().chatManager().unBind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any voice playback when the screen leaves the foreground.
        AudioPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with popActivity in onStop.
        UIProvider.getInstance().pushActivity(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        UIProvider.getInstance().popActivity(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger2.a("chat detail------onSaveInstanceState");
        outState.putString("camera_image_path", imagePath);
    }

    @Override
    public void onMessage(List<Message> messages) {
        Logger2.d("环信----onMessage");
        // Reloads once for each message from the peer or from this account, so a batch with
        // several matching messages restarts the loader several times. Messages from other
        // conversations are ignored.
        for (Message message : messages) {
            String fromId = message.getFrom();
            if (fromId != null && (fromId.equals(imNumber) || fromId.equals(currentUserId))) {
                reloadMessages();
            }
        }
    }

    @Override
    public void onCmdMessage(List<Message> messages) {

    }

    @Override
    public void onMessageSent() {
        // Sent and status-update events reload without any filter by conversation.
        reloadMessages();
        Logger2.d("环信----onMessageSent");
    }

    @Override
    public void onMessageStatusUpdate() {
        reloadMessages();
        Logger2.d("环信----onMessageStatusUpdate");
    }
}
