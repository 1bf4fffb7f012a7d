/*
 * Robolectric tests that drive the signed-in app through the backup centre for contacts, SMS and
 * call log. They check the phone and cloud counts on screen, the records written into the box's
 * per-account JSON store, the history screens, and restores back into the phone's content
 * providers. Each test seeds the phone's providers through PhoneRecords, signs in with AppDriver
 * and opens the centre from the desktop. The box's store file is removed in @Before, so each test
 * starts without earlier records. The static helpers below tap views, wait on the main looper,
 * find dialogs by tag and gather visible texts, and stored() reads the file that store() locates.
 */
package com.wellelia.cloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.backup.BackupCallLogActivity;
import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.activity.backup.BackupContactActivity;
import com.wellelia.cloud.activity.backup.BackupSmsActivity;
import com.wellelia.cloud.activity.backup.DeviceCallLogActivity;
import com.wellelia.cloud.activity.backup.DeviceContactActivity;
import com.wellelia.cloud.activity.backup.DeviceSmsActivity;
import com.wellelia.cloud.activity.backup.SmsDialogueActivity;
import com.wellelia.cloud.desktop.LocalFilesTest;
import com.wellelia.cloud.domain.DesktopBean;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's contacts, SMS and call log backed up to the box (the call
 * log through the cloud), viewed on the box, and the contacts and SMS restored into the phone's
 * providers; reached from the desktop's "手机备份" (the backup centre).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MobileDataBackupTest {
    /**
     * Folder the box keeps its files under, relative to the working directory; store() resolves
     * the backup JSON inside it.
     */
    private static final File BOX = new File("target/box");

    @Before
    public void startStandIns() throws Exception {
        // Start comes first because store() asks the started StandIns data for the account id;
        // deleting the file afterwards means stored() sees only this test's backups.
        StandIns.start(BOX);
        File store = store();
        if (store.exists()) {
            store.delete();
        }
    }

    @After
    public void stopStandIns() {
        // Runs after each test, failing ones too, so the next @Before can start again.
        StandIns.stop();
    }

    /**
     * Refused the contacts permission the screen says where to allow
     * it; allowed, turning the switch on backs up the phone's contacts and the box's count follows;
     * "history" lists them from the box; a restore with no phone chosen does nothing, and from this
     * phone's backup it brings back the contact deleted since, leaving the others single.
     */
    @Test
    public void backsUpContactsViewsAndRestoresThem() throws Exception {
        // Two contacts are seeded into the phone's provider, so the screen should report 2 on the
        // phone side and, once backed up, 2 in the cloud.
        PhoneRecords contacts = PhoneRecords.contacts();
        contacts.addContact("张三", "13900000001");
        contacts.addContact("李四", "13900000002");
        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "手机备份");
        app.run(500);
        assertEquals(BackupCenterActivity.class, app.current().getClass());

        // Denying first makes the screen's permission check fail, so it asks; the refusal is then
        // delivered by hand below, since Robolectric shows no system prompt to answer.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        openRow(app, R.id.contact_layout);
        app.run(500);
        BackupContactActivity screen = (BackupContactActivity) app.current();
        // Called directly with request code 5 and a denied result; the screen answers with the
        // dialog tagged dialog_permission_tip.
        screen.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        app.run(300);
        assertTrue(texts(dialog(app, "dialog_permission_tip")).contains("请在设置中允许联系人权限"));
        // Cancelling the tip and finishing the screen returns to the centre, so the next openRow
        // builds a fresh contact screen that sees the granted permission.
        dialog(app, "dialog_permission_tip").getDialog().findViewById(R.id.cancel_btn).performClick();
        screen.finish();
        app.run(300);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        openRow(app, R.id.contact_layout);
        // A wait on the condition rather than a fixed run, since the phone count appears only
        // after the screen has read the provider.
        runUntil(app, () -> app.texts().contains("手机：2 位联系人"));
        assertEquals(BackupContactActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("手机：2 位联系人"));
        assertTrue(app.texts().toString(), app.texts().contains("云端：0 位联系人"));
        app.screenshot(new File("target/shots/backup/contacts.png"));

        // Switching on triggers the first backup; toggle sends touch events so the switch's own
        // touch handling runs.
        toggle(app.view(R.id.auto_switch));
        runUntil(app, () -> app.texts().contains("云端：2 位联系人"));
        assertEquals("备份成功", ShadowToast.getTextOfLatestToast());
        // stored() reads the box file directly, in stored order, so both contacts must have
        // reached the box with name and number.
        assertEquals(Arrays.asList("张三 13900000001", "李四 13900000002"), stored("contacter", "name", "number"));
        assertTrue(app.texts().toString(), app.texts().contains("云端：2 位联系人"));
        // Null means the loading dialog was removed, not merely hidden, since dialog() returns
        // null for fragments no longer added.
        assertNull(dialog(app, "dialog_ars_loading"));

        app.view(R.id.history_btn).performClick();
        app.run(1000);
        assertEquals(DeviceContactActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/backup/contacts-history.png"));
        // Texts come row by row in screen order, each row giving the name and then the number; the
        // second-added contact is listed first.
        assertEquals(Arrays.asList("李四", "13900000002", "张三", "13900000001"), rows(app));
        app.current().finish();
        app.run(300);

        // Deleting one contact from the phone gives the restore something to bring back.
        contacts.removeContact("李四");
        app.view(R.id.restore_btn).performClick();
        app.run(1000);
        DialogFragment phones = dialog(app, "getPhone_list");
        assertTrue(texts(phones).toString(), texts(phones).contains("(当前设备)robolectric"));
        // Confirming the phone list before any row is tapped must not go on to the warning dialog.
        phones.getDialog().findViewById(R.id.button).performClick();
        app.run(300);
        assertNull(dialog(app, "dialog_restore_contact_warning"));

        app.view(R.id.restore_btn).performClick();
        app.run(1000);
        phones = dialog(app, "getPhone_list");
        RecyclerView list = phones.getDialog().findViewById(R.id.list);
        // The first row is this phone, the one shown as the current device named robolectric.
        list.getChildAt(0).performClick();
        app.run(200);
        screenshot(phones, new File("target/shots/backup/contacts-phones.png"));
        phones.getDialog().findViewById(R.id.button).performClick();
        app.run(500);
        DialogFragment warning = dialog(app, "dialog_restore_contact_warning");
        assertTrue(texts(warning).contains("确定从云端恢复通讯录吗？"));
        warning.getDialog().findViewById(R.id.confirm_btn).performClick();
        // Waits for the finishing toast, up to 10 s of app time.
        runUntil(app, () -> "恢复完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("恢复完成", ShadowToast.getTextOfLatestToast());
        // rows() sorts, so the order does not depend on the provider; exactly two entries shows
        // the remaining contact was not duplicated.
        assertEquals(Arrays.asList("张三 13900000001", "李四 13900000002"),
                rows(Uri.parse("content://com.android.contacts/data/phones"), "display_name", "data1"));
        assertNull(dialog(app, "dialog_ars_loading"));
    }

    /**
     * Refused the SMS permission the screen says where to allow it;
     * allowed, a restore makes the app the default SMS app first, and with nothing
     * backed up yet says so; the switch backs up the phone's messages; "history" lists the box's
     * conversations and one conversation's messages (through the cloud); a restore writes the lost
     * messages back and hands the default SMS app back.
     */
    @Test
    public void backsUpSmsViewsAndRestoresThem() throws Exception {
        PhoneRecords sms = PhoneRecords.sms();
        // Three messages over two addresses; the later history check expects the two messages of
        // one address in one conversation.
        sms.addSms("10086", 1700000000000L, 1, "您的话费余额为 50 元");
        sms.addSms("13900000001", 1700000100000L, 1, "晚上一起吃饭吗");
        sms.addSms("13900000001", 1700000200000L, 2, "好的，七点见");
        // The default SMS package starts as another app, which the restore later hands the role
        // back to.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        // A default SMS app must declare a receiver for SMS_DELIVER_ACTION; this assertion checks
        // the app's manifest offers one before the test relies on the change of default.
        Intent qualifies = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        qualifies.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(qualifies, 0).isEmpty());

        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "手机备份");
        app.run(500);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_SMS);
        openRow(app, R.id.sms_layout);
        app.run(500);
        // Request code 4 with a denied result, delivered straight to the current screen.
        app.current().onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        app.run(300);
        assertTrue(texts(dialog(app, "dialog_permission_tip")).contains("请在设置中允许信息权限"));
        dialog(app, "dialog_permission_tip").getDialog().findViewById(R.id.cancel_btn).performClick();
        app.current().finish();
        app.run(300);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        openRow(app, R.id.sms_layout);
        runUntil(app, () -> app.texts().contains("手机：3"));
        assertEquals(BackupSmsActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("手机：3"));
        assertTrue(app.texts().toString(), app.texts().contains("云端：0"));
        assertNull(dialog(app, "dialog_ars_loading"));
        app.screenshot(new File("target/shots/backup/sms.png"));

        app.view(R.id.restore_btn).performClick();
        // The restore first asks to become default SMS app; Robolectric records the intent instead
        // of showing the system prompt, and the next lines play the user's consent by making this
        // package the default.
        Intent change = shadowOf(app.current()).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertEquals("com.wellelia.cloud", change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.wellelia.cloud");
        // The warning appears only after the screen notices the change of default, so the test
        // waits for it.
        runUntil(app, () -> dialog(app, "dialog_restore_sms_warning") != null);
        DialogFragment warning = dialog(app, "dialog_restore_sms_warning");
        assertTrue(texts(warning).contains("确定从云端恢复短信吗？"));
        warning.getDialog().findViewById(R.id.confirm_btn).performClick();
        // Nothing is in the box yet, so the restore ends with the not-backed-up toast and the
        // loading dialog gone.
        runUntil(app, () -> "尚未备份".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("尚未备份", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(app, "dialog_ars_loading"));

        toggle(app.view(R.id.auto_switch));
        runUntil(app, () -> app.texts().contains("云端：3"));
        assertEquals("备份完成", ShadowToast.getTextOfLatestToast());
        // Store order follows the seeding order, each record holding its address and its body
        // under the field name sms.
        assertEquals(Arrays.asList("10086 您的话费余额为 50 元", "13900000001 晚上一起吃饭吗", "13900000001 好的，七点见"),
                stored("sms", "address", "sms"));
        assertTrue(app.texts().toString(), app.texts().contains("云端：3"));
        assertNull(dialog(app, "dialog_ars_loading"));

        app.view(R.id.history_btn).performClick();
        app.run(1000);
        assertEquals(DeviceSmsActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/backup/sms-history.png"));
        // Each conversation row gives the address and the newer of that address's messages; the
        // conversation with the later message comes first.
        assertEquals(Arrays.asList("13900000001", "好的，七点见", "10086", "您的话费余额为 50 元"), rows(app));
        ((RecyclerView) app.view(R.id.list)).getChildAt(0).performClick();
        app.run(1000);
        // Opening the first row shows that one conversation only: both messages of its address and
        // none of the other's.
        assertEquals(SmsDialogueActivity.class, app.current().getClass());
        List<String> messages = app.texts();
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList("13900000001", "晚上一起吃饭吗", "好的，七点见")));
        assertFalse(messages.toString(), messages.contains("您的话费余额为 50 元"));
        app.screenshot(new File("target/shots/backup/sms-dialogue.png"));
        // Two finishes close the dialogue and then the history, back to the SMS backup screen
        // whose restore button is used next.
        app.current().finish();
        app.run(200);
        app.current().finish();
        app.run(300);

        // Removing both messages of one address leaves one on the phone, so the restore has two to
        // write back.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://sms"), "address = ?",
                new String[]{"13900000001"});
        app.view(R.id.restore_btn).performClick();
        app.run(300);
        // The app was made default earlier and no consent step is played here; the warning is
        // confirmed directly.
        dialog(app, "dialog_restore_sms_warning").getDialog().findViewById(R.id.confirm_btn).performClick();
        // Waits for the intent started when the restore ends, the one handing the default SMS role
        // back.
        Intent handBack = nextStart(app.current());
        assertEquals("恢复完成", ShadowToast.getTextOfLatestToast());
        // Sorted rows: three messages, none doubled, with the restored two back under their
        // address.
        assertEquals(Arrays.asList("10086 您的话费余额为 50 元", "13900000001 好的，七点见", "13900000001 晚上一起吃饭吗"),
                rows(Uri.parse("content://sms"), "address", "body"));
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, handBack.getAction());
        assertEquals("com.android.messaging", handBack.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertNull(dialog(app, "dialog_ars_loading"));
        // Turned, the screen gets the same messages again and still counts them.
        app.rotate().run(500);
        assertTrue(app.texts().toString(), app.texts().contains("手机：3"));
    }

    /**
     * Refused the call-log permission the screen says where to allow it;
     * allowed, the switch backs up the call log through the cloud, and "history" shows it from
     * there by kind of call. At the next start of the app the automatic backup (switched on with
     * it) sends the call made since.
     */
    @Test
    public void backsUpTheCallLogThroughTheCloudAndViewsIt() throws Exception {
        PhoneRecords calls = PhoneRecords.callLog();
        // Each call has number, name, time, type and duration; the third has no name and zero
        // duration, and the history is expected to show its number.
        calls.addCall("13900000001", "张三", 1700000000000L, 1, 65);
        calls.addCall("13900000002", "李四", 1700000100000L, 2, 120);
        calls.addCall("10086", null, 1700000200000L, 3, 0);
        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "手机备份");
        app.run(500);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        openRow(app, R.id.call_log_layout);
        app.run(500);
        BackupCallLogActivity screen = (BackupCallLogActivity) app.current();
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CALL_LOG},
                new int[]{PackageManager.PERMISSION_DENIED});
        app.run(300);
        assertTrue(texts(dialog(app, "dialog_permission_tip")).contains("请在设置中允许通话记录权限"));
        dialog(app, "dialog_permission_tip").getDialog().findViewById(R.id.cancel_btn).performClick();
        screen.finish();
        app.run(300);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        openRow(app, R.id.call_log_layout);
        runUntil(app, () -> app.texts().contains("手机：3"));
        assertEquals(BackupCallLogActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("手机：3"));
        assertTrue(app.texts().toString(), app.texts().contains("云端：0"));
        app.screenshot(new File("target/shots/backup/calllog.png"));

        toggle(app.view(R.id.auto_switch));
        runUntil(app, () -> app.texts().contains("云端：3"));
        assertEquals("备份成功", ShadowToast.getTextOfLatestToast());
        // The box keeps each call's address and type, here in seeding order.
        assertEquals(Arrays.asList("13900000001 1", "13900000002 2", "10086 3"), stored("call_record", "address", "type"));
        assertTrue(app.texts().toString(), app.texts().contains("云端：3"));
        assertNull(dialog(app, "dialog_ars_loading"));
        // After a rotation the recreated screen must still show the phone count.
        app.rotate().run(500);
        assertTrue(app.texts().toString(), app.texts().contains("手机：3"));

        app.view(R.id.history_btn).performClick();
        // A longer wait, as the history is fetched through the cloud.
        app.run(1500);
        assertEquals(DeviceCallLogActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/backup/calllog-history.png"));
        // The page whose type argument is "0" is expected to hold all three calls.
        List<String> all = callRows(app, "0");
        assertTrue(all.toString(), all.containsAll(Arrays.asList("张三", "李四", "10086")));
        ((android.support.v4.view.ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        app.run(300);
        List<String> outgoing = callRows(app, "2");
        assertTrue(outgoing.toString(), outgoing.contains("李四"));
        assertFalse(outgoing.toString(), outgoing.contains("张三"));
        // Only the first row of the type "3" page is checked: the call without a name.
        assertEquals(Arrays.asList("10086"), callRows(app, "3").subList(0, 1));

        // Timed now, after the backup, so this call counts as made since.
        calls.addCall("13900000003", "王五", System.currentTimeMillis(), 1, 30);
        // A second launch of the app runs the automatic backup switched on earlier; the wait ends
        // once the box holds four calls.
        runUntil(new AppDriver().launch(), () -> stored("call_record", "address", "type").size() == 4);
        // The new call is appended after the three already kept.
        assertEquals(Arrays.asList("13900000001 1", "13900000002 2", "10086 3", "13900000003 1"),
                stored("call_record", "address", "type"));
    }

    // ---- helpers

    /**
     * A tap on a row of the backup centre. The centre's rows get its click listener as children of
     * its menu_layout (the centre's own layout); where this layout does not
     * hold them yet, the tap goes to the same listener directly.
     */
    private static void openRow(AppDriver app, int row) {
        View view = app.view(row);
        // hasOnClickListeners tells whether the centre's layout wired this row; if not, the last
        // centre activity, cast to a listener, gets the click with the same view.
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            ((View.OnClickListener) app.last(BackupCenterActivity.class)).onClick(view);
        }
    }

    /**
     * The next activity the screen starts, within 5 s, running the main looper meanwhile (the
     * system's own screens, such as the default SMS app's, are not opened).
     */
    private static Intent nextStart(Activity activity) throws InterruptedException {
        // Polls up to 50 times, each advancing the main looper 100 ms and sleeping 100 ms of real
        // time so work on other threads can post back; 50 × 100 ms gives the 5 s. Returns null
        // when nothing was started.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Draws the dialog's window into a PNG file. */
    private static void screenshot(DialogFragment dialog, File file) throws java.io.IOException {
        View decor = dialog.getDialog().getWindow().getDecorView();
        // Sizes are raised to at least 1 because Bitmap.createBitmap rejects a zero width or
        // height, which a dialog not yet laid out would have.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // Creates target/shots/backup on the first shot.
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the app until the condition holds, for 10 s at most. */
    private static void runUntil(AppDriver app, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Checks before each round, so a condition already true costs no time; after 50 rounds of
        // 200 ms it returns quietly and the caller's next assertion reports the failure.
        for (int i = 0; i < 50 && !done.call(); i++) {
            app.run(200);
        }
    }

    /** A tap on the switch, as a finger gives it. */
    private static void toggle(View view) {
        // Both events share the down time; the up follows 50 ms later at the same point (5, 5)
        // inside the switch, so no movement is seen between them.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * The dialog with this tag on the current screen, or null if it is absent, not a
     * DialogFragment or no longer added; the current activity must be a FragmentActivity.
     */
    private static DialogFragment dialog(AppDriver app, String tag) {
        Fragment fragment = ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment && fragment.isAdded() ? (DialogFragment) fragment : null;
    }

    private static List<String> texts(DialogFragment dialog) {
        // Fails at once when the dialog is not showing, rather than later on a null dialog.
        assertNotNull(dialog);
        return textsOf(dialog.getDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first, parent before children: a visible TextView with text is listed, then a group's
     * children in index order. Only the view's own visibility is checked, so text under a hidden
     * parent still counts.
     */
    private static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of the rows of the call-log history's page of this call type. */
    private static List<String> callRows(AppDriver app, String type) {
        // Pages are picked from the current screen's fragments by their "type" argument, compared
        // as a string; only rows attached as children of the page's list are read.
        for (Fragment page : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (type.equals(page.getArguments().getString("type"))) {
                RecyclerView list = page.getView().findViewById(R.id.rv_fragment_calllog_history);
                List<String> texts = new ArrayList<>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    texts.addAll(textsOf(list.getChildAt(i)));
                }
                return texts;
            }
        }
        // No page of that type fails the test with the type in the message.
        throw new AssertionError("no call-log page " + type);
    }

    /** The texts of the rows of the screen's list, row after row. */
    private static List<String> rows(AppDriver app) {
        // Only rows attached as children are read, so rows scrolled out of view are not listed.
        RecyclerView list = app.view(R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.addAll(textsOf(list.getChildAt(i)));
        }
        return texts;
    }

    /** "a b" of each row of the phone's provider, sorted. */
    private static List<String> rows(Uri uri, String a, String b) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{a, b}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        java.util.Collections.sort(rows);
        return rows;
    }

    private static File store() {
        // The file is named by the id of the account with this username, under .mobile_data in the
        // box folder.
        return new File(BOX, ".mobile_data/" + StandIns.data().accountByUsername("13800000001").id + ".json");
    }

    /** "a b" of each record of this kind that the box keeps for this phone. */
    private static List<String> stored(String kind, String a, String b) throws Exception {
        // Decoded as UTF-8 so the stored names and bodies compare equal to the test's strings.
        JsonObject store = new JsonParser().parse(new String(Files.readAllBytes(store().toPath()), "UTF-8")).getAsJsonObject();
        List<String> records = new ArrayList<>();
        for (com.google.gson.JsonElement phone : store.getAsJsonArray("phones")) {
            // Only phones named robolectric, the name this device shows in the phone list, are
            // read; records keep the file's order.
            if ("robolectric".equals(phone.getAsJsonObject().get("phone_name").getAsString())) {
                JsonArray list = phone.getAsJsonObject().getAsJsonArray(kind);
                for (com.google.gson.JsonElement record : list) {
                    // Both fields are read with getAsString, so a numeric type such as 2 becomes
                    // "2".
                    records.add(record.getAsJsonObject().get(a).getAsString() + " " + record.getAsJsonObject().get(b).getAsString());
                }
            }
        }
        return records;
    }
}
