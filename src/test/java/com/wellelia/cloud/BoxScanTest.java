package com.wellelia.cloud;

import static com.wellelia.cloud.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.activity.JoinPCSActivity;
import com.wellelia.cloud.activity.LoginPCSActivity;
import com.wellelia.cloud.activity.ScanResultActivity;
import com.wellelia.cloud.activity.SplashActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.fragment.desktop.DesktopFragment;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.util.AesCrypto;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanning codes: applying to join a box by the QR code on it (a photo
 * of it picked in the scanner) or by its arscloud:// link, and scanning any code from the desktop.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxScanTest {
    static final String BIND_LINK = "apps/UserDevice.html?type=bind&devid=WLC0001A2B3C";

    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** A photo (PNG) of a QR code holding the text. */
    private static String photoOf(String text) throws Exception {
        // Encodes the text as a 400 × 400 QR matrix with the UTF-8 character set, so non-ASCII
        // text survives. It then paints the matrix pixel by pixel: set modules opaque black, the
        // rest opaque white.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // The file is named by the hex hash code of the text, so the same text always writes to
        // the same path and overwrites the earlier file. The absolute path is what the picker's
        // result carries.
        File file = new File("target/qr", Integer.toHexString(text.hashCode()) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** In the scanner: "pick a photo", and the photo is picked. */
    private static Activity pickPhoto(AppDriver app, String path) {
        // The scanner must already be in front, and its pick button must start
        // ImageBucketActivity. That activity's reply, RESULT_OK with a path extra, is fed back to
        // the scanner by hand. The scanner is returned so the caller can check whether it finished
        // and pass its result on.
        Activity scanner = app.current();
        assertEquals(ArsCaptureActivity.class, scanner.getClass());
        app.view(R.id.select_btn).performClick();
        app.run(100);
        Intent bucket = app.lastStarted();
        assertEquals(ImageBucketActivity.class.getName(), bucket.getComponent().getClassName());
        shadowOf(scanner).receiveResult(bucket, Activity.RESULT_OK, new Intent().putExtra("path", path));
        app.run(2000);
        return scanner;
    }

    /** The scanner's result handed back to the screen that opened it. */
    private static void returnResult(Activity caller, Activity scanner) {
        // The scanner's result code and intent are delivered to the caller, matched to the request
        // by the intent that started the scanner.
        shadowOf(caller).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appliesToJoinABoxByAPhotoOfItsCode() throws Exception {
        // Signs in as account 13800000002, whose uid 10002 must end up among box 0's applicants.
        // The box chooser first offers to jump to the scanner.
        AppDriver app = signIn("13800000002", "wellelia02").hold(ImageBucketActivity.class);
        Activity boxes = app.current();
        assertEquals(LoginPCSActivity.class, boxes.getClass());
        DialogFragment ask = BoxSide.dialog(app, "dialog_jump_to_scan");
        assertNotNull(ask);
        BoxSide.click(ask, R.id.confirm_btn);
        app.run(500);

        // A code that is not a box's.
        pickPhoto(app, photoOf("http://www.portal.example/help.html"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.scan_available_device_qrcode),
                ShadowToast.getTextOfLatestToast());

        // A box code: the encrypted bind path behind a web address. The scanner finishes on it,
        // and only after its result reaches the chooser is the apply sent and the dialog_apply
        // wait dialog shown.
        Activity scanner = pickPhoto(app, photoOf("http://service.netdisk.example/" + AesCrypto.encrypt(BIND_LINK)));
        assertTrue(scanner.isFinishing());
        returnResult(boxes, scanner);
        app.run(300);
        DialogFragment wait = BoxSide.dialog(app, "dialog_apply");
        assertNotNull(Views.text(wait.getDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.already_request_wait_for_admin_agree)));
        assertTrue(StandIns.data().boxes.get(0).applicants.contains("10002"));
    }

    @Test
    public void appliesToJoinABoxByItsLinkOnceSignedIn() {
        String link = "arscloud://" + AesCrypto.encrypt("service.netdisk.example/" + BIND_LINK);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("the manifest declares the link", target);
        assertEquals(JoinPCSActivity.class.getName(), target.activityInfo.name);
        view.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));

        // Not signed in yet: the app starts instead.
        AppDriver app = new AppDriver().grantAll().hold(SplashActivity.class).start(view).run(300);
        assertEquals("您还没有登录，请先登录账号", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), app.lastStarted().getComponent().getClassName());

        app = signIn("13800000002", "wellelia02");
        // A copy of the intent is started, leaving view as it was. The tip must name the box's
        // hardware id before the apply is confirmed.
        app.start(new Intent(view)).run(300);
        assertEquals(JoinPCSActivity.class, app.current().getClass());
        assertTrue(((TextView) app.view(R.id.tv_tip)).getText().toString().contains("WLC0001A2B3C"));
        app.view(R.id.btn_confirm).performClick();
        app.run(1000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.apply_success_wait_for_agree),
                ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.data().boxes.get(0).applicants.contains("10002"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scansAnyCodeFromTheDesktop() throws Exception {
        AppDriver app = signIn().hold(ImageBucketActivity.class);
        // The desktop's first right button opens the scanner.
        DesktopFragment desktop = (DesktopFragment) BoxSide.visibleTab(app);
        desktop.getView().findViewById(R.id.rightBtn1).performClick();
        app.run(300);

        // A user card that is not one.
        pickPhoto(app, photoOf("xhhy://not-a-card"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_this_user), ShadowToast.getTextOfLatestToast());

        // Plain text is shown as it is.
        pickPhoto(app, photoOf("家里路由器的密码贴在冰箱上"));
        assertEquals(ScanResultActivity.class, app.current().getClass());
        assertEquals("家里路由器的密码贴在冰箱上", ((TextView) app.view(R.id.tv_result)).getText().toString());
        app.current().finish();
        app.run(200);

        // A web link opens in the browser.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal.example/help.html"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(browse, browser);
        desktop.getView().findViewById(R.id.rightBtn1).performClick();
        app.run(300);
        // Here the photo is picked by hand, without pickPhoto, and the started browser intent is
        // then awaited below.
        Activity scanner = app.current();
        scanner.findViewById(R.id.select_btn).performClick();
        app.run(100);
        shadowOf(scanner).receiveResult(app.lastStarted(), Activity.RESULT_OK,
                new Intent().putExtra("path", photoOf("http://www.portal.example/help.html")));
        Intent opened = null;
        // Polls up to 30 times, 100 ms apart, about 3 s in all. Each pass idles the main looper
        // and takes the next started activity, which stays null until the scanned link has been
        // opened.
        for (int i = 0; i < 30 && opened == null; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.portal.example/help.html", opened.getDataString());
    }
}
