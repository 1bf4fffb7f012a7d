package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.activity.desktop.UdiskActivity;
import com.wellelia.cloud.activity.desktop.WebViewActivity;
import com.wellelia.cloud.activity.desktop.filemanager.FileManagerActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleListActivity;
import com.wellelia.cloud.cache.db.dao.DdnsStore;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * The Desktop tab shows the box's desktop, its apps and its USB disk, and each kind of
     * item opens its screen; each item shows the icon that the box serves for it; an app that the
     * box's admin closed says so.
     */
    @Test
    public void showsTheBoxsDesktopAndOpensEachKindOfItem() throws Exception {
        new File("target/box/usb/UDISK").mkdirs();
        AppDriver app = AppDriver.signIn();
        assertEquals(MainActivity.class, app.current().getClass());
        assertTrue(desktopNames(app).toString(), desktopNames(app).containsAll(Arrays.asList(
                "控制面板", "离线下载", "动态域名", "IPFS", "网络相册", "手机备份", "文件管理", "家庭圈", "分享圈", "UDISK")));
        // Polls for up to 5000 ms until every icon matches; the assertEquals after it then reports
        // any names that are still wrong.
        app.runUntil(() -> wrongIcons(app).isEmpty(), 5000);
        assertEquals(new java.util.ArrayList<String>(), wrongIcons(app));
        app.screenshot(new File("target/shots/desktop.png"));

        // Holding these screens lets each tap below be checked through lastStarted while the
        // desktop stays current for the next tap.
        app.hold(BackupCenterActivity.class).hold(FileManagerActivity.class).hold(ShareCircleListActivity.class)
                .hold(UdiskActivity.class).hold(WebViewActivity.class).hold(MainActivity.class);
        LocalFilesTest.openDesktopItem(app, "网络相册");
        assertEquals("功能已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, app.current().getClass());

        LocalFilesTest.openDesktopItem(app, "控制面板");
        Intent web = app.lastStarted();
        // The control panel opens WebViewActivity with a url built from the box's host, port and
        // hardware id.
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://wlc0001a2b3c.pipe.netdisk.example:5499/desktop/controlpanel/mobile/index.html?dveid=WLC0001A2B3C",
                web.getStringExtra("url"));
        LocalFilesTest.openDesktopItem(app, "手机备份");
        assertEquals(BackupCenterActivity.class.getName(), app.lastStarted().getComponent().getClassName());
        LocalFilesTest.openDesktopItem(app, "文件管理");
        assertEquals(FileManagerActivity.class.getName(), app.lastStarted().getComponent().getClassName());
        LocalFilesTest.openDesktopItem(app, "家庭圈");
        // The family circle item opens on the public root path, passed in the jump-to extra.
        assertEquals("/*public*/", app.lastStarted().getStringExtra("bundle_key_from_jump_to_path"));
        LocalFilesTest.openDesktopItem(app, "分享圈");
        assertEquals(ShareCircleListActivity.class.getName(), app.lastStarted().getComponent().getClassName());
        LocalFilesTest.openDesktopItem(app, "UDISK");
        Intent usb = app.lastStarted();
        assertEquals(UdiskActivity.class.getName(), usb.getComponent().getClassName());
        // The root directory is carried inside a bundle extra keyed by the activity's simple name,
        // not as a plain string extra.
        assertEquals("/*usb-UDISK*", usb.getBundleExtra("UdiskActivity").getString("bundle_key_root_dir"));
    }

    /**
     * The box's web apps open in the WebView on the box's pages, and the pages' calls reach
     * the app: the control panel jumps to the family circle, the DDNS page sets the box's address,
     * the IPFS page plays a file; the downloader opens only while it runs on the box.
     */
    @Test
    public void opensTheBoxsWebAppsInTheWebView() throws Exception {
        AppDriver app = AppDriver.signIn();
        StandIns.data().boxByHardwareId("WLC0001A2B3C").aria_status = 0;
        LocalFilesTest.openDesktopItem(app, "离线下载");
        app.run(500);
        assertEquals(MainActivity.class, app.current().getClass());
        // The closed notice uses the dialog tag dialog_clear_chat_history; confirming it dismisses
        // it before the status is switched.
        android.app.Dialog closed = LocalFilesTest.dialog(app, "dialog_clear_chat_history");
        assertTrue(Views.textsOf(closed.getWindow().getDecorView()).contains("Aria已经关闭，请联系管理员开启"));
        closed.findViewById(R.id.confirm_btn).performClick();

        StandIns.data().boxByHardwareId("WLC0001A2B3C").aria_status = 1;
        LocalFilesTest.openDesktopItem(app, "离线下载");
        app.run(500);
        assertEquals(WebViewActivity.class, app.current().getClass());
        // The view under R.id.tencent_webView is an android.webkit.WebView here, so its shadow can
        // report the URL it last loaded.
        ShadowWebView aria = shadowOf((WebView) app.view(R.id.tencent_webView));
        assertEquals("http://wlc0001a2b3c.pipe.netdisk.example:5499/oapps/aria/phone.html?dveid=WLC0001A2B3C", aria.getLastLoadedUrl());
        app.current().finish();
        app.run(200);

        LocalFilesTest.openDesktopItem(app, "动态域名");
        WebView ddnsPage = app.view(R.id.tencent_webView);
        assertTrue(shadowOf(ddnsPage).getLastLoadedUrl().endsWith("/oapps/ddns/index.html?dveid=WLC0001A2B3C"));
        ((WebViewActivity.DdnsJsInterface) shadowOf(ddnsPage).getJavascriptInterface("mDDNS")).set("home.ddns.example", "8080");
        // Calling the mDDNS bridge directly, as the page would, stores the domain and port in
        // DdnsStore under the box's hardware id.
        assertEquals("home.ddns.example", DdnsStore.getDdns("WLC0001A2B3C").getPcs_ddns_domain());
        assertEquals("8080", DdnsStore.getDdns("WLC0001A2B3C").getPcs_ddns_port());
        app.current().finish();
        app.run(200);

        app.hold(VideoPlayerActivity.class);
        LocalFilesTest.openDesktopItem(app, "IPFS");
        WebView ipfsPage = app.view(R.id.tencent_webView);
        ((WebViewActivity.IpfsJsInterface) shadowOf(ipfsPage).getJavascriptInterface("callbackObj"))
                .ipfsPlay("{\"type\":1,\"hash\":\"QmHash1\",\"url\":\"\",\"mode\":0}");
        // The player's uri extra is built from the hash in the ipfsPlay payload together with the
        // box's hardware id.
        app.run(300);
        assertEquals("http://127.0.0.1:5499/ipfs/QmHash1?dveid=WLC0001A2B3C", app.lastStarted().getStringExtra("uri"));
        app.current().finish();
        app.run(200);

        LocalFilesTest.openDesktopItem(app, "控制面板");
        WebView panel = app.view(R.id.tencent_webView);
        ((WebViewActivity.NetDiskJsInterface) shadowOf(panel).getJavascriptInterface("mNetDisk")).jumpTo("/*public*/");
        // jumpTo on the control panel's mNetDisk bridge toasts the received path and starts the
        // same jump that the family circle item starts.
        app.run(500);
        assertEquals("/*public*/", app.lastStarted().getStringExtra("bundle_key_from_jump_to_path"));
        assertEquals("接收成功，跳转到：/*public*/", ShadowToast.getTextOfLatestToast());
    }

    /** The desktop's items whose icon does not show the colour of the PNG that the box serves for it. */
    private static java.util.List<String> wrongIcons(AppDriver app) {
        // Only laid-out cells are checked; cell i maps to adapter position
        // getFirstVisiblePosition() + i.
        android.widget.GridView grid = app.view(R.id.gridView);
        java.util.List<String> wrong = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            com.wellelia.cloud.domain.DesktopBean.DesktopItem item = (com.wellelia.cloud.domain.DesktopBean.DesktopItem)
                    grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
            android.view.View icon = grid.getChildAt(i).findViewById(R.id.imageView);
            // Each icon view is drawn into a bitmap of its own size and sampled at its centre; for
            // example, a 96x96 icon is read at (48, 48). A cell that has not been measured yet has
            // zero width, and createBitmap throws on that.
            android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(icon.getWidth(), icon.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
            icon.draw(new android.graphics.Canvas(drawn));
            if (drawn.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)
                    != android.graphics.BitmapFactory.decodeFile("stubs/desktop-icons/" + item.icon).getPixel(0, 0)) {
                wrong.add(item.name);
            }
        }
        return wrong;
    }

    /** The names of the items of the desktop's grid. */
    static java.util.List<String> desktopNames(AppDriver app) {
        android.widget.GridView grid = app.view(R.id.gridView);
        java.util.List<String> names = new java.util.ArrayList<>();
        // Reads every adapter position, including items that are not laid out, so scrolled-off
        // items still count.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((com.wellelia.cloud.domain.DesktopBean.DesktopItem) grid.getAdapter().getItem(i)).name);
        }
        return names;
    }
}
