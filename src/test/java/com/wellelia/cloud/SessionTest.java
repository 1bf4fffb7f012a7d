/*
 * Drives one signed-in account through the About screen's user agreement, the approval of another
 * device's QR sign-in, and three ways of being signed out. The scan helper reaches the capture
 * screen from the desktop tab and hands it a decoded QR result directly. Server state in
 * StandIns.data() is changed between steps: QR logins are registered and sessions are cleared.
 * Each change is followed by the screen and toast the app is expected to show. Each test gets
 * freshly started StandIns that are stopped afterwards.
 */
package com.wellelia.cloud;

import static com.wellelia.cloud.AccountFlows.click;
import static com.wellelia.cloud.AccountFlows.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.hyphenate.chat.ChatClient;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.account.AllowLoginActivity;
import com.wellelia.cloud.activity.account.register.ProtocolActivity;
import com.wellelia.cloud.activity.mine.AboutActivity;
import com.wellelia.cloud.fragment.desktop.DesktopFragment;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.util.UrlConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * A signed-in account: the user agreement, approving another device's sign-in by its QR code, and
 * being signed out when the session ends elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * A fresh StandIns per test, on the target/box directory.
     */
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** The desktop's scan button, then the camera finding the QR code with this text. */
    private static void scan(AppDriver app, String qr) {
        click(app, R.id.tab_item_desktop_view, 300);
        Fragment desktop = null;
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DesktopFragment) {
                desktop = fragment;
            }
        }
        assertNotNull(desktop);
        desktop.getView().findViewById(R.id.rightBtn1).performClick();
        app.run(500);
        ArsCaptureActivity capture = (ArsCaptureActivity) app.current();
        // The Result has no raw bytes and no result points; only its text and QR_CODE format are
        // set.
        capture.handleDecode(new Result(qr, null, null, BarcodeFormat.QR_CODE), null, 1f);
        app.run(1000);
    }

    @Test
    public void readsTheAgreementApprovesAQrLoginAndIsSignedOutWhenTheSessionEnds() throws Exception {
        AppDriver app = AppDriver.signIn();
        assertEquals(MainActivity.class, app.current().getClass());

        click(app, R.id.tab_item_my_view, 300);
        click(app, R.id.about_us_layout, 500);
        assertEquals(AboutActivity.class, app.current().getClass());
        click(app, R.id.userAgreementTv, 500);
        assertEquals(ProtocolActivity.class, app.current().getClass());
        WebView page = app.view(R.id.webView);
        // The agreement page must load the registration protocol URL. Its contents are then
        // fetched from that URL with a plain stream.
        assertEquals(UrlConstants.REG_PROTOCOL_URL, shadowOf(page).getLastLoadedUrl());
        // The "\A" delimiter makes Scanner return the whole stream as one token.
        String agreement = new java.util.Scanner(new java.net.URL(shadowOf(page).getLastLoadedUrl()).openStream(), "UTF-8")
                .useDelimiter("\\A").next();
        assertTrue(agreement, agreement.contains("代替门户网站上的用户协议"));
        // Two presses go back from the protocol screen and the About screen to the main screen.
        app.current().onBackPressed();
        app.current().onBackPressed();
        app.run(200);

        // Only code 8d2e4c7a is registered, so the first scan below uses an unknown code and the
        // second a known one.
        StandInData.QrLogin tv = new StandInData.QrLogin();
        tv.devicename = "客厅电视";
        tv.devid = "tv-7f31";
        StandIns.data().qrLogins.put("8d2e4c7a", tv);

        scan(app, "xhtvdl://0b1c2d3e");
        assertEquals(AllowLoginActivity.class, app.current().getClass());
        // The unknown code still opens AllowLoginActivity, and the test expects the invalid-code
        // toast there. Confirming then only shows the waiting tip.
        assertEquals("二维码已失效", ShadowToast.getTextOfLatestToast());
        click(app, R.id.confirm_btn, 300);
        assertEquals(app.current().getString(R.string.em_tip_wating), ShadowToast.getTextOfLatestToast());
        click(app, R.id.cancel_btn, 300);

        scan(app, "xhtvdl://8d2e4c7a");
        assertEquals(AllowLoginActivity.class, app.current().getClass());
        assertTrue(app.texts().contains("客厅电视"));
        // Approving the known code should set the user id and a session on the registered QR login
        // object.
        click(app, R.id.confirm_btn, 1000);
        assertEquals(app.current().getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertEquals("10001", tv.uid);
        assertNotNull(tv.session);

        // The box ends its session: the next listing of its files signs the phone out.
        StandIns.data().boxSessions.clear();
        click(app, R.id.tab_item_netdisk_view, 1500);
        assertEquals(LoginActivity.class, app.current().getClass());
        assertEquals(app.current().getString(R.string.login_timeout), ShadowToast.getTextOfLatestToast());

        // The cloud ends the session: the next request signs the phone out.
        login(app, "13800000001", "wellelia01");
        assertEquals(MainActivity.class, app.current().getClass());
        ShadowToast.reset();
        StandIns.data().sessions.clear();
        click(app, R.id.tab_item_my_view, 300);
        click(app, R.id.avatarView, 1500);
        assertEquals(LoginActivity.class, app.current().getClass());
        assertEquals(app.current().getString(R.string.login_timeout), ShadowToast.getTextOfLatestToast());
        // A sign-out caused by an ended session also clears the saved password.
        assertNull(AccountPreferences.getInstance().getPassword());

        // Signed in again, then signed in on another phone: the conflict notice.
        login(app, "13800000001", "wellelia01");
        assertEquals(MainActivity.class, app.current().getClass());
        // The test expects a disconnect with this code to send the app to LoginActivity with the
        // onConflict extra and the offline dialog shown.
        ChatClient.getInstance().disconnect(206);
        app.run(500);
        assertEquals(LoginActivity.class, app.current().getClass());
        assertTrue(app.current().getIntent().getBooleanExtra("onConflict", false));
        assertNotNull(((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("dialog_offline_tip"));
        assertNull(AccountPreferences.getInstance().getPassword());
    }
}
