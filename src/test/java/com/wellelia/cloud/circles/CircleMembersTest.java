package com.wellelia.cloud.circles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageChooserActivity;
import com.wellelia.cloud.activity.sharecircle.MemberInfoActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleListActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleMemberAddActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleMemberRemoveActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleMembersActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleNameEditActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleSetActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleTransferActivity;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.dialog.LinearBottomSheetDialog;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

/** A share circle's settings and members: overview, name, cover, inviting, removing, admins, hand-over, leaving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CircleMembersTest {
    @Before
    public void startStandIns() throws Exception {
        // No app update check: its dialog, 6 s after the start, would cover the sheets tapped here.
        com.wellelia.cloud.application.ArsCloudApplication.isAppVisible = true;
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * As the creator of "Family": the settings show its members; it is renamed (an
     * empty name refused), given a cover from the phone's album; Bob is invited (nothing ticked
     * refused), seen among all members, made admin and member again (my own profile offers
     * neither); Carol is removed (nothing ticked refused); the circle goes to Bob (after a first
     * "cancel"), and I leave it.
     */
    @Test
    public void managesTheCircleAndItsMembers() throws Exception {
        // External storage must read as mounted before the picture is written there and put in the
        // phone's album for the cover step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/cover.png"));
        PhoneMedia.install().add(picture);
        StandInData.Circle family;
        synchronized (StandIns.data()) {
            family = StandIns.data().circleById(1);
            // 46 more members: with Bob the circle outgrows the settings' grid (48 shown)
            for (int i = 1; i <= 46; i++) {
                StandInData.Account account = new StandInData.Account();
                // Accounts 20001 to 20046, each a member with status 1; with the circle's two
                // existing members the count becomes 48, and 49 once Bob joins.
                account.id = String.valueOf(20000 + i);
                account.username = "1390000" + (1000 + i);
                account.nickname = "成员" + i;
                StandIns.data().accounts.add(account);
                StandInData.CircleMember member = new StandInData.CircleMember();
                member.uid = account.id;
                member.status = 1;
                family.members.add(member);
            }
        }
        AppDriver app = AppDriver.signIn();
        CircleSteps.openCircles(app);
        waitFor(app, "Family");
        CircleSteps.tapRow(app, "Family");
        // rightBtn1 on the circle screen opens its settings.
        app.view(R.id.rightBtn1).performClick();
        screen(app, ShareCircleSetActivity.class);
        waitFor(app, "圈成员(48)");
        waitFor(app, "Carol");

        // 14: the overview
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("圈成员(48)", "Family", "Alice", "Carol", "转让圈", "解散圈")));
        // The button to see all members stays hidden while the grid holds every member.
        assertEquals(View.GONE, app.view(R.id.members_btn).getVisibility());
        app.screenshot(new File("target/shots/circles/settings.png"));

        // 15: rename
        app.view(R.id.name_layout).performClick();
        app.run(500);
        assertEquals(ShareCircleNameEditActivity.class, app.current().getClass());
        ((EditText) app.view(R.id.text_edit)).setText("  ");
        app.view(R.id.rightTvBtn).performClick();
        app.run(500);
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        ((EditText) app.view(R.id.text_edit)).setText("Home");
        app.view(R.id.rightTvBtn).performClick();
        toast(app, "修改成功");
        assertEquals(ShareCircleSetActivity.class, app.current().getClass());
        assertEquals("Home", ((TextView) app.view(R.id.name_layout).findViewById(R.id.name_tv)).getText().toString());
        assertEquals("Home", family.name);

        // 16: the cover, from the phone's album
        Activity settings = app.current();
        app.view(R.id.background_iv).performClick();
        app.run(300);
        // The cover dialog's choose button leads to the phone's album.
        ShadowDialog.getLatestDialog().findViewById(R.id.choose_btn).performClick();
        screen(app, ImageBucketActivity.class);
        Activity buckets = app.current();
        // Waits up to 10 s for the album list to fill before tapping its first entry.
        app.runUntil(() -> ((RecyclerView) app.view(R.id.list)).getChildCount() > 0, 10_000);
        ((RecyclerView) app.view(R.id.list)).getChildAt(0).performClick();
        screen(app, ImageChooserActivity.class);
        Activity chooser = app.current();
        app.runUntil(() -> ((RecyclerView) app.view(R.id.recyclerView)).getChildCount() > 0, 10_000);
        ((RecyclerView) app.view(R.id.recyclerView)).getChildAt(0).performClick();
        app.run(300);
        // Results go back one level at a time: first the chooser's to the album screen, then the
        // album screen's to the settings, which uploads the cover.
        returnResult(app, chooser, buckets);
        returnResult(app, buckets, settings);
        toast(app, "更换封面成功");
        Map<String, byte[]> covers = StandIns.covers();
        assertEquals(1, covers.size());
        String key = covers.keySet().iterator().next();
        assertArrayEquals(Files.readAllBytes(picture.toPath()), covers.get(key));
        assertEquals("http://cover.portal.example/" + key, family.icon);
        app.screenshot(new File("target/shots/circles/settings-cover.png"));

        // 17: invite a friend who is not in yet
        memberGrid(app).getChildAt(memberGrid(app).getAdapter().getItemCount() - 2).performClick();
        screen(app, ShareCircleMemberAddActivity.class);
        RecyclerView friends = app.view(R.id.choose_friend_recyclerView);
        app.runUntil(() -> friends.getChildCount() > 0, 10_000);
        // Only one friend, Bob, is not yet in the circle, so only he is offered.
        assertEquals(1, friends.getAdapter().getItemCount());
        app.screenshot(new File("target/shots/circles/invite.png"));
        app.view(R.id.ok_btn).performClick();
        app.run(300);
        // Confirming with nobody ticked is refused with a toast.
        assertEquals("请先勾选好友", ShadowToast.getTextOfLatestToast());
        friends.getChildAt(0).performClick();
        app.run(300);
        app.view(R.id.ok_btn).performClick();
        toast(app, "已加入共享圈");
        // Bob (10002) joins with role 1.
        assertEquals(1, StandIns.data().circleRole(family, "10002"));
        assertEquals(ShareCircleSetActivity.class, app.current().getClass());
        waitFor(app, "圈成员(49)");
        assertTrue(app.texts().toString(), app.texts().contains("圈成员(49)"));

        // 19: all members, behind the button the grid now needs
        app.view(R.id.members_btn).performClick();
        screen(app, ShareCircleMembersActivity.class);
        waitFor(app, "圈成员(49)");
        assertTrue(app.texts().toString(), app.texts().contains("圈成员(49)"));
        app.screenshot(new File("target/shots/circles/members.png"));

        // 20: my own profile offers nothing to manage; Bob's sets and unsets admin
        CircleSteps.tapRow(app, "Alice");
        assertEquals(MemberInfoActivity.class, app.current().getClass());
        assertEquals(View.GONE, app.view(R.id.rightBtn1).getVisibility());
        app.current().onBackPressed();
        app.run(300);
        // Rows are found only among the list's attached children, so the list is scrolled to its
        // end first to bring Bob's row into view.
        scrollToEnd(app);
        CircleSteps.tapRow(app, "Bob");
        assertEquals(MemberInfoActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/circles/member.png"));
        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        Dialog more = ShadowDialog.getLatestDialog();
        // The menu offers to make Bob an admin while he has role 1.
        assertEquals("设置管理员", ((TextView) more.findViewById(R.id.set_manager)).getText().toString());
        more.findViewById(R.id.set_manager).performClick();
        toast(app, "设置成功");
        // As admin Bob has role 5; the menu then offers to undo it, which brings him back to role
        // 1.
        assertEquals(5, StandIns.data().circleRole(family, "10002"));
        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        more = ShadowDialog.getLatestDialog();
        assertEquals("取消管理员", ((TextView) more.findViewById(R.id.set_manager)).getText().toString());
        more.findViewById(R.id.set_manager).performClick();
        app.runUntil(() -> StandIns.data().circleRole(family, "10002") == 1, 10_000);
        app.current().onBackPressed();
        app.run(300);
        // the grid's "remove" lists the members that can be removed
        scrollToEnd(app);
        RecyclerView grid = memberGrid(app);
        // After the scroll a child's index no longer matches its adapter position, so the last
        // cell, "remove", is found by its position.
        grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1).itemView.performClick();
        screen(app, ShareCircleMemberRemoveActivity.class);
        waitFor(app, "Carol");
        // Carol is among the members offered for removal.
        assertTrue(app.texts().toString(), app.texts().contains("Carol"));
        app.current().onBackPressed();
        app.run(300);
        // The second back leaves the all-members screen for the settings.
        app.current().onBackPressed();
        app.run(300);

        // 18: remove Carol
        assertEquals(ShareCircleSetActivity.class, app.current().getClass());
        // Back on the settings, where the grid is not scrolled, the last cell is again "remove".
        memberGrid(app).getChildAt(memberGrid(app).getAdapter().getItemCount() - 1).performClick();
        screen(app, ShareCircleMemberRemoveActivity.class);
        waitFor(app, "Carol");
        app.screenshot(new File("target/shots/circles/remove.png"));
        app.view(R.id.ok_btn).performClick();
        app.run(300);
        // Confirming with nobody ticked is refused with a toast.
        assertEquals("请勾选要踢出的成员", ShadowToast.getTextOfLatestToast());
        CircleSteps.tapRow(app, "Carol");
        app.view(R.id.ok_btn).performClick();
        toast(app, "已移除用户");
        // Once removed, Carol (10003) has role 0, and the count falls back to 48.
        assertEquals(0, StandIns.data().circleRole(family, "10003"));
        waitFor(app, "圈成员(48)");
        assertTrue(app.texts().toString(), app.texts().contains("圈成员(48)"));

        // 21: hand the circle to Bob
        app.view(R.id.transfer_btn).performClick();
        screen(app, ShareCircleTransferActivity.class);
        waitFor(app, "成员1");
        // The signed-in account is not offered as the new owner.
        assertFalse(app.texts().contains("Alice"));
        scrollToEnd(app);
        CircleSteps.tapRow(app, "Bob");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        app.run(300);
        // Cancelling the first dialog leaves the creator's role, 9, with 10001.
        assertEquals(9, StandIns.data().circleRole(family, "10001"));
        CircleSteps.tapRow(app, "Bob");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        toast(app, "转让成功");
        // After confirming, the roles swap: Bob holds 9, the signed-in account drops to 1, and the
        // hand-over button is hidden.
        assertEquals(9, StandIns.data().circleRole(family, "10002"));
        assertEquals(1, StandIns.data().circleRole(family, "10001"));
        assertEquals(ShareCircleSetActivity.class, app.current().getClass());
        assertEquals(View.GONE, app.view(R.id.transfer_btn).getVisibility());

        // 22: leave it
        assertEquals("退出圈", ((TextView) app.view(R.id.exit_btn)).getText().toString());
        app.view(R.id.exit_btn).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        toast(app, "已退出");
        // Once the account has left, the settings and circle screens close, back to the circle
        // list.
        assertEquals(0, StandIns.data().circleRole(family, "10001"));
        assertTrue(app.last(ShareCircleSetActivity.class).isFinishing());
        assertTrue(app.last(ShareCircleActivity.class).isFinishing());
        assertEquals(ShareCircleListActivity.class, app.current().getClass());
    }

    /**
     * From the other side: in Carol's circle I am a member, whose settings
     * offer no hand-over, no removing and no renaming, and whose cover does not change; a circle
     * of my own is dissolved after a first "cancel".
     */
    @Test
    public void aMemberSeesLessAndACreatorDissolves() throws Exception {
        synchronized (StandIns.data()) {
            // A circle with id 3 whose only member, 10001, the signed-in account, is its creator
            // with status 9 and has an empty icon.
            StandInData.Circle trip = new StandInData.Circle();
            trip.group_id = 3;
            trip.name = "Trip";
            trip.icon = "";
            trip.creator = "10001";
            StandInData.CircleMember me = new StandInData.CircleMember();
            me.uid = "10001";
            me.status = 9;
            trip.members.add(me);
            StandIns.data().circles.add(trip);
        }
        AppDriver app = AppDriver.signIn();
        CircleSteps.openCircles(app);
        waitFor(app, "Family");
        // Carol's circle may lie below the visible rows, so the list is scrolled to it first.
        scrollTo(app, "Carol's circle");
        CircleSteps.tapRow(app, "Carol's circle");
        app.view(R.id.rightBtn1).performClick();
        screen(app, ShareCircleSetActivity.class);
        waitFor(app, "Carol");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("圈成员(2)", "Carol", "Alice", "退出圈")));
        // A plain member is not offered the hand-over.
        assertEquals(View.GONE, app.view(R.id.transfer_btn).getVisibility());
        // the two members and "add", no "remove"
        assertEquals(3, memberGrid(app).getAdapter().getItemCount());
        app.screenshot(new File("target/shots/circles/settings-member.png"));
        // As a member, tapping the cover and the name opens nothing: the screen stays the settings
        // and no bottom sheet is shown.
        app.view(R.id.background_iv).performClick();
        app.view(R.id.name_layout).performClick();
        app.run(300);
        assertEquals(ShareCircleSetActivity.class, app.current().getClass());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LinearBottomSheetDialog);
        // Two backs: settings to circle, then circle to the circle list.
        app.current().onBackPressed();
        app.run(300);
        app.current().onBackPressed();
        app.run(300);

        scrollTo(app, "Trip");
        CircleSteps.tapRow(app, "Trip");
        app.view(R.id.rightBtn1).performClick();
        screen(app, ShareCircleSetActivity.class);
        assertEquals("解散圈", ((TextView) app.view(R.id.exit_btn)).getText().toString());
        app.view(R.id.exit_btn).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        app.run(300);
        assertNotNull(StandIns.data().circleById(3));
        app.view(R.id.exit_btn).performClick();
        app.run(300);
        // Confirming removes the circle and returns to the list, which then refreshes without it.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        toast(app, "删除成功");
        assertNull(StandIns.data().circleById(3));
        assertEquals(ShareCircleListActivity.class, app.current().getClass());
        app.runUntil(() -> !app.texts().contains("Trip"), 10_000);
        assertFalse(app.texts().toString(), app.texts().contains("Trip"));
    }

    /** Runs the app until it shows this toast, which must come. */
    private static void toast(AppDriver app, String text) {
        // Waits up to 10 s, then asserts, so a missing toast fails with the expected and the last
        // text shown.
        app.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Runs the app until this screen is on top, which must come. */
    private static void screen(AppDriver app, Class<? extends Activity> screen) {
        // The same wait and assert, on the class of the top screen.
        app.runUntil(() -> screen == app.current().getClass(), 10_000);
        assertEquals(screen, app.current().getClass());
    }

    /** Runs the app until the screen shows this text (a busy machine answers slower), 10 s at most. */
    private static void waitFor(AppDriver app, String text) {
        // 20 rounds of 500 ms of app time. It doesn't fail on timeout, so callers assert
        // afterwards to get a clear message.
        for (int i = 0; i < 20 && !app.texts().contains(text); i++) {
            app.run(500);
        }
    }

    /** Scrolls the list (R.id.list) row by row until a row shows this text. */
    private static void scrollTo(AppDriver app, String text) {
        // Each position is scrolled to in turn and only attached children are searched. If no row
        // matches, it returns quietly and the tap that follows fails instead.
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            app.run(200);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (Views.textsOf(list.getChildAt(c)).contains(text)) {
                    return;
                }
            }
        }
    }

    /** Scrolls the list (R.id.list) to its last row. */
    private static void scrollToEnd(AppDriver app) {
        RecyclerView list = app.view(R.id.list);
        // An empty adapter would give position -1.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        app.run(300);
    }

    /**
     * On the settings, members and remove screens the member grid or list uses the id R.id.list.
     */
    private static RecyclerView memberGrid(AppDriver app) {
        return app.view(R.id.list);
    }

    /** Hands the result of the finished child screen back to the screen that started it. */
    private static void returnResult(AppDriver app, Activity child, Activity parent) {
        // Unlike CircleSteps.returnResult, this one first asserts that the child was finished.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        app.run(500);
    }

    /** A small purple picture in the phone's album. */
    private static File picture(File file) throws Exception {
        // A 64 by 48 bitmap filled with one color, written as PNG, a lossless format, so the
        // quality 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(126, 87, 194));
        // Creates the album folder if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
