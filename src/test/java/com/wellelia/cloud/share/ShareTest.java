package com.wellelia.cloud.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.domain.DesktopBean;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    static AppDriver signIn() {
        AppDriver app = new AppDriver().grantAll().launch().run(1500);
        ViewPager pages = app.view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);
        ((EditText) app.view(R.id.et_username)).setText("13800000001");
        ((EditText) app.view(R.id.et_pwd)).setText("wellelia01");
        app.view(R.id.btn_login).performClick();
        return app.run(3000);
    }

    /** The texts of the text views in a view. */
    static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void openDesktopItem(AppDriver app, String name) {
        GridView grid = app.view(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((DesktopBean.DesktopItem) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(null, i, i);
                app.run(500);
                return;
            }
        }
        throw new AssertionError("no desktop item " + name);
    }

    /** Taps (or long-taps) the row of the list R.id.list that shows this text. */
    static void row(AppDriver app, String text, boolean longTap) {
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (textsOf(list.getChildAt(i)).contains(text)) {
                if (longTap) {
                    list.getChildAt(i).performLongClick();
                } else {
                    list.getChildAt(i).performClick();
                }
                app.run(500);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    /** The dialog fragment with this tag, on the current screen or its fragments; null if none. */
    static DialogFragment dialog(AppDriver app, String tag) {
        return find(((FragmentActivity) app.current()).getSupportFragmentManager(), tag);
    }

    private static DialogFragment find(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            return (DialogFragment) fragment;
        }
        for (Fragment child : fm.getFragments()) {
            if (child != null && child.isAdded()) {
                DialogFragment inner = find(child.getChildFragmentManager(), tag);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Taps the cell of the share sheet with this title. */
    static void shareTo(AppDriver app, String tag, String title) {
        Dialog sheet = dialog(app, tag).getDialog();
        RecyclerView grid = sheet.findViewById(R.id.share_grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (textsOf(grid.getChildAt(i)).contains(title)) {
                grid.getChildAt(i).performClick();
                app.run(1500);
                return;
            }
        }
        throw new AssertionError("no share target " + title + " in " + textsOf(grid));
    }

    /**
     * Job 1: a phone file goes to Weibo as a link that the cloud makes (when Weibo answers an
     * error the app says the share failed, and the next share completes), then to the family
     * circle, the box's public folder.
     */
    @Test
    public void sharesAPhoneFileToWeiboAsALink() throws Exception {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File notes = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
        notes.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("shopping list".getBytes("UTF-8"));
        }
        AppDriver app = signIn();
        openDesktopItem(app, "文件管理");
        app.view(R.id.rightBtn1).performClick();
        app.view(R.id.show_internal).performClick();
        app.run(800);
        row(app, "Download", false);

        row(app, "notes.txt", true);
        app.view(R.id.action_4).performClick();
        app.run(500);
        screenshot(dialog(app, "shareLocal").getDialog(), new File("target/share-sheet.png"));
        Platform.answerNextShare(Platform.ERROR);
        shareTo(app, "shareLocal", "微博");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        row(app, "notes.txt", true);
        app.view(R.id.action_4).performClick();
        app.run(500);
        shareTo(app, "shareLocal", "微博");
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        List<StandInData.ShareLink> shares = StandIns.data().shares;
        StandInData.ShareLink link = shares.get(shares.size() - 1);
        assertEquals(Arrays.asList(notes.getAbsolutePath()), link.paths);
        assertEquals("微博", link.share_to);
        Platform.ShareParams sent = ShareSDK.getPlatform(SinaWeibo.NAME).lastShare();
        assertEquals(link.link, sent.getUrl());
        assertTrue(sent.getText(), sent.getText().startsWith("我分享了1个手机文件"));

        // To the family circle: the file is uploaded to the box's public folder.
        File shared = new File("target/box/public/notes.txt");
        shared.delete();
        row(app, "notes.txt", true);
        app.view(R.id.action_4).performClick();
        app.run(500);
        shareTo(app, "shareLocal", "家庭圈");
        for (int i = 0; i < 50 && !shared.isFile(); i++) {
            app.run(100);
        }
        assertTrue(shared.isFile());
    }

    /** The shown item of a list (a RecyclerView) on the current screen that shows this text. */
    static View item(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getParent() instanceof RecyclerView && textsOf(view).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a dialog's window into a PNG file. */
    static void screenshot(Dialog dialog, File file) throws Exception {
        View decor = dialog.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Job 2: a file of the box goes to Moments, then to Weibo, as a 7-day link that the box makes
     * (when Moments answers an error the app says the share failed); to WeChat it is downloaded
     * to the phone and handed over.
     */
    @Test
    public void sharesABoxFileAsASevenDayLink() throws Exception {
        com.wellelia.cloud.desktop.PhoneMedia.install();
        File report = new File("target/box/home/13800000001/report.txt");
        report.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("quarterly".getBytes("UTF-8"));
        }
        AppDriver app = signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        app.run(2500);

        item(app.current().getWindow().getDecorView(), "report.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        app.run(500);
        screenshot(dialog(app, "share").getDialog(), new File("target/share-sheet-box.png"));
        Platform.answerNextShare(Platform.ERROR);
        shareTo(app, "share", "朋友圈");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        item(app.current().getWindow().getDecorView(), "report.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        app.run(500);
        shareTo(app, "share", "微博");
        List<StandInData.ShareLink> shares = StandIns.data().shares;
        StandInData.ShareLink link = shares.get(shares.size() - 1);
        assertEquals(Arrays.asList("/report.txt"), link.paths);
        assertEquals("微博", link.share_to);
        java.util.Calendar week = java.util.Calendar.getInstance();
        week.add(java.util.Calendar.DAY_OF_MONTH, 7);
        assertTrue(link.deadline, link.deadline.startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(week.getTime())));
        Platform.ShareParams sent = ShareSDK.getPlatform(SinaWeibo.NAME).lastShare();
        assertEquals(link.link, sent.getUrl());
        assertTrue(sent.getText(), sent.getText().startsWith("我分享了1个私有云文件"));

        // To WeChat: the file is downloaded to the phone, then handed to WeChat.
        android.content.ComponentName weChat = new android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        org.robolectric.Shadows.shadowOf(app.current().getPackageManager()).addActivityIfNotPresent(weChat);
        android.app.Activity main = app.current();
        item(main.getWindow().getDecorView(), "report.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        app.run(500);
        RecyclerView grid = dialog(app, "share").getDialog().findViewById(R.id.share_grid_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (textsOf(grid.getChildAt(i)).contains("微信")) {
                grid.getChildAt(i).performClick();
            }
        }
        android.content.Intent toWeChat = null;
        for (int i = 0; i < 60 && toWeChat == null; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            DialogFragment consent = dialog(app, "dialog_trans_without_wifi");
            if (consent != null && consent.getDialog() != null && consent.getDialog().isShowing()) {
                consent.getDialog().findViewById(R.id.confirm_btn).performClick();
            }
            toWeChat = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertTrue("nothing handed to WeChat", toWeChat != null);
        assertEquals(weChat, toWeChat.getComponent());
        assertEquals(android.content.Intent.ACTION_SEND, toWeChat.getAction());
        android.net.Uri stream = toWeChat.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        String sentPath;
        try (android.database.Cursor row = main.getContentResolver().query(stream, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            sentPath = row.getString(0);
        }
        assertTrue(sentPath, sentPath.endsWith("/report.txt"));
        assertEquals("quarterly", new String(StandInsReader.readAll(new java.io.FileInputStream(sentPath)), "UTF-8"));
    }

    /** A push of the cloud to the account 10001 (topic path as MqttTopic has it), over the MQTT broker. */
    static void push(AppDriver app, String path, String payload) throws Exception {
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
        org.eclipse.paho.client.mqttv3.MqttClient client = new org.eclipse.paho.client.mqttv3.MqttClient(
                "ssl://" + com.wellelia.cloud.ui.ServerConfig.getMqttHost() + ":" + com.wellelia.cloud.ui.ServerConfig.getMqttPort(),
                "cloud-share-test", new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        client.connect(options);
        // The cloud pushes again while the app's push client is not connected yet (a push is not kept).
        for (int attempt = 0; attempt < 5 && !pushArrived(app); attempt++) {
            client.publish("ars/multicast/user/10001" + path, ("{\"payload\":" + payload + "}").getBytes("UTF-8"), 2, false);
            for (int i = 0; i < 20 && !pushArrived(app); i++) {
                app.run(100);
            }
        }
        client.disconnect();
        client.close();
    }

    private static boolean pushArrived(AppDriver app) {
        DialogFragment shown = dialog(app, "dialog_pcs_apply");
        return shown != null && shown.getDialog() != null && shown.getDialog().isShowing();
    }

    /**
     * Job 5: the admin gets the push of an application to bind to the box and agrees in the dialog;
     * the applicant then stands among the box's users. While the application is not on the cloud
     * (withdrawn), agreeing is refused and the app says so.
     */
    @Test
    public void approvesARequestToBindToTheBox() throws Exception {
        AppDriver app = signIn();
        String apply = "{\"account\":\"13800000002\",\"hardware_id\":\"WLC0001A2B3C\",\"uid\":\"10002\","
                + "\"message\":\"13800000002 申请绑定 Family Box\"}";
        StandInData.Box box = StandIns.data().boxByHardwareId("WLC0001A2B3C");
        assertTrue(box.applicants.remove("10002"));
        push(app, "/account/bind/apply", apply);
        Dialog applyDialog = dialog(app, "dialog_pcs_apply").getDialog();
        screenshot(applyDialog, new File("target/pcs-apply-dialog.png"));
        assertTrue(textsOf(applyDialog.getWindow().getDecorView()).contains("13800000002 申请绑定 Family Box"));
        applyDialog.findViewById(R.id.agree_btn).performClick();
        app.run(1500);
        assertEquals("该申请已处理", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.data().member(box, "10002") == null);

        box.applicants.add("10002");
        applyDialog.findViewById(R.id.agree_btn).performClick();
        app.run(1500);
        assertEquals("已同意", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.data().member(box, "10002") != null);
        assertTrue(box.applicants.isEmpty());
        assertTrue(dialog(app, "dialog_pcs_apply") == null);
    }

    /** Opens the share sheet of a box from its row's menu in the box list. */
    static void inviteSheet(AppDriver app, String box) {
        item(app.current().getWindow().getDecorView(), box).findViewById(R.id.iv_pcs_list_item_more).performClick();
        app.run(300);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.shareItem).performClick();
        app.run(500);
    }

    /**
     * Job 3: the admin invites people to the box from the box list: when Moments answers an error
     * the app says the share failed; Weibo gets the invitation link, which opens the box's
     * invitation page on the cloud.
     */
    @Test
    public void invitesPeopleToTheBoxWithALink() throws Exception {
        AppDriver app = signIn();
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
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
    }

    /**
     * Job 4: WeChat comes back to the app through its callback screen: a message of the app is
     * shown, a message of another kind is ignored, and WeChat's request for content opens the
     * app.
     */
    @Test
    public void returnsFromWeChat() throws Exception {
        AppDriver app = signIn();
        int toasts = ShadowToast.shownToastCount();
        android.content.Intent fromWeChat = new android.content.Intent()
                .setClassName(app.current().getPackageName(), com.wellelia.cloud.wxapi.WXEntryActivity.class.getName());
        app.start(new android.content.Intent(fromWeChat)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_COMMAND,
                        cn.sharesdk.wechat.utils.WechatHandlerActivity.COMMAND_SHOWMESSAGE_FROM_WX));
        app.run(300);
        assertEquals(toasts, ShadowToast.shownToastCount());
        app.start(new android.content.Intent(fromWeChat)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_COMMAND,
                        cn.sharesdk.wechat.utils.WechatHandlerActivity.COMMAND_SHOWMESSAGE_FROM_WX)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_EXT_INFO, "来自微信的分享"));
        app.run(300);
        assertEquals("来自微信的分享", ShadowToast.getTextOfLatestToast());

        app.start(new android.content.Intent(fromWeChat)
                .putExtra(cn.sharesdk.wechat.utils.WechatHandlerActivity.EXTRA_COMMAND,
                        cn.sharesdk.wechat.utils.WechatHandlerActivity.COMMAND_GETMESSAGE_FROM_WX));
        app.run(1000);
        android.content.Intent launch = app.current().getPackageManager().getLaunchIntentForPackage(app.current().getPackageName());
        assertEquals(launch.getComponent(), app.lastStarted().getComponent());
    }
}
