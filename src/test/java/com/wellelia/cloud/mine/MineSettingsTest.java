/*
 * Signs in as account 10001, opens the settings page and walks its sections in order: the
 * mobile-data switch, clearing the cache, notification sound and vibration, the logged-in devices,
 * and changing the password. Each step checks a preference, a file, the StandIns records or a
 * toast, then finishes its sub-page so the next click lands on the settings page again. The
 * password change runs inside an MqttProbe subscribed to the box's unicast topics, so the test can
 * check what the box was sent.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.mine.settings.SettingsActivity;
import com.wellelia.cloud.activity.mine.settings.SettingsMsgNotifyActivity;
import com.wellelia.cloud.activity.mine.settings.SettingsSecurityActivity;
import com.wellelia.cloud.activity.mine.settings.security.LoginDeviceListActivity;
import com.wellelia.cloud.activity.mine.settings.security.ModifyPasswordActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Transfers over mobile data, message sound and vibration, clearing the cache,
 * the logged-in devices, and changing the password (the boxes hear it over MQTT).
 */
@RunWith(RobolectricTestRunner.class)
public class MineSettingsTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void settingsCacheDevicesThenPasswordChange() throws Exception {
        AppDriver app = MineDriver.signInToMine();
        app.view(R.id.my_settings_layout).performClick();
        app.run(500);
        assertEquals(SettingsActivity.class, app.current().getClass());

        // Transfers over mobile data.
        assertFalse(AccountPreferences.getInstance().isTransWithoutWifi());
        // Off at the start, as asserted just above, so one tap turns it on.
        Views.tap(app.view(R.id.dataTransSwitch));
        app.run(300);
        assertTrue(AccountPreferences.getInstance().isTransWithoutWifi());

        // The cache; cancelled first, then cleared.
        File h5cache = new File(app.current().getCacheDir(), "h5cache/page.html");
        // A file under the app's cache directory, in an h5cache folder, for the clearing to
        // delete.
        h5cache.getParentFile().mkdirs();
        assertTrue(h5cache.createNewFile());
        app.view(R.id.clear_cache_layout).performClick();
        app.run(300);
        // Cancelling leaves the file in place.
        MineDriver.clickInDialog(app, "dialog_clear_cache", R.id.cancel_btn);
        app.run(300);
        assertTrue(h5cache.exists());
        app.view(R.id.clear_cache_layout).performClick();
        app.run(300);
        MineDriver.clickInDialog(app, "dialog_clear_cache", R.id.confirm_btn);
        // 2500 ms lets the deletion and its toast finish.
        app.run(2500);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(h5cache.exists());

        // Message sound and vibration.
        app.view(R.id.msg_notify_layout).performClick();
        app.run(300);
        assertEquals(SettingsMsgNotifyActivity.class, app.current().getClass());
        // The stored value is read before the tap, so the test does not depend on the starting
        // value; each tap flips it.
        boolean sound = AppPreferences.getInstance().isNotifySound();
        Views.tap(app.view(R.id.sound_switch));
        assertEquals(!sound, AppPreferences.getInstance().isNotifySound());
        boolean vibrate = AppPreferences.getInstance().isNotifyVibrate();
        Views.tap(app.view(R.id.vibrate_switch));
        assertEquals(!vibrate, AppPreferences.getInstance().isNotifyVibrate());
        // Back to the settings page for the security row.
        app.current().finish();

        // The logged-in devices; one removed elsewhere meanwhile, then one removed here.
        app.view(R.id.security_layout).performClick();
        app.run(300);
        assertEquals(SettingsSecurityActivity.class, app.current().getClass());
        app.view(R.id.login_device_layout).performClick();
        app.run(800);
        assertEquals(LoginDeviceListActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Living room TV"));
        RecyclerView list = app.view(R.id.list);
        // Client "1" is removed from the records after the list has loaded, so deleting the first
        // row finds no such device and gets 设备不存在.
        StandIns.data().clients.removeIf(c -> c.id.equals("1"));
        list.getChildAt(0).performClick();
        // The row click shows a dialog, reached as the latest dialog rather than by tag.
        MineDriver.clickInLatestDialog(R.id.delete_btn);
        app.run(800);
        assertEquals("设备不存在", ShadowToast.getTextOfLatestToast());
        // The second row is the remaining client; deleting it empties the records and both device
        // names leave the list.
        list.getChildAt(1).performClick();
        MineDriver.clickInLatestDialog(R.id.delete_btn);
        app.run(800);
        assertEquals(app.current().getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.data().clients.isEmpty());
        assertFalse(app.texts().toString(), app.texts().contains("Living room TV")
                || app.texts().contains("Alice's phone"));
        app.current().finish();

        // The new password twice (differing first), then the boxes hear it.
        try (MqttProbe box = new MqttProbe("ars/unicast/pcs/WLC0001A2B3C/#")) {
            // The probe subscribes to everything under the box's unicast topic before the change,
            // so heard() holds what the box is sent.
            app.view(R.id.modify_password).performClick();
            app.run(300);
            assertEquals(ModifyPasswordActivity.class, app.current().getClass());
            MineDriver.type(app, R.id.pwd_edit, "wellelia01");
            MineDriver.type(app, R.id.new_pwd_edit, "Wellelia2027x");
            // The confirmation differs from the new password, so the change is refused with a
            // toast at once.
            MineDriver.type(app, R.id.confirm_pwd_edit, "Wellelia2027y");
            app.view(R.id.modify_btn).performClick();
            assertEquals(app.current().getString(R.string.message_confirm_pwd_error), ShadowToast.getTextOfLatestToast());
            MineDriver.type(app, R.id.confirm_pwd_edit, "Wellelia2027x");
            app.view(R.id.modify_btn).performClick();
            app.run(1500);
            StandInData.Account alice = StandIns.data().accountById("10001");
            // The account keeps an MD5 of its password, which must now equal Md5Util.md5 of the
            // new one.
            assertEquals(Md5Util.md5("Wellelia2027x"), alice.passwordMd5());
            // The box was sent a samba/setpwd message that names the account by its phone number.
            assertTrue(box.heard(), box.heard().contains("samba/setpwd")
                    && box.heard().contains("\"name\":\"13800000001\""));
            // After the change the app goes to LoginActivity.
            assertEquals(LoginActivity.class, app.current().getClass());
            // The loading dialog belonged to the finished ModifyPasswordActivity, so it is looked
            // up there through app.last rather than on the current page.
            assertNull(MineDriver.dialog(app.last(ModifyPasswordActivity.class), "dialog_ars_loading"));
        }
    }
}
