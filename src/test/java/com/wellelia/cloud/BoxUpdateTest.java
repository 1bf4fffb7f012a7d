/*
 * Runs two update flows against the StandIns servers, started over target/box before each test. In
 * the firmware flow, the box's offer is accepted in the app, BoxSide hears the set/upgrade
 * command, and the box's start notice leads to the success view. In the app flow, the first
 * package fails its hash check, and a second one with a matching MD5 leads to the system's install
 * intent. Both flows read the offer's text through details, which returns to the still-showing
 * offer so it can be confirmed next.
 */
package com.wellelia.cloud;

import static com.wellelia.cloud.SignInTest.restart;
import static com.wellelia.cloud.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.mine.UpdateDetailActivity;
import com.wellelia.cloud.activity.mine.settings.SettingsActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Updates: the box's firmware, offered to its admin and run by the box,
 * and the app, offered by the upgrade host after the home screen opens, with what each changes.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxUpdateTest {
    @Before
    public void startStandIns() throws Exception {
        // Every test gets its own start and stop of the servers over target/box.
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** The details of an update dialog's "look at details" button, then back to the dialog. */
    private static String details(AppDriver app, DialogFragment dialog) {
        // On an update dialog the cancel button opens the detail screen instead of dismissing, as
        // the next assertion checks.
        BoxSide.click(dialog, R.id.cancel_btn);
        app.run(300);
        assertEquals(UpdateDetailActivity.class, app.current().getClass());
        String text = ((TextView) app.view(R.id.tv_update_detail)).getText().toString();
        // Finishing the detail screen returns to the screen that still shows the offer, so the
        // caller can click confirm on the same DialogFragment.
        app.current().finish();
        app.run(200);
        return text;
    }

    @Test
    public void theAdminUpdatesTheBoxFirmwareOnceTheBoxOffersANewOne() throws Exception {
        AppDriver app = signIn();
        assertEquals(MainActivity.class, app.current().getClass());
        // With the box's initial data, no firmware offer is shown.
        assertNull("the box runs the newest firmware", BoxSide.dialog(app, "DIALOG_TYPE_UPDATE_DEVICE"));

        StandInData.Box data = StandIns.data().boxes.get(0);
        // The new version and notes reach the app only through the restart below. The escaped
        // <br/> in the notes shows as a line break, as the details assertion checks.
        data.newest_firmware = "2.2.0";
        data.newest_upgrade_content = "提升传输速度&lt;br/&gt;修复休眠后无法唤醒";
        app = restart();
        DialogFragment offer = BoxSide.dialog(app, "DIALOG_TYPE_UPDATE_DEVICE");
        assertNotNull(offer);
        assertEquals("提升传输速度\n修复休眠后无法唤醒", details(app, offer));

        try (BoxSide box = new BoxSide()) {
            // The subscription comes before the click, because a command sent before it would not
            // be queued.
            box.listen("set/upgrade");
            // Waiting first means the app's push client is connected before the confirm click.
            BoxSide.waitForApp(app);
            BoxSide.click(offer, R.id.confirm_btn);
            String command = box.nextCommand(app);
            assertNotNull(command);
            // The command must name the offered version and carry status "yes".
            assertTrue(command, command.contains("\"version\":\"2.2.0\"") && command.contains("\"status\":\"yes\""));
            // The box installs it (taking 1 s), and says so.
            data.firmware = "2.2.0";
            // The start notice with status 1 goes on the user topic of uid 10001.
            box.toUser("10001", "/notice/upgrade/start", "{\"status\":1}");
            boolean success = false;
            // Polls up to 40 × 100 ms for UpgradeDeviceDialog to show its success view; both the
            // dialog and its window may still be null early on.
            for (int i = 0; i < 40 && !success; i++) {
                app.run(100);
                DialogFragment upgrading = BoxSide.dialog(app, "UpgradeDeviceDialog");
                success = upgrading != null && upgrading.getDialog() != null
                        && upgrading.getDialog().findViewById(R.id.tv_upgrade_device_success).getVisibility() == View.VISIBLE;
            }
            assertTrue("upgrade success shown", success);
        }
        // About 1.5 s after the success view, the dialog must be gone.
        app.run(1500);
        assertNull(BoxSide.dialog(app, "UpgradeDeviceDialog"));
    }

    @Test
    public void theAppUpdateIsOfferedAndAPackageWithAWrongHashIsRefused() throws Exception {
        // A package of the release on the upgrade host; the host first gives a hash that is not its.
        File releases = new File("target/upgrade");
        // Package files are written into target/upgrade under the file name of each release.
        releases.mkdirs();
        byte[] apk = "PK wellelia 1.1".getBytes(Charset.forName("UTF-8"));
        try (FileOutputStream out = new FileOutputStream(new File(releases, "wellelia-1.1.apk"))) {
            out.write(apk);
        }
        ArsCloudApplication.isAppVisible = false;
        AppDriver app = signIn();
        // Gives 6.5 s of app time after sign-in for the app update offer to appear.
        app.run(6500);
        DialogFragment offer = BoxSide.dialog(app, "DIALOG_TYPE_UPDATE_APP");
        assertNotNull(offer);
        assertEquals("新增相册备份\n修复传输列表的显示问题", details(app, offer));
        BoxSide.click(offer, R.id.confirm_btn);
        app.run(2000);
        // The package's hash does not match, so the app refuses it with this toast.
        assertEquals("安装包不合法", ShadowToast.getTextOfLatestToast());

        // A fixed release with its own package: Mine -> settings -> check for updates.
        StandInData.AppRelease release = StandIns.data().app_release;
        // A higher version and version code, a URL naming the new file, and the file's own MD5 as
        // its hash let this package pass the check.
        release.version = "1.1.1";
        release.version_code = 3;
        release.url = "http://upgrade.netdisk.example/apps/download/wellelia-1.1.1.apk";
        apk = "PK wellelia 1.1.1".getBytes(Charset.forName("UTF-8"));
        try (FileOutputStream out = new FileOutputStream(new File(releases, "wellelia-1.1.1.apk"))) {
            out.write(apk);
        }
        // The hash is computed over the exact bytes just written.
        release.package_hash = md5(apk);
        app.view(R.id.tab_item_my_view).performClick();
        app.view(R.id.my_settings_layout).performClick();
        app.run(500);
        assertEquals(SettingsActivity.class, app.current().getClass());
        app.view(R.id.check_upgrade_layout).performClick();
        app.run(1000);
        SimpleAlertDialog dialog = null;
        // If several SimpleAlertDialog fragments are present, the last one in the list is kept.
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SimpleAlertDialog) {
                dialog = (SimpleAlertDialog) fragment;
            }
        }
        assertNotNull(dialog);
        BoxSide.click(dialog, R.id.confirm_btn);
        app.run(200);
        // The install screen is the system's: watched here, as the driver passes over it.
        Intent install = null;
        // Up to 40 rounds of real time: the sleep lets work off the main thread advance, idle runs
        // what it posted, and the first started activity ends the loop.
        for (int i = 0; i < 40 && install == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private static String md5(byte[] bytes) throws Exception {
        // BigInteger(1, …) reads the digest as positive, and %032x pads it to 32 hex digits, so a
        // digest whose first byte is 0x0a still gives a leading "0a".
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
