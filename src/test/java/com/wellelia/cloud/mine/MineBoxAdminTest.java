/*
 * Drives the app under Robolectric through a box's administration pages from the Mine tab. It
 * checks both the screens and the records that StandIns.data() holds afterwards. StandIns is
 * started on target/box before each test and stopped after it. openManager is the shared path from
 * the Mine tab to PCSManagerActivity, and each test then walks the pages in the order the app
 * requires, running app.run between steps so requests and screen changes complete. The first test
 * acts as account 10001, the box's admin until it hands the role over; the others leave as Carol
 * or reset the box.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.LoginPCSActivity;
import com.wellelia.cloud.activity.mine.PCSListActivity;
import com.wellelia.cloud.activity.mine.PCSManagerActivity;
import com.wellelia.cloud.activity.mine.admin.EditPCSNameActivity;
import com.wellelia.cloud.activity.mine.admin.PCSApplicantActivity;
import com.wellelia.cloud.activity.mine.admin.UserManagerActivity;
import com.wellelia.cloud.activity.mine.admin.UserManagerSearchResultActivity;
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
 * The box's administration from the box list: renaming it, the join applications,
 * its users (search, removal), handing over the admin role, leaving it, and its factory reset.
 */
@RunWith(RobolectricTestRunner.class)
public class MineBoxAdminTest {
    @Before
    public void startStandIns() throws Exception {
        // Runs before every test, with target/box as the directory that the reset test writes a
        // file under.
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        // JUnit runs this even when the test fails, so every start is paired with a stop.
        StandIns.stop();
    }

    /** Mine → My boxes → the current box → its management page. */
    static AppDriver openManager(AppDriver app) {
        // Expects the Mine tab to be showing, as signInToMine leaves it; each assert below fails
        // with the wrong activity named, rather than later at a missing view.
        app.view(R.id.my_pcs_layout).performClick();
        // Lets the box list load before clickRow scans it; clickRow only sees rows that are
        // already laid out.
        app.run(1500);
        assertEquals(PCSListActivity.class, app.current().getClass());
        // Matches any row whose text contains "Family Box", the alias the box has before the
        // rename below.
        MineDriver.clickRow(app, R.id.list, "Family Box");
        app.run(300);
        assertEquals(PCSManagerActivity.class, app.current().getClass());
        return app;
    }

