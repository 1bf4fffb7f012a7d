/*
 * Walks a box that is not yet set up through initialisation. The test marks box 0 in the shared
 * StandIns data as uninitialised and signs in. It then follows the screens from the disk count to
 * the mode choice, the format prompt and the initialising screen. It checks both the screens the
 * app shows and the init_mode and init_code the app writes back into the same box object.
 */
package com.wellelia.cloud;

import static com.wellelia.cloud.AppDriver.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.initialize.ChooseDiskModeActivity;
import com.wellelia.cloud.activity.initialize.InitializeDeviceActivity;
import com.wellelia.cloud.activity.initialize.WaitDiskActivity;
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
 * Setting up a new box: its admin signs in, counts its disks, chooses the disk
 * mode, has the disks formatted and lands on the home screen when the box is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxInitTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void theAdminSetsUpANewBoxWithOneDiskAsLvm() {
        // Marks box 0 as not set up (init_code 1, progress 0, init_mode "-1"). This object is
        // kept, so the values the app writes back can be read later.
        StandInData.Box box = StandIns.data().boxes.get(0);
        box.init_code = 1;
        box.init_progress = 0;
        box.init_mode = "-1";
        AppDriver app = signIn();
        // The welcome screen goes on by itself after 5 s.
        app.run(1000);
        assertEquals(WaitDiskActivity.class, app.current().getClass());
        // check_hd_count is formatted with 1, the one disk this box reports.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_hd_count, 1),
                ((TextView) app.view(R.id.hdCount_tv)).getText().toString());
        app.view(R.id.next_btn).performClick();
        app.run(300);
        assertEquals(ChooseDiskModeActivity.class, app.current().getClass());

        // RAID1 needs two disks.
        app.view(R.id.raid1_mode_layout).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_hard_disk_mode_raid1_require),
                ShadowToast.getTextOfLatestToast());
        // After RAID1 is refused, confirming goes on with LVM; the format_disk_tip dialog must be
        // accepted before formatting starts, and the box's init_mode then ends as "0".
        app.view(R.id.confirm_btn).performClick();
        app.run(300);
        DialogFragment format = BoxSide.dialog(app, "format_disk_tip");
        assertNotNull(format);
        BoxSide.click(format, R.id.confirm_btn);
        app.run(1000);
        assertEquals(InitializeDeviceActivity.class, app.current().getClass());
        assertEquals("0", box.init_mode);

        // Once the box reports init_code 0, the initialising screen gives way to MainActivity.
        app.run(5000);
        assertEquals(MainActivity.class, app.current().getClass());
        assertEquals(0, box.init_code);
    }
}
