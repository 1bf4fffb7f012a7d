/*
 * Drives the signed-in app under Robolectric through its sharing flows. It shares a phone file and
 * a box file to social targets as links, hands a box file to WeChat by intent, shares a box's
 * invitation link, approves a bind request pushed over MQTT, and returns from WeChat. Each test
 * starts StandIns on target/box first, so files written there are what the app sees as box
 * content, and StandIns.data() records the links the app creates. The helpers tap dialogs by view
 * id or item title and pump the main looper with app.run between steps, because sheets and dialogs
 * appear only after those waits. Platform.answerNextShare primes one failing share, so each test
 * checks the failure toast before a successful share.
 */
package com.wellelia.cloud.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.desktop.LocalFilesTest;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes the Canvas drawing in screenshot produce real pixels, and the
 * qualifiers fix a 360x640 dp xhdpi screen so dialog layouts get a stable size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {
    @Before
    public void startStandIns() throws Exception {
        // Tests write files under target/box/home/… and read target/box/public, so these paths
        // must match this root.
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        // Stopped after every test, pass or fail, so the next @Before can start them again.
        StandIns.stop();
    }

    /** The last shown dialog that holds this view (the app's update notice may open over it). */
    static Dialog holding(int id) {
        List<Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back, so the latest showing one wins when several hold the
        // id. Shown dialogs may stay in the list after dismissal, hence the isShowing check.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        // Throws instead of returning null, so callers can chain findViewById on the result.
        throw new AssertionError("no dialog shows " + id);
    }

    /**
     * Shares the chosen box files to WeChat (more, share, 微信), agreeing to a transfer without
     * Wi-Fi, and returns what the screen hands on within a few seconds (null: nothing).
     */
    static android.content.Intent shareChosenToWeChat(AppDriver app, android.app.Activity main) throws Exception {
        // action_5 opens the menu whose share_btn opens the sheet tagged "share". The files must
        // already be chosen by the caller.
        app.view(R.id.action_5).performClick();
        app.run(300);
        holding(R.id.share_btn).findViewById(R.id.share_btn).performClick();
        app.run(500);
        RecyclerView grid = LocalFilesTest.dialog(app, "share").findViewById(R.id.share_grid_view);
        Views.item(grid, "微信").performClick();
        android.content.Intent toWeChat = null;
        // Polls up to 60 rounds, each idling the main looper 100 ms and sleeping 20 ms of real
        // time so background threads can progress. That is about 6 s of looper time, and it stops
        // at the first started activity.
        for (int i = 0; i < 60 && toWeChat == null; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            DialogFragment consent = LocalFilesTest.dialogFragment(app, "dialog_trans_without_wifi");
            // The no-Wi-Fi consent may appear in any round, so it is confirmed whenever it shows
            // rather than awaited once.
            if (consent != null && consent.getDialog() != null && consent.getDialog().isShowing()) {
                consent.getDialog().findViewById(R.id.confirm_btn).performClick();
            }
            // Reads from the activity passed in, not app.current(), because the intent is queued
            // on the activity that started it. Null means nothing started yet.
            toWeChat = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        }
        return toWeChat;
    }

    /** Taps the cell of the share sheet with this title. */
    static void shareTo(AppDriver app, String tag, String title) {
        RecyclerView grid = LocalFilesTest.dialog(app, tag).findViewById(R.id.share_grid_view);
        View cell = Views.item(grid, title);
        // Fails with the visible titles of the sheet, so a renamed or missing target is easy to
        // spot.
        if (cell == null) {
            throw new AssertionError("no share target " + title + " in " + Views.textsOf(grid));
        }
        cell.performClick();
        // Gives the share 1.5 s to finish, so the caller's toast assertions see its result.
        app.run(1500);
    }

    /**
     * A phone file goes to Weibo as a link that the cloud makes (when Weibo answers an
     * error the app says the share failed, and the next share completes), then to the family
     * circle, the box's public folder.
     */
    @Test
    public void sharesAPhoneFileToWeiboAsALink() throws Exception {
        // Reports an active, connected Wi-Fi network to the app before it is signed in.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // The shadowed external storage must read as mounted for the app to list files under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        notes.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("shopping list".getBytes("UTF-8"));
        }
        AppDriver app = AppDriver.signIn();
        // Opens the file manager, switches its right-hand menu to internal storage, then enters
        // Download, where notes.txt was written.
        LocalFilesTest.openDesktopItem(app, "文件管理");
        app.view(R.id.rightBtn1).performClick();
        app.view(R.id.show_internal).performClick();
        app.run(800);
        LocalFilesTest.tapRow(app, "Download");

        // A long tap selects the row, and action_4 opens the sheet tagged "shareLocal".
        LocalFilesTest.longTapRow(app, "notes.txt");
        app.view(R.id.action_4).performClick();
        app.run(500);
        screenshot(LocalFilesTest.dialog(app, "shareLocal"), new File("target/share-sheet.png"));
        // Primes only the next share to answer ERROR, so this Weibo attempt yields the failure
        // toast and the retry below goes through normally.
        Platform.answerNextShare(Platform.ERROR);
        shareTo(app, "shareLocal", "微博");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        // The selection and sheet are opened again for the second attempt.
        LocalFilesTest.longTapRow(app, "notes.txt");
        app.view(R.id.action_4).performClick();
        app.run(500);
        shareTo(app, "shareLocal", "微博");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // The newest recorded link is the one this share made. For a phone file its paths hold the
        // absolute local path.
        List<StandInData.ShareLink> shares = StandIns.data().shares;
        StandInData.ShareLink link = shares.get(shares.size() - 1);
        assertEquals(Arrays.asList(notes.getAbsolutePath()), link.paths);
        assertEquals("微博", link.share_to);
        // Weibo must receive the same URL that was recorded, with text naming one phone file.
        Platform.ShareParams sent = ShareSDK.getPlatform(SinaWeibo.NAME).lastShare();
        assertEquals(link.link, sent.getUrl());
        assertTrue(sent.getText(), sent.getText().startsWith("我分享了1个手机文件"));

        // To the family circle: the file is uploaded to the box's public folder.
        File shared = new File("target/box/public/notes.txt");
        // Deleted first, so the check below can only pass through this share's upload.
        shared.delete();
        LocalFilesTest.longTapRow(app, "notes.txt");
        app.view(R.id.action_4).performClick();
        app.run(500);
        shareTo(app, "shareLocal", "家庭圈");
        // Waits up to 50 rounds of 100 ms, so about 5 s, for the upload to land.
        for (int i = 0; i < 50 && !shared.isFile(); i++) {
            app.run(100);
        }
        assertTrue(shared.isFile());
    }

    /** Draws a dialog's window into a PNG file. */
    static void screenshot(Dialog dialog, File file) throws Exception {
        View decor = dialog.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unlaid-out 0x0 window still gives a
        // 1x1 image instead of throwing.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A file of the box goes to Moments, then to Weibo, as a 7-day link that the box makes
     * (when Moments answers an error the app says the share failed); to WeChat it is downloaded
     * to the phone and handed over.
     */
    @Test
    public void sharesABoxFileAsASevenDayLink() throws Exception {
        PhoneMedia.install();
        // The link recorded later holds /report.txt, a path relative to this home folder.
        File report = new File("target/box/home/13800000001/report.txt");
        report.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("quarterly".getBytes("UTF-8"));
        }
        AppDriver app = AppDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        // 2.5 s lets the box listing load before report.txt is looked up.
        app.run(2500);

        Views.item(app, "report.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        holding(R.id.share_btn).findViewById(R.id.share_btn).performClick();
        app.run(500);
        screenshot(LocalFilesTest.dialog(app, "share"), new File("target/share-sheet-box.png"));
        // Moments fails once, so the failure toast comes from this share alone.
        Platform.answerNextShare(Platform.ERROR);
        shareTo(app, "share", "朋友圈");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        Views.item(app, "report.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        holding(R.id.share_btn).findViewById(R.id.share_btn).performClick();
        app.run(500);
        shareTo(app, "share", "微博");
        List<StandInData.ShareLink> shares = StandIns.data().shares;
        StandInData.ShareLink link = shares.get(shares.size() - 1);
        // For a box file the recorded path is relative to the home folder, unlike the absolute
        // path of a phone file.
        assertEquals(Arrays.asList("/report.txt"), link.paths);
        assertEquals("微博", link.share_to);
        // Calendar adds 7 days to today, rolling over month and year ends. The deadline must start
        // with that day in yyyy-MM-dd form.
        java.util.Calendar week = java.util.Calendar.getInstance();
        week.add(java.util.Calendar.DAY_OF_MONTH, 7);
        assertTrue(link.deadline, link.deadline.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(week.getTime())));
        Platform.ShareParams sent = ShareSDK.getPlatform(SinaWeibo.NAME).lastShare();
        assertEquals(link.link, sent.getUrl());
        assertTrue(sent.getText(), sent.getText().startsWith("我分享了1个私有云文件"));

        // To WeChat: the file is downloaded to the phone, then handed to WeChat.
        android.content.ComponentName weChat = new android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        // Registers WeChat's share screen with the shadow PackageManager, so an explicit intent to
        // it can be started.
        org.robolectric.Shadows.shadowOf(app.current().getPackageManager()).addActivityIfNotPresent(weChat);
        // Kept because the started intent is read from this activity even if another comes to the
        // front.
        android.app.Activity main = app.current();
        Views.item(app, "report.txt").performLongClick();
        app.run(300);
        android.content.Intent toWeChat = shareChosenToWeChat(app, main);
        assertTrue("nothing handed to WeChat", toWeChat != null);
        assertEquals(weChat, toWeChat.getComponent());
        assertEquals(android.content.Intent.ACTION_SEND, toWeChat.getAction());
        // The file arrives as a content Uri. Its _data column gives the path on the phone where
        // the file was downloaded.
        android.net.Uri stream = toWeChat.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        String sentPath;
        try (android.database.Cursor row = main.getContentResolver().query(stream, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            sentPath = row.getString(0);
        }
        assertTrue(sentPath, sentPath.endsWith("/report.txt"));
        // The downloaded copy must hold the same bytes as the box file. readAll closes the stream
        // itself.
        assertEquals("quarterly", new String(StandInsReader.readAll(new java.io.FileInputStream(sentPath)), "UTF-8"));

        // Three files, the middle one gone from the box meanwhile: the share fails, and nothing is
        // handed to WeChat after it.
        Views.shown(app, R.id.back_btn).performClick();
        app.run(300);
        Views.shown(app, R.id.ll_listview_header_create).performClick();
        app.run(300);
        Dialog folder = holding(R.id.et_create_folder);
        ((android.widget.EditText) folder.findViewById(R.id.et_create_folder)).setText("parts");
        folder.findViewById(R.id.confirm_btn).performClick();
        app.run(2000);
        // The new folder is expected next to report.txt, and its files are written straight onto
        // disk.
        File parts = new File(report.getParentFile(), "parts");
        for (String name : new String[]{"part-1.txt", "part-2.txt", "part-3.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(parts, name))) {
                out.write(name.getBytes("UTF-8"));
            }
        }
        Views.item(app, "parts").performClick();
        app.run(1500);
        // The long tap starts selection, and plain taps on the next two rows add them.
        Views.item(app, "part-1.txt").performLongClick();
        app.run(300);
        Views.item(app, "part-2.txt").performClick();
        Views.item(app, "part-3.txt").performClick();
        app.run(300);
        // part-2 is removed after being chosen, so the transfer meets a missing file midway.
        new File(parts, "part-2.txt").delete();
        toWeChat = shareChosenToWeChat(app, main);
        assertEquals("分享失败,请稍候重试", ShadowToast.getTextOfLatestToast());
        // Null means nothing was handed on in the roughly 6 s of polling.
        assertNull(toWeChat);
        // target/box outlives the test, so the folder is removed to leave the home folder as it
        // was.
        for (File part : parts.listFiles()) {
            part.delete();
        }
        parts.delete();
    }

    /** A push of the cloud to the account 10001 (topic path as MqttTopic has it), over the MQTT broker. */
    static void push(AppDriver app, String path, String payload) throws Exception {
        // A key store holding only the CA from stubs/mqtt/ca.crt, so the TLS handshake accepts a
        // broker certificate chaining to it.
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        keyStore.load(null, null);
        try (java.io.FileInputStream in = new java.io.FileInputStream("stubs/mqtt/ca.crt")) {
            keyStore.setCertificateEntry("ca", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        org.eclipse.paho.client.mqttv3.MqttConnectOptions options = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();
        options.setSocketFactory(context.getSocketFactory());
        // Host and port come from the same ServerConfig the app reads. MemoryPersistence keeps no
        // files on disk.
        org.eclipse.paho.client.mqttv3.MqttClient client = new org.eclipse.paho.client.mqttv3.MqttClient(
                "ssl://" + com.wellelia.cloud.ui.ServerConfig.getMqttHost() + ":" + com.wellelia.cloud.ui.ServerConfig.getMqttPort(),
                "cloud-share-test", new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        client.connect(options);
        // The cloud pushes again while the app's push client is not connected yet (a push is not kept).
        for (int attempt = 0; attempt < 5 && !pushArrived(app); attempt++) {
            // For example, path /account/bind/apply gives topic
            // ars/multicast/user/10001/account/bind/apply. The payload is wrapped as
            // {"payload":…}, sent at QoS 2 and not retained.
            client.publish("ars/multicast/user/10001" + path, ("{\"payload\":" + payload + "}").getBytes("UTF-8"), 2, false);
            for (int i = 0; i < 20 && !pushArrived(app); i++) {
                app.run(100);
            }
        }
        client.disconnect();
        client.close();
    }

    /**
     * Arrival is judged only by the dialog_pcs_apply fragment showing, so push only suits pushes
     * that open that dialog.
     */
    private static boolean pushArrived(AppDriver app) {
        DialogFragment shown = LocalFilesTest.dialogFragment(app, "dialog_pcs_apply");
        return shown != null && shown.getDialog() != null && shown.getDialog().isShowing();
    }

    /**
     * The admin gets the push of an application to bind to the box and agrees in the dialog;
     * the applicant then stands among the box's users. While the application is not on the cloud
     * (withdrawn), agreeing is refused and the app says so.
     */
    @Test
    public void approvesARequestToBindToTheBox() throws Exception {
        AppDriver app = AppDriver.signIn();
        String apply = "{\"account\":\"13800000002\",\"hardware_id\":\"WLC0001A2B3C\",\"uid\":\"10002\","
                + "\"message\":\"13800000002 申请绑定 Family Box\"}";
        // The applicant is removed first, and assertTrue proves it was there, so the first agree
        // meets a withdrawn application.
        StandInData.Box box = StandIns.data().boxByHardwareId("WLC0001A2B3C");
        assertTrue(box.applicants.remove("10002"));
        push(app, "/account/bind/apply", apply);
        Dialog applyDialog = LocalFilesTest.dialog(app, "dialog_pcs_apply");
        screenshot(applyDialog, new File("target/pcs-apply-dialog.png"));
        assertTrue(Views.textsOf(applyDialog.getWindow().getDecorView()).contains("13800000002 申请绑定 Family Box"));
        applyDialog.findViewById(R.id.agree_btn).performClick();
        app.run(1500);
        assertEquals("该申请已处理", ShadowToast.getTextOfLatestToast());
        // A refused agree must leave 10002 outside the box's members.
        assertTrue(StandIns.data().member(box, "10002") == null);

        // Restored, and the same dialog, still open after the refusal, is agreed again.
        box.applicants.add("10002");
        applyDialog.findViewById(R.id.agree_btn).performClick();
        app.run(1500);
        assertEquals("已同意", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.data().member(box, "10002") != null);
        // After agreeing, the applicant list is empty and the dialog fragment is gone.
        assertTrue(box.applicants.isEmpty());
        assertTrue(LocalFilesTest.dialogFragment(app, "dialog_pcs_apply") == null);
    }

    /** Opens the share sheet of a box from its row's menu in the box list. */
    static void inviteSheet(AppDriver app, String box) {
        // The row's more icon opens a menu dialog, and its shareItem opens the sheet tagged
        // "share_pcs".
        Views.item(app, box).findViewById(R.id.iv_pcs_list_item_more).performClick();
        app.run(300);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.shareItem).performClick();
        app.run(500);
    }

    /**
     * The admin invites people to the box from the box list: when Moments answers an error
     * the app says the share failed; Weibo gets the invitation link, which opens the box's
     * invitation page on the cloud.
     */
    @Test
    public void invitesPeopleToTheBoxWithALink() throws Exception {
        AppDriver app = AppDriver.signIn();
        // The my tab leads to the box list, which gets 2.5 s to load before Family Box is looked
        // up.
        app.view(R.id.tab_item_my_view).performClick();
        app.view(R.id.my_pcs_layout).performClick();
        app.run(2500);

        inviteSheet(app, "Family Box");
        Platform.answerNextShare(Platform.ERROR);
        shareTo(app, "share_pcs", "朋友圈");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        inviteSheet(app, "Family Box");
        shareTo(app, "share_pcs", "微博");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        Platform.ShareParams sent = ShareSDK.getPlatform(SinaWeibo.NAME).lastShare();
        assertTrue(sent.getText(), sent.getText().startsWith("我分享了我的私有云"));
        // The shared URL is fetched over HTTP and must answer 200 with a page naming the box.
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(sent.getUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        String html = new String(StandInsReader.readAll(page.getInputStream()), "UTF-8");
        assertTrue(html, html.contains("Family Box"));
    }

    /** Reads a stream to its end. */
    static class StandInsReader {
        static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Ends when read returns -1 at end of stream. With a non-empty buffer, read returns at
            // least one byte otherwise.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Closes the stream it was given, so callers pass a fresh stream and do not close it.
            in.close();
            return out.toByteArray();
        }
    }

    /**
     * WeChat comes back to the app through its callback screen: a message of the app is
     * shown, a message of another kind is ignored, and WeChat's request for content opens the
     * app.
     */
    @Test
    public void returnsFromWeChat() throws Exception {
        AppDriver app = AppDriver.signIn();
        // Counted first, so the next check can prove that no toast was added.
        int toasts = ShadowToast.shownToastCount();
        android.content.Intent fromWeChat = new android.content.Intent()
                .setClassName(app.current().getPackageName(), com.wellelia.cloud.wxapi.WXEntryActivity.class.getName());
        // A show-message command without ext info must show nothing.
        app.start(new android.content.Intent(fromWeChat)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_COMMAND,
                        cn.sharesdk.wechat.utils.WechatHandlerActivity.COMMAND_SHOWMESSAGE_FROM_WX));
        app.run(300);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // With ext info, that text is shown as a toast.
        app.start(new android.content.Intent(fromWeChat)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_COMMAND,
                        cn.sharesdk.wechat.utils.WechatHandlerActivity.COMMAND_SHOWMESSAGE_FROM_WX)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_EXT_INFO, "来自微信的分享"));
        app.run(300);
        assertEquals("来自微信的分享", ShadowToast.getTextOfLatestToast());

        // A get-message request must start the app's launcher activity, compared by component with
        // the package's launch intent.
        app.start(new android.content.Intent(fromWeChat)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_COMMAND,
                        cn.sharesdk.wechat.utils.WechatHandlerActivity.COMMAND_GETMESSAGE_FROM_WX));
        app.run(1000);
        android.content.Intent launch = app.current().getPackageManager().getLaunchIntentForPackage(app.current().getPackageName());
        assertEquals(launch.getComponent(), app.lastStarted().getComponent());
    }
}
