/*
 * Covers sign-in through the login screen and the automatic sign-in at each later app start, and
 * where that start leads when something is refused. restart launches a new AppDriver from the
 * launcher and runs it for three seconds. screen reads the class of the last activity started.
 * Between restarts the tests change stored preferences or account data in StandIns.data() to steer
 * which branch the start takes.
 */
package com.wellelia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.LoginPCSActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.account.LoginVerifyActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Signing in through the login screen, then by itself at each start of the app; where the
 * start goes without a default box and when the cloud or the box refuses the login.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** Another start of the app from its launcher. */
    static AppDriver restart() {
        // Runs for three seconds after launch, so the splash has time to sign in and move on.
        return new AppDriver().launch().run(3000);
    }

    /** The screen the app went to last. */
    static String screen(AppDriver app) {
        // Reads the last started intent's component rather than the current activity, since the
        // start may have moved on through several screens.
        return app.lastStarted().getComponent().getClassName();
    }

    @Test
    public void signsInThroughTheLoginScreenThenByItselfAtTheNextStart() {
        AppDriver app = AppDriver.signIn();
        assertEquals(MainActivity.class, app.current().getClass());
        app.view(R.id.tab_item_my_view).performClick();
        app.run(300);
        assertTrue(app.texts().toString(), app.texts().contains("Family Box"));

        // Clearing the cloud session and the saved device info makes the next start sign in again
        // and fetch the box again. The asserts after restart check both are back.
        AccountPreferences.getInstance().setArsSession(null);
        BackupPreferences.getInstance().setDeviceInfoJson(null);
        app = restart();
        assertEquals(MainActivity.class, app.current().getClass());
        assertEquals("Family Box", BackupPreferences.getInstance().getDevice().alias);
        assertTrue(AccountPreferences.getInstance().getArsSession().length() > 0);
    }

    @Test
    public void withoutADefaultBoxTheStartOpensTheBoxList() {
        // The second account signs in but, as the expected LoginPCSActivity shows, has no default
        // box.
        AppDriver.signIn("13800000002", "wellelia02");
        Intent next = restart().lastStarted();
        assertEquals(LoginPCSActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("openScan", false));
    }

    @Test
    public void cloudRefusalsSendTheStartToLoginAndABoxRefusalToTheBoxList() {
        AppDriver.signIn();
        StandInData.Account alice = StandIns.data().accountByUsername("13800000001");

        // With phone_check on for the account, the start goes to verification and carries the
        // phone number as usr.
        alice.phone_check = true;
        AppDriver app = restart();
        assertEquals(LoginVerifyActivity.class.getName(), screen(app));
        assertEquals("13800000001", app.lastStarted().getStringExtra("usr"));

        alice.phone_check = false;
        // A changed password makes the cloud refuse the stored credentials.
        alice.password = "changed";
        app = restart();
        assertEquals(LoginActivity.class.getName(), screen(app));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());

        alice.password = "wellelia01";
        // With the cloud login good again and the box login set to fail with this code, the start
        // goes to the box list.
        StandIns.setBoxLoginError(10003);
        assertEquals(LoginPCSActivity.class.getName(), screen(restart()));
    }
}
