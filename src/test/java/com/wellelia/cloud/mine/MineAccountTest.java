/*
 * Drives the Mine tab end to end against the StandIns: the about screen and its links, then the QR
 * card and its save, then the phone-number change. That change runs through a chain of screens
 * (password check, new number, SMS code) whose results are handed back innermost first. Afterwards
 * the server account holds the new name, an MQTT message to the box carries it, and the app is
 * signed out.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.account.register.ProtocolActivity;
import com.wellelia.cloud.activity.mine.AboutActivity;
import com.wellelia.cloud.activity.mine.CheckPwdActivity;
import com.wellelia.cloud.activity.mine.EditPhoneActivity;
import com.wellelia.cloud.activity.mine.EditPhoneVerifyActivity;
import com.wellelia.cloud.activity.mine.MyInformationActivity;
import com.wellelia.cloud.activity.mine.QRCodeCardActivity;
import com.wellelia.cloud.service.MediaScannerService;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfer.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * About the app; my QR card, saved; changing my phone number (the login
 * account), after which the boxes hear the new name over MQTT and the app goes back to login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MineAccountTest {
    /**
     * Every test starts the StandIns over the target/box folder and stops them afterwards, so no
     * running StandIns outlive a test.
     */
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void aboutThenQrCardThenPhoneNumberChange() throws Exception {
        AppDriver app = MineDriver.signInToMine();

        // The version, the agreement; rating on a phone without an app store.
        app.view(R.id.about_us_layout).performClick();
        app.run(300);
        assertEquals(AboutActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Version ")));
        // With activity checking on, Robolectric refuses an intent that no installed activity
        // resolves, so the rating link fails and the grade_app_error toast shows; checking is
        // switched off right after so later launches are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.view(R.id.gradeApp).performClick();
        assertEquals(app.current().getString(R.string.grade_app_error), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        app.view(R.id.userAgreementTv).performClick();
        app.run(300);
        assertEquals(ProtocolActivity.class, app.current().getClass());
        // Both screens are closed, top one first, to get back to the Mine tab for the avatar
        // click.
        app.current().finish();
        app.last(AboutActivity.class).finish();

        // The card; saving before the code is drawn is refused, then the card is saved.
        app.view(R.id.avatarView).performClick();
        app.run(800);
        // The information screen is kept because the password check's result is returned to it at
        // the end.
        Activity info = app.current();
        assertEquals(MyInformationActivity.class, info.getClass());
        app.view(R.id.qr_code_layout).performClick();
        app.run(0);
        assertEquals(QRCodeCardActivity.class, app.current().getClass());
        app.view(R.id.rightBtn1).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.save_btn).performClick();
        // The save is tried before any app.run, so the card is not yet drawn and the refusal toast
        // is expected.
        assertEquals("二维码尚未生成，请稍后尝试保存", ShadowToast.getTextOfLatestToast());
        app.run(1500);
        assertTrue(app.texts().toString(), app.texts().contains("Alice"));
        app.view(R.id.rightBtn1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).performClick();
        app.run(500);
        // The saved card is named after the account's number in the images folder, and a non-empty
        // file proves the save.
        File card = new File(PathUtils.getImagesDir(), "13800000001.png");
        assertTrue(ShadowToast.getTextOfLatestToast(), card.length() > 0);
        app.screenshot(new File("target/screens/qr-card.png"));
        app.current().finish();

        // The password first (a wrong one is refused), a new number, its SMS code.
        try (MqttProbe box = new MqttProbe("ars/unicast/pcs/WLC0001A2B3C/#")) {
            app.view(R.id.phone_layout).performClick();
            app.run(300);
            assertEquals(CheckPwdActivity.class, app.current().getClass());
            MineDriver.type(app, R.id.et_pwd, "wellelia99");
            app.view(R.id.next_btn).performClick();
            assertEquals("密码验证不通过", ShadowToast.getTextOfLatestToast());
            MineDriver.type(app, R.id.et_pwd, "wellelia01");
            app.view(R.id.next_btn).performClick();
            app.run(300);
            assertEquals(EditPhoneActivity.class, app.current().getClass());
            MineDriver.type(app, R.id.et_phone, "13900000009");
            app.view(R.id.next_btn).performClick();
            app.run(800);
            assertEquals(EditPhoneVerifyActivity.class, app.current().getClass());
            // The code the StandIns sent to the new number is looked up by that number.
            String code = StandIns.data().sentCodes.get("13900000009");
            View keyboard = app.view(R.id.num_keyboard);
            for (char digit : code.toCharArray()) {
                // Keypad keys are tagged with their digit as a number, so each char is turned into
                // one: '7' - '0' gives 7, boxed to match the tag.
                keyboard.findViewWithTag(digit - '0').performClick();
            }
            app.view(R.id.complete_btn).performClick();
            app.run(1500);
            // Results go back down the chain innermost first, verify to edit, edit to password
            // check, password check to information, so each parent gets its child's result before
            // its own result is passed on.
            MineDriver.returnResult(app.last(EditPhoneActivity.class), app, EditPhoneVerifyActivity.class);
            MineDriver.returnResult(app.last(CheckPwdActivity.class), app, EditPhoneActivity.class);
            MineDriver.returnResult(info, app, CheckPwdActivity.class);
            app.run(500);
            assertEquals("13900000009", StandIns.data().accountById("10001").username);
            // The box must have heard the samba/setname command carrying the new number as
            // newname.
            assertTrue(box.heard(), box.heard().contains("samba/setname")
                    && box.heard().contains("\"newname\":\"13900000009\""));
            assertEquals(LoginActivity.class, app.current().getClass());
            assertTrue(!AppPreferences.getInstance().isLoggedIn());
        }
    }
}
