/*
 * Opens every activity declared in the app's manifest, one after another, and checks that each
 * reaches RESUMED. A static table maps each activity name to the intent extras its code reads. For
 * each screen the test signs the app in again, builds an intent from the table, drives the
 * activity through setup with Robolectric and then tears it down. Failures are collected rather
 * than thrown, so one broken screen does not hide the others. They are reported together in a
 * single assertion at the end. The StandIns are started once for the whole run and stopped in the
 * class teardown.
 */
package com.wellelia.cloud;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcelable;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.wellelia.cloud.domain.ArsCloudSessionBean;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.FriendBean;
import com.wellelia.cloud.domain.SearchFriend;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.ui.PcsLoginNavigator;
import com.wellelia.cloud.util.JsonUtils;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every activity of the manifest opens, signed in to Alice's box, from an intent with the extras
 * its code reads, and comes to RESUMED.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Keyed by an activity's simple name, or by its full class name where two activities share a
     * simple name. Each value holds alternating key and value pairs in the order they are put into
     * the intent.
     */
    private static final Map<String, Object[]> EXTRAS = new HashMap<>();

    /**
     * Registers the pairs for one screen. HashMap.put replaces any earlier entry with the same
     * key, so the last call for a screen wins.
     */
    private static void extras(String screen, Object... keysAndValues) {
        EXTRAS.put(screen, keysAndValues);
    }

    static {
        // Screens with no entry here are opened with a bare intent, because the lookup in
        // everyScreenOpens yields null and the extras loop does not run.
        extras("ArsCaptureActivity", "scanType", 0);
        extras("LoginActivity", "usr", "13800000001", "pwd", "wellelia01");
        extras("LoginPCSActivity", "hardwareId", "WLC0001A2B3C");
        extras("ScanResultActivity", "result", "hello");
        extras("AllowLoginActivity", "uuidCode", "1234");
        extras("LockAccountSuccessActivity", "phone", "13800000001");
        extras("LoginVerifyActivity", "usr", "13800000001", "pwd", "wellelia01");
        extras("ResetPwdVerifyActivity", "phone", "13800000001");
        extras("SetNewPwdActivity", "phone", "13800000001", "verifyCode", "135790");
        extras("UnlockAccountSuccessActivity", "phone", "13800000001");
        extras("UnlockAccountVerifyActivity", "phone", "13800000001", "pwd", "wellelia01");
        extras("RegisterVerifyActivity", "phone", "13800000004", "pwd", "wellelia04", "nickName", "Dan");
        extras("DeviceCallLogActivity", "deviceName", "Phone");
        extras("DeviceContactActivity", "deviceName", "Phone");
        extras("DeviceSmsActivity", "deviceName", "Phone");
        extras("FolderChooseActivity", "title", "Choose");
        extras("SmsDialogueActivity", "address", "10086", "title", "10086");
        extras("BaiduMapActivity", "latitude", 39.9, "longitude", 116.4, "address", "Here");
        extras("ChooseFileSearchResultActivity", "keyword", "a");
        extras("DiagnosisSwitchActivity", "hardwareId", "WLC0001A2B3C");
        // The file size is a boxed Long, so putExtra stores a Long that getLongExtra can read. A
        // plain 10 would store an Integer instead.
        extras("DownloadCloudFileActivity", "url", "http://127.0.0.1/f.txt", "fileName", "f.txt",
                "fileExt", "txt", "fileByte", 10L, "taskId", "1");
        extras("EditFnameActivity", "fid", "10002", "fname", "Bob");
        // Full names are used where simple names clash: both chat and mine have an
        // EditRemarkActivity. everyScreenOpens checks the full name before the simple one.
        extras("com.wellelia.cloud.activity.chat.EditRemarkActivity", "fid", "10002", "remark", "Bob");
        extras("com.wellelia.cloud.activity.chat.LocalFileListActivity", "bundle_key_root_dir", "/sdcard");
        // An ArrayList is not Parcelable, so put stores it through the Serializable overload.
        extras("SearchFriendResultActivity", "bundle_key_seach_friend_result", new ArrayList<Parcelable>());
        extras("WebViewActivity", "name", "Help", "url", "about:blank");
        extras("ImageListActivity", "bucket_id", "1", "bucket_name", "Camera");
        extras("ImageChooserActivity", "bucket_id", "1", "bucket_name", "Camera");
        extras("VideoListActivity", "bucket_id", "1", "bucket_name", "Camera");
        extras("VideoChooserActivity", "bucket_id", "1", "bucket_name", "Camera");
        extras("com.wellelia.cloud.activity.desktop.filemanager.LocalFileListActivity",
                "bundle_key_root_dir", "/sdcard", "bundle_key_file_manager_file_list_root_title", "Phone");
        extras("PCSDownloadedActivity", "name", "Downloads", "folderName", "Downloads");
        extras("com.wellelia.cloud.activity.desktop.filemanager.SearchResultActivity", "path", "/sdcard",
                "keyword", "a");
        extras("ChooseDiskModeActivity", "hdCount", 1);
        extras("InitializeDeviceActivity", "mode", 0);
        extras("AvatarActivity", "url", "");
        extras("EditEmailActivity", "email", "alice@mail.example");
        extras("EditGenderActivity", "gender", 2);
        extras("EditNicknameActivity", "nickname", "Alice");
        extras("EditPhoneVerifyActivity", "phone", "13800000009");
        extras("com.wellelia.cloud.activity.mine.EditRemarkActivity", "remark", "Alice");
        extras("PCSManagerActivity", "is_admin", true, "pcs_name", "Family Box");
        extras("RemarkPCSActivity", "hardwareId", "WLC0001A2B3C", "pcsId", "1", "remark", "Home");
        extras("SharePcsActivity", "pcsname", "Family Box", "content", "WLC0001A2B3C");
        extras("UpdateDetailActivity", "detail", "Fixes");
        extras("EditPCSNameActivity", "pcsName", "Family Box");
        extras("CategoryTimeLineActivity", "type", 15, "categoryTitle", "Photos", "currentPath", "/");
        extras("DLNAControllerActivity", "device", "TV", "title", "a.mp4", "uri", "http://127.0.0.1/a.mp4");
        extras("VideoPlayerActivity", "title", "a.mp4", "uri", "http://127.0.0.1/a.mp4");
        extras("ShareCircleActivity", "id", 1, "role", 1, "name", "Family", "icon", "");
        extras("ShareCircleMemberAddActivity", "id", 1);
        extras("ShareCircleMemberRemoveActivity", "id", 1, "role", 1);
        extras("ShareCircleMembersActivity", "id", 1, "role", 1);
        extras("ShareCircleNameEditActivity", "id", 1, "name", "Family");
        extras("ShareCirclePcsFileListActivity", "id", 1, "role", 1, "name", "Family", "icon", "");
        extras("ShareCircleSearchResultActivity", "id", 1, "role", 1, "name", "Family", "icon", "",
                "keyword", "a", "title", "Family");
        extras("ShareCircleSetActivity", "id", 1, "role", 1, "name", "Family", "icon", "");
        extras("ShareCircleTransferActivity", "id", 1);
        extras("MemberInfoActivity", "groupId", 1, "role", 1, "status", 9, "bundle_key_fid", "10002",
                "bundle_key_friend_nickname", "Bob", "bundle_key_friend_avatar", "", "join_time", "2026-03-02");
        extras("ChooseAlbumActivity", "bucketId", "1");
        extras("DLNAAudioActivity", "categoryTitle", "Music", "currentPath", "/");
        extras("DLNAImageVideoActivity", "type", 15, "categoryTitle", "Photos", "currentPath", "/");
        extras("ShareImageVideoActivity", "type", 15, "categoryTitle", "Photos", "currentPath", "/");
        extras("ShareOtherSearchResultActivity", "keyword", "a");
        extras("UploadAlbumActivity", "hardwareId", "WLC0001A2B3C", "path", "/", "printPath", "/");
        extras("UploadOtherActivity", "hardwareId", "WLC0001A2B3C", "path", "/", "printPath", "/");
        extras("UploadSearchResultActivity", "keyWord", "a", "currentPath", "/");
        // The friend data is built from JSON into the app's own Parcelable type, so put stores it
        // through the Parcelable overload.
        extras("ArsChatActivity", "extra_service_im_number", "u10002", "extra_friend_data", json(
                "{id:'10002',nick_name:'Bob',fname:'Bob',session_user:'u10002'}", FriendBean.FriendData.class));
        extras("ChooseImageDetailActivity", "from", "local", "bucket_id", "1", "bucket_name", "Camera");
        extras("ChooseVideoDetailActivity", "from", "local", "bucket_id", "1", "bucket_name", "Camera");
        extras("SearchUDiskResultActivity", "title", "Results", "issrcpage", true, "keyword", "a", "currentpath", "/");
        extras("ApkListActivity", "bundle_key_local_file_from_type", 24658);
        extras("ApkListSearchResultActivity", "keyword", "a");
        extras("CategoryTimeLineSearchResultActivity", "type", 15, "categoryTitle", "Photos", "currentPath", "/",
                "media_type", 15, "currentpath", "/", "keyword", "a");
        extras("MoveFileActivity", "title", "Netdisk", "currentpath", "/", "src_path", "/",
                "movefilelist", new ArrayList<Parcelable>(), "spec", 18);
        extras("com.wellelia.cloud.activity.netdisk.SearchResultActivity", "title", "Results", "issrcpage", true,
                "keyword", "a", "currentpath", "/");
        extras("UploadPathChooseActivity", "currentpath", "/", "title", "Netdisk");
        extras("LocalMediaGridActivity", "bucket_id", "1", "bucket_name", "Camera", "type", 15);
        // The same screen is registered again here. This later call replaces the entry made above,
        // so the screen also gets the dataBean extra.
        extras("ShareCirclePcsFileListActivity", "id", 1, "role", 1, "name", "Family", "icon", "", "dataBean",
                json("{file_id:1,group_id:1,file_name:'Docs',type:1,fullPath:'/Docs',"
                        + "hardware_id:[{hardware_id:'WLC0001A2B3C'}]}", FileList.DataBean.class));
        extras("FriendInfoActivity", "bundle_key_fid", "10002", "bundle_key_friend_nickname", "Bob",
                "bundle_key_friend_user_name", "u10002", "bundle_key_search_friend_data_bean",
                json("{id:'10002',nick_name:'Bob',session_user:'u10002',sex:'1'}", SearchFriend.FriendBean.DataBean.class));

        extras("DocListActivity", "bundle_key_local_file_from_type", 24658);
        extras("DocListSearchResultActivity", "bundle_key_local_file_from_type", 24658, "keyword", "a");
        extras("AudioPlayerActivity", "file_from_type", 1);
        extras("CategoryActivity", "cagtegorytitle", "Music", "type", 4, "currentpath", "/");
        extras("CategorySearchResultActivity", "cagtegorytitle", "Music", "type", 4, "currentpath", "/",
                "keyword", "a");
        extras("CategoryTimeLineDetailActivity", "title", "2026", "media_type", 3, "currentpath", "/",
                "time", "2026", "mode", 4, "bundle_key_from", 0);
    }

    /**
     * Turns a JSON literal into the given Parcelable type through the app's JsonUtils. The result
     * can then go into an intent as a Parcelable extra.
     */
    private static Parcelable json(String json, Class<? extends Parcelable> type) {
        return JsonUtils.fromJson(json, type);
    }

    /**
     * Runs once after all tests in the class, matching the single StandIns.start call inside
     * everyScreenOpens.
     */
    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // Started once for every screen, so the data put into StandIns.data() by signInToTheBox
        // builds up across screens.
        StandIns.start(new File("target/screens-box"));
        Application app = RuntimeEnvironment.getApplication();
        // The activity list comes from the package manager with GET_ACTIVITIES, so every activity
        // in the manifest is tried, including ones the table does not know.
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        for (ActivityInfo screen : screens) {
            // For example, com.wellelia.cloud.activity.LoginActivity gives LoginActivity:
            // lastIndexOf finds the last dot and substring takes what follows it. A name with no
            // dot gives -1 + 1 = 0, so the whole name is kept.
            String simple = screen.name.substring(screen.name.lastIndexOf('.') + 1);
            // A full-name entry wins over a simple-name one. Without a match in either, extras is
            // null.
            Object[] extras = EXTRAS.containsKey(screen.name) ? EXTRAS.get(screen.name) : EXTRAS.get(simple);
            try {
                // Set again before each screen: the splash signs in afresh and drops the box id first.
                signInToTheBox();
                Intent intent = new Intent(app, Class.forName(screen.name));
                // Steps through the pairs two at a time. An odd-length array would read past its
                // end on the last value, and the catch below would record that as a failure of
                // this screen.
                for (int i = 0; extras != null && i < extras.length; i += 2) {
                    put(intent, (String) extras[i], extras[i + 1]);
                }
                // setup() takes the activity through create, start, post-create, resume and
                // visible, so any exception raised in those callbacks lands in the catch.
                @SuppressWarnings("unchecked")
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(screen.name), intent).setup();
                // An activity can finish itself or start another during setup without throwing.
                // The lifecycle monitor shows this as a stage other than RESUMED, and that is
                // recorded as a failure too.
                Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
                if (stage != Stage.RESUMED) {
                    failures.add(simple + ": " + stage);
                }
                // Tearing the activity down before the next one starts keeps one screen's state
                // from affecting the next.
                controller.pause().stop().destroy();
            } catch (Throwable e) {
                // Follows getCause down to the innermost exception, since the first throw is often
                // wrapped by the framework.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // The top frame of that innermost exception locates it. An empty stack trace gives
                // null, which prints as "null".
                StackTraceElement at = cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : null;
                // Only the first line of toString is kept, so each failure stays on one line of
                // the report.
                failures.add(simple + ": " + cause.toString().split("\n")[0] + " at " + at);
            }
        }
        // All failures are reported at once, with their count out of the number of screens.
        assertTrue(failures.size() + " of " + screens.length + " screens fail:\n"
                + String.join("\n", failures), failures.isEmpty());
    }

    /** A phone with its storage and an SD card, signed in to Alice's box (she is its admin). */
    private static void signInToTheBox() {
        // The app's external files directory stands for the removable card, so it is marked
        // mounted and removable alongside the primary storage.
        File card = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        // Registers the same session token the account keeps below, so requests carrying it are
        // taken as user 10001 by StandIns.
        StandIns.data().sessions.put("c1a8f0e2b7d94c36", "10001");
        // Box session s1 is the user_session in the session JSON below.
        StandIns.data().boxSessions.put("s1", "10001");
        AppPreferences.getInstance().setLastArsUid("10001");
        AccountPreferences account = AccountPreferences.getInstance();
        account.setArsSession("c1a8f0e2b7d94c36");
        account.saveUser(JsonUtils.fromJson("{id:'10001',username:'13800000001',nickname:'Alice',sex:'2',"
                + "email:'alice@mail.example',avatar:'',my_username:'u10001',my_usersession:'c1a8f0e2b7d94c36',"
                + "default_storage_id:'1'}", DeviceBean.User.class));
        account.setPassword("wellelia01");
        DeviceBean.Device box = JsonUtils.fromJson("{id:'1',hardware_id:'WLC0001A2B3C',alias:'Family Box',"
                + "device_owner:'10001',ip:'127.0.0.1',port:'5499',user_is_admin:'1',user_is_forbidden:'0'}",
                DeviceBean.Device.class);
        ArsCloudSessionBean session = JsonUtils.fromJson("{user_session:'s1',initinfo:{code:0,progress:100,mode:'0'},"
                + "ddnsinfo:{ddns:'wlc0001a2b3c.pipe.netdisk.example',port:5499},"
                + "dirinfo:{user_home:'/home/13800000001',family_circle:'/public'},"
                + "userinfo:{id:'10001',username:'13800000001',nickname:'Alice'}}", ArsCloudSessionBean.class);
        // Saving the session with the box makes it the current box. This runs last, after the
        // account data it depends on is stored.
        PcsLoginNavigator.saveSession(session, box, false);
    }

    /** Boxed numbers, strings and lists go in as they are, so getIntExtra and the like read them. */
    private static void put(Intent intent, String key, Object value) {
        // Any value that is neither Parcelable nor Serializable fails this cast with
        // ClassCastException, which everyScreenOpens records as a failure of that screen.
        if (value instanceof Parcelable) {
            intent.putExtra(key, (Parcelable) value);
        } else {
            intent.putExtra(key, (Serializable) value);
        }
    }
}
