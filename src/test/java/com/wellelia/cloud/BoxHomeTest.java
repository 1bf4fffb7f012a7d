/*
 * Tests the box's home screen in three stages, each started by tapping views and advancing the app
 * with app.run. First, the bottom tabs switch between the desktop, netdisk, chat and mine
 * fragments, and the more tab opens a task dialog. Second, a BoxSide pushes alarms to user 10001,
 * and only a capacity alarm that carries its figures leads to the disk expansion screen. Third,
 * the expansion check reads the disks in the shared StandIns data. The app is then restarted with
 * the cloud unreachable, and the chat tab refuses to open.
 */
package com.wellelia.cloud;

import static com.wellelia.cloud.SignInTest.restart;
import static com.wellelia.cloud.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.mqtt.LvmAddDiskCapacityStepActivity;
import com.wellelia.cloud.dialog.task.TaskCenterDialog;
import com.wellelia.cloud.fragment.chat.ArsChatFragment;
import com.wellelia.cloud.fragment.desktop.DesktopFragment;
import com.wellelia.cloud.fragment.mine.MineFragment;
import com.wellelia.cloud.fragment.netdisk.NetdiskContainerFragment;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The home screen of the box: its tabs, the box's alarms arriving over the
 * push channel, and the steps to expand the box's storage that the low-capacity alarm leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxHomeTest {
    /**
     * JUnit runs this before each test and stopStandIns after it, even when the test fails, so
     * every test runs between its own StandIns.start and StandIns.stop.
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
     * Formats a string resource with its arguments, so the assertions compare against the app's
     * own text.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void movesBetweenTabsThenTheBoxWarnsOfHeatAndLowCapacityAndTheAdminChecksExpansion() throws Exception {
        AppDriver app = signIn();
        assertEquals(MainActivity.class, app.current().getClass());
        // The desktop is the tab shown right after sign-in; each click below must make visibleTab
        // return the matching fragment class.
        assertEquals(DesktopFragment.class, BoxSide.visibleTab(app).getClass());
        app.view(R.id.tab_item_netdisk_view).performClick();
        assertEquals(NetdiskContainerFragment.class, BoxSide.visibleTab(app).getClass());
        app.view(R.id.tab_item_chat_view).performClick();
        assertEquals(ArsChatFragment.class, BoxSide.visibleTab(app).getClass());
        app.view(R.id.tab_item_my_view).performClick();
        assertEquals(MineFragment.class, BoxSide.visibleTab(app).getClass());
        // The more tab does not switch tabs; it opens the dialog tagged dialog_task_center, which
        // is dismissed before going back to the desktop.
        app.view(R.id.tab_item_more_view).performClick();
        app.run(200);
        DialogFragment tasks = BoxSide.dialog(app, "dialog_task_center");
        assertTrue(String.valueOf(tasks), tasks instanceof TaskCenterDialog);
        tasks.dismissAllowingStateLoss();
        app.view(R.id.tab_item_desktop_view).performClick();
        assertEquals(DesktopFragment.class, BoxSide.visibleTab(app).getClass());

        // BoxSide is closed when this block ends, right after the capacity dialog's confirm is
        // clicked; the expansion screen is checked only after that.
        try (BoxSide box = new BoxSide()) {
            BoxSide.waitForApp(app);
            // A disk temperature alarm for user 10001; the dialog tagged ALARM_PCS_DISK_TEMP must
            // show the disk_temp_too_high text in its first warning line.
            box.toUser("10001", "/alarm/disk/temp", "{\"temp\":71,\"ext\":{}}");
            app.run(1500);
            DialogFragment heat = BoxSide.dialog(app, "ALARM_PCS_DISK_TEMP");
            assertNotNull(heat);
            assertEquals(string(R.string.disk_temp_too_high),
                    ((TextView) heat.getDialog().findViewById(R.id.message_warning_text1)).getText().toString());
            heat.dismissAllowingStateLoss();

            // A capacity alarm without its figures is passed over.
            box.toUser("10001", "/alarm/disk/capacity", "\"full\"");
            app.run(1000);
            // The payload is a bare JSON string, not an object, so it has no freesize or
            // totalsize, and no capacity dialog may appear.
            assertNull(BoxSide.dialog(app, "ALARM_PCS_DISK_CAPACITY"));

            // One disk of 2 TB in the box, 300 MB left: the admin is offered to add a disk.
            box.toUser("10001", "/alarm/disk/capacity", "{\"freesize\":314572800,\"totalsize\":2000398934016,\"store_mode\":0}");
            // freesize 314572800 is 300 × 1024 × 1024 bytes, out of a totalsize of about 2.0 ×
            // 10^12 bytes. With store_mode 0, the confirm button must read add_disk_capacity.
            app.run(1500);
            DialogFragment capacity = BoxSide.dialog(app, "ALARM_PCS_DISK_CAPACITY");
            assertNotNull(capacity);
            assertEquals(string(R.string.add_disk_capacity),
                    ((TextView) capacity.getDialog().findViewById(R.id.confirm_btn)).getText().toString());
            BoxSide.click(capacity, R.id.confirm_btn);
        }
        app.run(500);
        assertEquals(LvmAddDiskCapacityStepActivity.class, app.current().getClass());
        // Clicking the content view runs the capacity check; its verdict comes as a toast, and by
        // then the dialog tagged dialog_ars_loading must be gone.
        app.current().findViewById(android.R.id.content).performClick();
        app.run(1500);
        assertEquals("可以扩容", ShadowToast.getTextOfLatestToast());
        assertNull("the loading dialog is closed", BoxSide.dialog(app, "dialog_ars_loading"));

        // A second disk fills the other slot: no more can be added.
        StandInData.Disk second = new StandInData.Disk();
        // The disk is added straight to box 0's shared data, so the next check sees two disks:
        // slot 2 holds sdb of 4000787030016 bytes, about 4 TB.
        second.slot = "2";
        second.name = "sdb";
        second.size = 4000787030016L;
        StandIns.data().boxes.get(0).disks.add(second);
        app.current().findViewById(android.R.id.content).performClick();
        app.run(1500);
        assertEquals("无法扩容", ShadowToast.getTextOfLatestToast());

        // Offline (the cloud out of reach) the chat tab is refused.
        StandIns.setCloudReachable(false);
        app = restart();
        assertEquals(MainActivity.class, app.current().getClass());
        app.view(R.id.tab_item_chat_view).performClick();
        assertEquals(string(R.string.offline_mode_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(DesktopFragment.class, BoxSide.visibleTab(app).getClass());
    }
}
