/*
 * Checks two offline starts. Each test first signs in while the servers are reachable, then marks
 * the cloud unreachable and restarts the app. With the user still in the local database, the
 * restart lands on the main screen with the cached device. Once the ccs_user rows are deleted, it
 * lands on login instead.
 */
package com.wellelia.cloud;

import static com.wellelia.cloud.SignInTest.restart;
import static com.wellelia.cloud.SignInTest.screen;
import static com.wellelia.cloud.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteOpenHelper;

import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.cache.db.CloudDatabase;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** A start while the cloud can't be reached goes on with what the phone kept. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStartTest {
    @Before
    public void signInThenLoseTheCloud() throws Exception {
        StandIns.start(new File("target/box"));
        signIn();
        // The sign-in comes first so the phone has a user and device stored before the cloud is
        // cut off.
        StandIns.setCloudReachable(false);
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void startsOfflineOnTheLastBoxWithTheCachedUser() {
        // Clearing the stored device JSON means the alias asserted below must come from another
        // kept source.
        BackupPreferences.getInstance().setDeviceInfoJson(null);
        assertEquals(MainActivity.class.getName(), screen(restart()));
        assertTrue(ArsCloudApplication.isDebugMode);
        assertEquals("Family Box", BackupPreferences.getInstance().getDevice().alias);
    }

    @Test
    public void withoutACachedUserTheStartGoesToLogin() throws Exception {
        // The database helper is private, so it is reached by reflection to empty the ccs_user
        // table directly.
        Field helper = CloudDatabase.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        ((SQLiteOpenHelper) helper.get(CloudDatabase.getInstance())).getWritableDatabase().delete("ccs_user", null, null);
        assertEquals(LoginActivity.class.getName(), screen(restart()));
    }
}
