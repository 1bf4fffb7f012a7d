/*
 * Walks the pattern lock through its whole life against the StandIns: switching it on, choosing
 * the timeout, unlocking at a fresh start, switching it off, and the forgotten-pattern reset. Each
 * setting screen hands its result back to AppLockManageActivity through MineDriver.returnResult.
 * The checks then read AccountPreferences, where the lock's state, its hashed pattern and its
 * timeout are kept. A new AppDriver launch plays the next start of the app.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.AppLockVerifyActivity;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.SplashActivity;
import com.wellelia.cloud.activity.mine.settings.SettingsSecurityActivity;
import com.wellelia.cloud.activity.mine.settings.security.AppLockManageActivity;
import com.wellelia.cloud.activity.mine.settings.security.AppLockSettingActivity;
import com.wellelia.cloud.activity.mine.settings.security.AppLockTimeoutSettingActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Setting up the pattern lock and its timeout, unlocking at the next start,
 * turning the lock off, and the forgotten pattern (back to login).
 */
@RunWith(RobolectricTestRunner.class)
public class MineAppLockTest {
    /**
     * The StandIns are started over target/box before each test and stopped after it.
     */
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Goes Mine, settings, security, lock in turn, waiting after each click. It returns the same
     * driver so the call can wrap signInToMine, and the second use ignores the result.
     */
    private static AppDriver openLockManage(AppDriver app) {
        app.view(R.id.my_settings_layout).performClick();
        app.run(300);
        app.view(R.id.security_layout).performClick();
        app.run(300);
        app.view(R.id.lock_layout).performClick();
        app.run(300);
        assertEquals(AppLockManageActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void patternLockIsSetTimedUnlockedTurnedOffAndForgotten() {
        AppDriver app = openLockManage(MineDriver.signInToMine());

        // Switching the lock on; three dots are too few, then the pattern twice.
        Views.tap(app.view(R.id.lock_switch));
        app.run(300);
        assertEquals(AppLockSettingActivity.class, app.current().getClass());
        // Dots are numbered 0 to 8; three are too few, and four are enough, as the four-dot draws
        // later show.
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 0, 1, 2);
        assertEquals(app.current().getString(R.string.message_pattern_count_error),
                ((TextView) app.view(R.id.message_txt)).getText().toString());
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 0, 1, 2, 5, 8);
        // The same pattern is drawn a second time to confirm it.
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 0, 1, 2, 5, 8);
        app.run(300);
        MineDriver.returnResult(app.last(AppLockManageActivity.class), app, AppLockSettingActivity.class);
        assertTrue(AccountPreferences.getInstance().isAppLockEnabled());
        // The stored password is the MD5 of the dot numbers joined by hyphens, so dots 0, 1, 2, 5,
        // 8 give md5 of 0-1-2-5-8.
        assertEquals(Md5Util.md5("0-1-2-5-8"), AccountPreferences.getInstance().getAppLockPassword());

        // Turning the phone is no leaving: the lock (now "immediately") stays away from the
        // security screen turned.
        app.current().onBackPressed();
        app.run(300);
        // Rotating recreates the security screen, which must stay on top rather than give way to
        // the lock screen.
        app.rotate();
        assertEquals(SettingsSecurityActivity.class, app.current().getClass());
        app.view(R.id.lock_layout).performClick();
        app.run(300);

        app.view(R.id.lock_timeout_layout).performClick();
        app.run(300);
        assertEquals(AppLockTimeoutSettingActivity.class, app.current().getClass());
        // The label is read before the click so the summary shown afterwards can be compared with
        // it.
        String twoMinutes = ((TextView) app.view(R.id.two_minute_tv)).getText().toString();
        app.view(R.id.two_minute_tv).performClick();
        app.run(300);
        MineDriver.returnResult(app.last(AppLockManageActivity.class), app, AppLockTimeoutSettingActivity.class);
        // The timeout is stored as a number of minutes, 2 here.
        assertEquals(2, AccountPreferences.getInstance().getAppLockTimeout());
        assertEquals(twoMinutes, ((TextView) app.view(R.id.lock_timeout_txt)).getText().toString());

        // The next start asks for the pattern; a wrong one is refused.
        app = new AppDriver().launch().run(2000);
        assertEquals(AppLockVerifyActivity.class, app.current().getClass());
        // Four dots pass the count check, so the message is the wrong-pattern one, not the too-few
        // one.
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 0, 3, 6, 7);
        assertEquals(app.current().getString(R.string.message_pattern_draw_error),
                ((TextView) app.view(R.id.message_txt)).getText().toString());
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 0, 1, 2, 5, 8);
        app.run(300);
        // The lock screen's result goes back to the splash screen, which then carries on to
        // MainActivity.
        MineDriver.returnResult(app.last(SplashActivity.class), app, AppLockVerifyActivity.class);
        app.run(2000);
        assertEquals(MainActivity.class, app.current().getClass());

        // Turning the lock off asks for the pattern.
        app.view(R.id.tab_item_my_view).performClick();
        app.run(300);
        openLockManage(app);
        // Switching the lock off opens the verify screen instead of turning the lock off at once.
        Views.tap(app.view(R.id.lock_switch));
        app.run(300);
        assertEquals(AppLockVerifyActivity.class, app.current().getClass());
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 0, 1, 2, 5, 8);
        app.run(300);
        MineDriver.returnResult(app.last(AppLockManageActivity.class), app, AppLockVerifyActivity.class);
        assertFalse(AccountPreferences.getInstance().isAppLockEnabled());
        // Switching off also drops the stored pattern hash.
        assertNull(AccountPreferences.getInstance().getAppLockPassword());

        // A forgotten pattern: set one again, then "forgot" at the next start → login.
        Views.tap(app.view(R.id.lock_switch));
        app.run(300);
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 2, 4, 6, 7);
        MineDriver.drawPattern(app.view(R.id.lock_pattern_view), 2, 4, 6, 7);
        app.run(300);
        MineDriver.returnResult(app.last(AppLockManageActivity.class), app, AppLockSettingActivity.class);
        assertTrue(AccountPreferences.getInstance().isAppLockEnabled());
        app = new AppDriver().launch().run(2000);
        assertEquals(AppLockVerifyActivity.class, app.current().getClass());
        // The forgot button opens the reset dialog, and confirming it signs out and switches the
        // lock off, leaving login showing.
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        MineDriver.clickInDialog(app, "dialog_app_lock_pwd_reset", R.id.confirm_btn);
        app.run(500);
        assertEquals(LoginActivity.class, app.current().getClass());
        assertFalse(AppPreferences.getInstance().isLoggedIn());
        assertFalse(AccountPreferences.getInstance().isAppLockEnabled());
    }
}