    @Test
    public void adminRenamesReviewsApplicantsManagesUsersAndHandsOver() {
        AppDriver app = openManager(MineDriver.signInToMine());
        // A live reference to the record: later asserts read its alias and members straight from
        // this object after the app has changed them.
        StandInData.Box box = StandIns.data().boxByHardwareId("WLC0001A2B3C");

        // A name must start with a letter.
        app.view(R.id.rename_pcs_layout).performClick();
        app.run(300);
        assertEquals(EditPCSNameActivity.class, app.current().getClass());
        // "1Box" starts with a digit, so saving is refused on the spot; the toast is asserted
        // right after the click, with no app.run in between.
        MineDriver.type(app, R.id.nickname_edit, "1Box");
        app.view(R.id.rightTvBtn).performClick();
        assertEquals("仅支持字母、数字、下划线，且须字母开头", ShadowToast.getTextOfLatestToast());
        MineDriver.type(app, R.id.nickname_edit, "HomeBox");
        app.view(R.id.rightTvBtn).performClick();
        app.run(800);
        // The rename reached the box's record, and the page went back to PCSManagerActivity by
        // itself.
        assertEquals("HomeBox", box.alias);
        assertTrue(app.current() instanceof PCSManagerActivity);

        // Bob's application, agreed.
        app.view(R.id.pcs_applicant_layout).performClick();
        app.run(800);
        assertEquals(PCSApplicantActivity.class, app.current().getClass());
        // Passing app.texts() as the message shows every text on screen if the assert fails.
        assertTrue(app.texts().toString(), app.texts().contains("Bob"));
        MineDriver.clickRow(app, R.id.list, "Bob");
        // Bob's is the first row; pickFromRowMenu reaches the popup menu held by that row's view
        // holder, which the row click just opened.
        MineDriver.pickFromRowMenu(app, R.id.list, 0, R.id.menu_agree);
        app.run(800);
        assertEquals(app.current().getString(R.string.agreed), ShadowToast.getTextOfLatestToast());
        // Agreeing makes account 10002 a member of the box and takes the row off the list.
        assertNotNull(StandIns.data().member(box, "10002"));
        assertFalse(app.texts().toString(), app.texts().contains("Bob"));
        // Finishing the applicant page brings back the manager page, where the next row is
        // clicked.
        app.current().finish();

        // The users; an empty search is refused, then Carol is found and removed (after
        // a wrong password).
        app.view(R.id.user_manager_layout).performClick();
        app.run(800);
        assertEquals(UserManagerActivity.class, app.current().getClass());
        // Bob, just accepted, is now listed with Carol.
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Bob", "Carol")));
        app.view(R.id.rightBtn2).performClick();
        EditText search = app.view(R.id.search_view_edit);
        // A single space is refused the same as an empty keyword.
        search.setText(" ");
        // onEditorAction with IME_ACTION_SEARCH acts as pressing the keyboard's search key.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        // "car" matches Carol but not Bob, so the result page holds one row, at position 0 for the
        // menu pick below.
        search.setText("car");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(800);
        assertEquals(UserManagerSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Carol"));
        assertFalse(app.texts().toString(), app.texts().contains("Bob"));
        MineDriver.clickRow(app, R.id.list, "Carol");
        MineDriver.pickFromRowMenu(app, R.id.list, 0, R.id.menu_remove_user);
        app.run(300);
        // Removal asks twice: a confirm dialog first, then a password dialog, each under its own
        // fragment tag.
        MineDriver.clickInDialog(app, "dialog_remove_user", R.id.confirm_btn);
        app.run(300);
        MineDriver.confirmPassword(app, "dialog_remove_user_verify", "wellelia00");
        // A wrong password keeps the verify dialog open, so the next confirmPassword finds it
        // under the same tag.
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        MineDriver.confirmPassword(app, "dialog_remove_user_verify", "wellelia01");
        app.run(1000);
        assertEquals(app.current().getString(R.string.remove_user_success), ShadowToast.getTextOfLatestToast());
        assertNull(StandIns.data().member(box, "10003"));
        // The loading dialog is gone once the removal has ended.
        assertNull(MineDriver.dialog(app, "dialog_ars_loading"));
        // Finishes pages until the one on top is no longer a UserManagerActivity, which leaves the
        // manager page on top.
        while (app.current() instanceof UserManagerActivity) {
            app.current().finish();
        }

        // Unbinding as the admin leads to handing the role over, to Bob.
        app.view(R.id.un_bind_layout).performClick();
        app.run(300);
        MineDriver.clickInDialog(app, "dialog_unbind", R.id.confirm_btn);
        app.run(300);
        // Because account 10001 is the admin, unbinding leads to a change-admin dialog whose
        // confirm opens the user list, where the new admin is picked.
        MineDriver.clickInDialog(app, "dialog_change_admin", R.id.confirm_btn);
        app.run(800);
        assertEquals(UserManagerActivity.class, app.current().getClass());
        MineDriver.clickRow(app, R.id.list, "Bob");
        MineDriver.pickFromRowMenu(app, R.id.list, 0, R.id.menu_set_admin);
        app.run(300);
        // Setting the admin needs the account's password.
        MineDriver.confirmPassword(app, "dialog_set_admin_verify", "wellelia01");
        // 2500 ms covers the handover and what follows it, which ends on LoginPCSActivity.
        app.run(2500);
        // is_admin is held as the string "1" or "0"; the role has moved from 10001 to 10002.
        assertEquals("1", StandIns.data().member(box, "10002").is_admin);
        assertEquals("0", StandIns.data().member(box, "10001").is_admin);
        assertEquals(LoginPCSActivity.class, app.current().getClass());
    }

    @Test
    public void memberLeavesTheBox() {
        // Carol, a user of the box, leaves it (an empty password first).
        StandIns.data().accountById("10003").phone_check = false;
        StandInData.Box box = StandIns.data().boxByHardwareId("WLC0001A2B3C");
        AppDriver app = openManager(MineDriver.signInToMine("13800000003", "wellelia03"));
        // The reset row is hidden for a member who is not the admin.
        assertEquals(android.view.View.GONE, app.view(R.id.rl_pcs_manager_reset).getVisibility());
        app.view(R.id.un_bind_layout).performClick();
        app.run(300);
        MineDriver.clickInDialog(app, "dialog_unbind", R.id.confirm_btn);
        app.run(300);
        // A member gets an unbind warning instead of the change-admin dialog the admin got.
        MineDriver.clickInDialog(app, "dialog_unbind_warning", R.id.confirm_btn);
        app.run(300);
        // An empty password is refused with a toast and the dialog stays open.
        MineDriver.confirmPassword(app, "dialog_unbind_verify", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        MineDriver.confirmPassword(app, "dialog_unbind_verify", "wellelia03");
        app.run(1500);
        assertEquals(app.current().getString(R.string.un_bind_success), ShadowToast.getTextOfLatestToast());
        assertNull(StandIns.data().member(box, "10003"));
        assertEquals(LoginPCSActivity.class, app.current().getClass());
    }

    @Test
    public void adminResetsTheBox() throws Exception {
        // Alice resets the box (a wrong password first); the progress runs to the end.
        StandInData.Box box = StandIns.data().boxByHardwareId("WLC0001A2B3C");
        // A file in the signed-in account's home directory under target/box, which the reset must
        // delete.
        File photo = new File("target/box/home/13800000001/photo.jpg");
        photo.getParentFile().mkdirs();
        // The assert holds whether or not the file was already there.
        assertTrue(photo.exists() || photo.createNewFile());
        AppDriver app = openManager(MineDriver.signInToMine());
        app.view(R.id.rl_pcs_manager_reset).performClick();
        app.run(300);
        MineDriver.confirmPassword(app, "dialog_reset_verify", "wellelia00");
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        MineDriver.confirmPassword(app, "dialog_reset_verify", "wellelia01");
        app.run(300);
        MineDriver.clickInDialog(app, "dialog_reset", R.id.confirm_btn);
        app.run(1500);
        // The reset dialog stays open and shows its progress in message_tv; the same view is read
        // at both checks.
        android.widget.TextView status = (android.widget.TextView) MineDriver.dialog(app, "dialog_reset")
                .getDialog().findViewById(R.id.message_tv);
        // 1500 ms in, the reset has started but not ended; 3000 ms later the view shows the final
        // status.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("正在重置"));
        app.run(3000);
        assertEquals("重置成功", status.getText().toString());
        assertFalse(photo.exists());
        // The reset empties the box's users as well as its files.
        assertTrue(box.users.isEmpty());
        // The confirm button of the finished reset dialog leads to LoginPCSActivity.
        MineDriver.clickInDialog(app, "dialog_reset", R.id.confirm_btn);
        app.run(1000);
        assertEquals(LoginPCSActivity.class, app.current().getClass());
    }
}
