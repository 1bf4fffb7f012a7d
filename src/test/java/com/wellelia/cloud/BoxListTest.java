package com.wellelia.cloud;

import static com.wellelia.cloud.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.wellelia.cloud.activity.LoginPCSActivity;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.mine.PCSListActivity;
import com.wellelia.cloud.activity.mine.PCSManagerActivity;
import com.wellelia.cloud.activity.mine.RemarkPCSActivity;
import com.wellelia.cloud.dialog.mine.VerifyPasswordDialog;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The list of my boxes: open the current box's management page,
 * set another box as my default and give it a remark; choose a box to connect to after signing in,
 * and remove an offline box from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxListTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** Another box of which Alice is a user; loip 127.0.0.2 is an address where no box answers. */
    private static StandInData.Box addBox(String id, String hardwareId, String alias, String loip) {
        // Copies box 0 through a Gson round trip, so the new box and its users list are separate
        // objects, and clearing them leaves box 0 untouched. The copy gets its own id, hardware
        // id, alias, address and keys, plus a single member, 10001, who is neither admin nor
        // forbidden. It is appended before sign-in so the list shows it, and returned so the test
        // can read what the app writes to it.
        StandInData data = StandIns.data();
        Gson gson = new Gson();
        StandInData.Box box = gson.fromJson(gson.toJson(data.boxes.get(0)), StandInData.Box.class);
        box.id = id;
        box.hardware_id = hardwareId;
        box.alias = alias;
        box.loip = loip;
        box.pubkey = "a1b2c3d4e5f60718";
        box.prikey = "8192a3b4c5d6e7f0";
        box.users.clear();
        StandInData.Member alice = new StandInData.Member();
        alice.uid = "10001";
        alice.is_admin = "0";
        alice.is_forbidden = "0";
        box.users.add(alice);
        data.boxes.add(box);
        return box;
    }

    /** The row of the box list whose title starts with this name. */
    private static View row(AppDriver app, String name) {
        // A RecyclerView binds only rows near the screen, so each position is scrolled to and
        // given time before its holder is read; an unbound position gives null and is skipped.
        // Titles match by prefix because a remark is shown ahead of the alias, as in 书房(Studio
        // Box). If no row matches, the test fails with an AssertionError.
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.run(100);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView title = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.title);
            if (title != null && title.getText().toString().startsWith(name)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the row's menu and picks an item of it. */
    private static void menu(AppDriver app, String name, int item) {
        // The row's more icon opens a sheet dialog. The item must be visible there, so a menu that
        // hides the option fails here instead of clicking a hidden view.
        row(app, name).findViewById(R.id.iv_pcs_list_item_more).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View view = sheet.findViewById(item);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        app.run(300);
    }

    private static DialogFragment dialogOf(AppDriver app, Class<?> cls) {
        // Finds a dialog by its class among the current activity's fragments, for dialogs not
        // looked up by tag. isAdded skips removed fragments, the first match wins, and null means
        // none is open.
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment) && fragment.isAdded()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    @Test
    public void opensTheCurrentBoxsPageThenSetsAnotherBoxAsDefaultAndGivesItARemark() {
        StandInData.Box studio = addBox("2", "WLC0002D4E5F6", "Studio Box", "127.0.0.1");
        StandInData.Account alice = StandIns.data().accountByUsername("13800000001");
        AppDriver app = signIn();
        assertEquals(MainActivity.class, app.current().getClass());
        app.view(R.id.tab_item_my_view).performClick();
        app.view(R.id.my_pcs_layout).performClick();
        app.run(2500);
        assertEquals(PCSListActivity.class, app.current().getClass());

        // 2: the current box's row opens its management page.
        row(app, "Family Box").performClick();
        app.run(300);
        assertEquals(PCSManagerActivity.class, app.current().getClass());
        assertEquals("the admin sees the user management", View.VISIBLE, app.view(R.id.user_manager_layout).getVisibility());
        // Finishing the management page brings the list back to the front for the menu steps.
        app.current().finish();
        app.run(300);

        // 5: Studio Box becomes my default box.
        menu(app, "Studio Box", R.id.defaultItem);
        app.run(700);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.setting_succeed), ShadowToast.getTextOfLatestToast());
        // The toast alone is not enough: the account's default_storage_id must now be Studio Box's
        // id, 2.
        assertEquals("2", alice.default_storage_id);

        // 6: a remark for Studio Box; one too long first.
        Activity list = app.current();
        menu(app, "Studio Box", R.id.remarkItem);
        Activity remarkScreen = app.current();
        assertEquals(RemarkPCSActivity.class, remarkScreen.getClass());
        com.rey.material.widget.EditText remark = app.view(R.id.nickname_edit);
        remark.setText("书房里那台放照片和电影的私有云，周末整理一下，别忘了备份手机相册和通讯录还有短信");
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        // The long remark is refused with a toast and the screen stays open. The short one is
        // saved as device_name on the box's only member, 10001, and the screen closes.
        assertEquals("备注名长度不能超过32个字符", ShadowToast.getTextOfLatestToast());
        remark.setText("书房");
        app.view(R.id.rightTvBtn).performClick();
        app.run(1000);
        assertEquals("书房", studio.users.get(0).device_name);
        assertEquals(PCSListActivity.class, app.current().getClass());
        // receiveResult passes the remark screen's result code and intent to the list. After that,
        // the row's title reads the remark followed by the alias in brackets.
        shadowOf(list).receiveResult(remarkScreen.getIntent(), shadowOf(remarkScreen).getResultCode(),
                shadowOf(remarkScreen).getResultIntent());
        app.run(300);
        assertEquals("书房(Studio Box)", ((TextView) row(app, "书房").findViewById(R.id.title)).getText().toString());

    }

    @Test
    public void choosesABoxAfterSignInWithoutADefaultOneAndRemovesAnOfflineBoxFromTheList() {
        StandInData.Box office = addBox("3", "WLC0003A7B8C9", "Office Box", "127.0.0.2");
        StandIns.data().accountByUsername("13800000001").default_storage_id = "";
        AppDriver app = signIn();
        assertEquals(LoginPCSActivity.class, app.current().getClass());
        app.run(1500);

        // 1: Office Box does not answer: it can't be chosen.
        row(app, "Office Box").performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offline_tip), ShadowToast.getTextOfLatestToast());

        // 7: so it is removed from the list, with my password.
        menu(app, "Office Box", R.id.removeItem);
        // Removal takes two steps: the dialog tagged dialog_remove_pcs, then a
        // VerifyPasswordDialog found by its class.
        DialogFragment confirm = BoxSide.dialog(app, "dialog_remove_pcs");
        assertNotNull(confirm);
        BoxSide.click(confirm, R.id.confirm_btn);
        app.run(300);
        DialogFragment verify = dialogOf(app, VerifyPasswordDialog.class);
        assertNotNull(verify);
        EditText password = verify.getDialog().findViewById(R.id.password_edit);
        // A wrong password brings a toast and keeps the dialog open, so the same field is filled
        // again. Only the account's own password removes member 10001 from Office Box.
        password.setText("wellelia10");
        BoxSide.click(verify, R.id.confirm_btn);
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        password.setText("wellelia01");
        BoxSide.click(verify, R.id.confirm_btn);
        app.run(2500);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertNull(StandIns.data().member(office, "10001"));

        // 1: Family Box answers: connect to it.
        row(app, "Family Box").performClick();
        app.run(2000);
        assertEquals(MainActivity.class, app.current().getClass());
        // Connecting to the chosen box stores its hardware id in BackupPreferences.
        assertEquals("WLC0001A2B3C", BackupPreferences.getInstance().getHardwareId());
    }
}
