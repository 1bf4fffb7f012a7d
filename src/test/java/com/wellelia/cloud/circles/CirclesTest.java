/*
 * Robolectric tests that sign in through AppDriver and walk the share-circle screens against a
 * local service that is restarted for every test, then check both what the screens show and what
 * the service's StandInData recorded. Each step clicks a view, then advances the app with app.run
 * so that replies and layouts land before the next assertion. Where a reply may take longer,
 * CircleSteps.until polls a condition instead of waiting a fixed time. Screenshots go under
 * target/shots/circles so the screens can be looked at.
 */
package com.wellelia.cloud.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.sharecircle.CreateShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleAddActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleListActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleSearchResultActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The share circles: listing, creating, browsing, searching, sharing files into them and out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CirclesTest {
    /**
     * Homes are cleared before StandIns.start, so each test starts over a box whose home folders
     * hold only what that test writes.
     */
    @Before
    public void startStandIns() throws Exception {
        CircleSteps.clearHomes();
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** The popup menu of the circle list's add button, opened. */
    private static PopupWindow moreMenu(AppDriver app) {
        // Each call opens a new popup and returns the latest one Robolectric recorded for the
        // application, so a caller that needs the current label must call it again rather than
        // reuse an older popup.
        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The circle list fetches the circle token, then lists my circles; its display
     * switches between big pictures and thumbnails; a circle is created (not with an empty name)
     * and the list shows it.
     */
    @Test
    public void listsMyCirclesSwitchesTheDisplayAndCreatesOne() throws Exception {
        AppDriver app = AppDriver.signIn();
        CircleSteps.openCircles(app);
        ShareCircleListActivity list = (ShareCircleListActivity) app.current();
        // The token kept in AccountPreferences must be a key of the service's circleTokens, which
        // shows the list fetched it from the service before listing.
        assertNotNull(StandIns.data().circleTokens.get(AccountPreferences.getInstance().getShareCircleToken()));
        // The header counts the two circles the service data starts with; the screen texts are the
        // failure message, so a failed run shows what was displayed.
        assertTrue(app.texts().toString(), app.texts().contains("你有2个圈！"));
        // The card height in big-picture mode is kept to compare with the thumbnail row later; row
        // also fails the test when no row shows the name.
        int cardHeight = CircleSteps.row(app, "Family").getHeight();
        CircleSteps.row(app, "Carol's circle");
        app.screenshot(new File("target/shots/circles/list-cards.png"));

        PopupWindow menu = moreMenu(app);
        TextView mode = menu.getContentView().findViewById(R.id.circle_mode);
        assertEquals("缩略图预览", mode.getText().toString());
        mode.performClick();
        app.run(300);
        // The show type chosen in the menu is stored in AccountPreferences and is checked here
        // only as the stored number.
        assertEquals(16385, AccountPreferences.getInstance().getShareCircleShowType());
        // Thumbnail rows must be under half the card height; a 400 px card would need rows below
        // 200 px.
        assertTrue(CircleSteps.row(app, "Family").getHeight() < cardHeight / 2);
        app.screenshot(new File("target/shots/circles/list-rows.png"));
        // A freshly opened menu offers the other mode's label once the mode has switched.
        assertEquals("大图预览", ((TextView) moreMenu(app).getContentView().findViewById(R.id.circle_mode)).getText().toString());

        // The add item of the first popup opens the create screen.
        menu.getContentView().findViewById(R.id.circle_add).performClick();
        app.run(500);
        // The create screen loads a quota line saying one circle is created and four more are
        // allowed; the test waits until it shows.
        CircleSteps.until(app, () -> app.texts().contains("你已创建1个圈,还可以创建4个哦！"));
        CreateShareCircleActivity create = (CreateShareCircleActivity) app.current();
        assertTrue(app.texts().toString(), app.texts().contains("你已创建1个圈,还可以创建4个哦！"));
        app.screenshot(new File("target/shots/circles/create.png"));
        ((EditText) app.view(R.id.name_et)).setText("   ");
        // A name of only spaces counts as empty: a toast is shown and the service still holds two
        // circles.
        app.view(R.id.complete_btn).performClick();
        app.run(500);
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertEquals(2, StandIns.data().circles.size());
        ((EditText) app.view(R.id.name_et)).setText("Friends");
        app.view(R.id.complete_btn).performClick();
        // The create screen finishes only after the service accepts the circle, so the test waits
        // for that.
        CircleSteps.until(app, create::isFinishing);
        assertTrue(create.isFinishing());
        // The new circle is appended after the two existing ones, at index 2; the service records
        // role 9 for user 10001 in it.
        StandInData.Circle created = StandIns.data().circles.get(2);
        assertEquals("Friends", created.name);
        assertEquals(9, StandIns.data().circleRole(created, "10001"));
        // returnResult hands the create screen's result back to the list, which reloads and then
        // counts three circles.
        CircleSteps.returnResult(app, create, list);
        CircleSteps.until(app, () -> app.texts().contains("你有3个圈！"));
        assertTrue(app.texts().toString(), app.texts().contains("你有3个圈！"));

        // The new circle says it has no files yet.
        CircleSteps.row(app, "Friends").performClick();
        // The test waits on the empty view becoming visible, not on a fixed delay, before checking
        // the circle screen and its text.
        CircleSteps.until(app, () -> app.view(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(ShareCircleActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("圈里还没有文件，点“添加文件”共享我的文件"));
        app.screenshot(new File("target/shots/circles/empty.png"));
    }

    /**
     * A circle's files in pages, as a list or a grid, sorted by name or time; a search
     * in the circle (an empty keyword refused); my box's files shared into the circle (confirming
     * with none ticked shares nothing); un-sharing them (a member may not take out another's file
     * without the edit right).
     */
    @Test
    public void browsesSearchesSharesAndUnsharesFiles() throws Exception {
        StandInData data = StandIns.data();
        // The loop bound is inclusive, so 301 files are added (ids 100 to 400) to circle 1, owned
        // by user 10003. Zero-padded names make name order match number order. The day cycles
        // through 1 + i % 28, so i = 0 gives day 1 and i = 28 gives day 1 again.
        for (int i = 0; i <= 300; i++) {
            StandInData.CircleFile file = new StandInData.CircleFile();
            file.file_id = 100 + i;
            file.user_id = "10003";
            file.hardware_id = "WLC0001A2B3C";
            file.path = file.file_name = String.format("/photo-%03d.jpg", i);
            file.file_name = file.path.substring(1);
            file.type = 3;
            file.status = 9;
            file.add_time = file.edit_time = String.format("2026-11-%02d 08:00:00", 1 + i % 28);
            data.circleById(1).files.add(file);
        }
        // "quarterly report" is 16 bytes, the size later checked once the file is shared.
        CircleSteps.boxFile("home/13800000001/report.txt", "quarterly report");
        AppDriver app = AppDriver.signIn();
        CircleSteps.openCircles(app);
        CircleSteps.tapRow(app, "Family");
        ShareCircleActivity circle = (ShareCircleActivity) app.current();
        // All 302 files (301 added plus notes.txt, already in the circle) end up in the list, so
        // every page has been loaded. notes.txt comes first and photo-300.jpg last.
        assertEquals(302, CircleSteps.fileNames(app).size());
        assertEquals("notes.txt", CircleSteps.fileNames(app).get(0));
        assertEquals("photo-300.jpg", CircleSteps.fileNames(app).get(301));
        RecyclerView list = app.view(R.id.list);
        // GridLayoutManager extends LinearLayoutManager, so the negative check is what proves the
        // list starts as a plain list.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager && !(list.getLayoutManager() instanceof GridLayoutManager));

        app.view(R.id.sort_tab).performClick();
        app.run(300);
        assertEquals(View.VISIBLE, app.view(R.id.sort_frame).getVisibility());
        app.screenshot(new File("target/shots/circles/sort.png"));
        app.view(R.id.show_mode_switch).performClick();
        app.run(500);
        assertTrue(((RecyclerView) app.view(R.id.list)).getLayoutManager() instanceof GridLayoutManager);
        app.screenshot(new File("target/shots/circles/grid.png"));
        app.view(R.id.sort_tab).performClick();
        // Sorting by name again reverses the order, so photo-300.jpg comes before notes.txt; the
        // chosen sort is stored as 12290.
        app.view(R.id.sort_by_name).performClick();
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).get(0).equals("photo-300.jpg"));
        assertEquals(12290, AccountPreferences.getInstance().getFileSortBy());
        assertEquals("photo-300.jpg", CircleSteps.fileNames(app).get(0));
        app.view(R.id.sort_tab).performClick();
        // By time, photo-000.jpg (day 1) comes first and notes.txt last.
        app.view(R.id.sort_by_time).performClick();
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).get(0).equals("photo-000.jpg"));
        assertEquals("photo-000.jpg", CircleSteps.fileNames(app).get(0));
        assertEquals("notes.txt", CircleSteps.fileNames(app).get(301));
        app.view(R.id.sort_tab).performClick();
        // These taps switch back to the list layout and to name order, which puts notes.txt first
        // again.
        app.view(R.id.show_mode_switch).performClick();
        app.view(R.id.sort_tab).performClick();
        app.view(R.id.sort_by_name).performClick();
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).get(0).equals("notes.txt"));
        assertEquals("notes.txt", CircleSteps.fileNames(app).get(0));

        // Search in the circle.
        app.view(R.id.rightBtn2).performClick();
        app.run(500);
        EditText keyword = app.view(R.id.search_view_edit);
        // A keyword of one space is refused with a toast, and the circle screen stays current.
        keyword.setText(" ");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(300);
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(circle, app.current());
        // "NOTE" finds notes.txt whatever the case, and the results open in
        // ShareCircleSearchResultActivity.
        keyword.setText("NOTE");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(500);
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).size() == 1);
        assertEquals(ShareCircleSearchResultActivity.class, app.current().getClass());
        assertEquals(Arrays.asList("notes.txt"), CircleSteps.fileNames(app));
        app.screenshot(new File("target/shots/circles/search.png"));
        app.current().finish();
        app.run(300);

        // Add my box's files.
        app.view(R.id.add_tab).performClick();
        app.run(500);
        CircleSteps.until(app, () -> CircleSteps.shows(app, "report.txt"));
        ShareCircleAddActivity add = (ShareCircleAddActivity) app.current();
        // The add screen shows a row for that label as well as the box file.
        CircleSteps.row(app, "家庭圈");
        CircleSteps.row(app, "report.txt");
        app.screenshot(new File("target/shots/circles/add.png"));
        // Confirming with nothing ticked returns to the circle and shares nothing, so the count
        // stays at 302.
        app.view(R.id.ok_btn).performClick();
        CircleSteps.returnResult(app, add, circle);
        assertEquals(302, CircleSteps.fileNames(app).size());
        app.view(R.id.add_tab).performClick();
        app.run(500);
        CircleSteps.until(app, () -> CircleSteps.shows(app, "report.txt"));
        add = (ShareCircleAddActivity) app.current();
        // With report.txt ticked, the service appends it last. It is recorded as shared by user
        // 10001, under its path relative to the home folder, with its 16-byte size.
        CircleSteps.tick(app, "report.txt");
        app.view(R.id.ok_btn).performClick();
        CircleSteps.returnResult(app, add, circle);
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).size() == 303);
        assertEquals(303, CircleSteps.fileNames(app).size());
        assertEquals("report.txt", CircleSteps.fileNames(app).get(302));
        StandInData.CircleFile report = data.circleById(1).files.get(data.circleById(1).files.size() - 1);
        assertEquals("10001", report.user_id);
        assertEquals("/report.txt", report.path);
        assertEquals(16, report.size);

        // Un-share it.
        app.view(R.id.sort_tab).performClick();
        // The first time tap gives oldest first, the second reverses it, so report.txt, the
        // newest, comes first; that order is stored as 12292.
        app.view(R.id.sort_by_time).performClick();
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).get(0).equals("photo-000.jpg"));
        app.view(R.id.sort_tab).performClick();
        app.view(R.id.sort_by_time).performClick();
        CircleSteps.until(app, () -> CircleSteps.fileNames(app).get(0).equals("report.txt"));
        assertEquals(12292, AccountPreferences.getInstance().getFileSortBy());
        assertEquals("report.txt", CircleSteps.fileNames(app).get(0));
        CircleSteps.select(app, "report.txt");
        app.screenshot(new File("target/shots/circles/selected.png"));
        app.view(R.id.action_1).performClick();
        app.run(300);
        // Un-sharing removes the entry from the list and from the service's circle, but the file
        // stays in the user's box home.
        CircleSteps.dialogButton(app, "dialog_delete", R.id.confirm_btn);
        CircleSteps.until(app, () -> !CircleSteps.fileNames(app).contains("report.txt"));
        assertEquals("取消共享成功", ShadowToast.getTextOfLatestToast());
        assertFalse(CircleSteps.fileNames(app).contains("report.txt"));
        assertFalse(data.circleById(1).files.contains(report));
        assertTrue(new File("target/box/home/13800000001/report.txt").isFile());
        app.current().finish();
        app.run(300);
        // plan.txt in this circle belongs to another member, so un-sharing it is refused with a
        // toast, and circle 2 still holds its one file.
        CircleSteps.tapRow(app, "Carol's circle");
        CircleSteps.select(app, "plan.txt");
        app.view(R.id.action_1).performClick();
        app.run(300);
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
        assertEquals(1, data.circleById(2).files.size());
    }
}
