package com.wellelia.cloud.netdisk;

import static org.junit.Assert.assertTrue;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Netdisk tab's jobs over the box's folder (target/box), from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NetdiskTest {
    static final File BOX = new File("target/box");
    static final File HOME = new File(BOX, "home/13800000001");

    @Before
    public void startStandIns() throws Exception {
        NetdiskDriver.clear(BOX);
        StandIns.start(BOX);
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void browsesTheHomeFolder() throws IOException {
        new File(HOME, "Photos").mkdirs();
        NetdiskDriver.write(new File(HOME, "notes.txt"), "hello");
        AppDriver app = NetdiskDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        app.run(3000);
        app.screenshot(new File("target/screens/netdisk.png"));
        assertTrue(app.texts().toString(), app.texts().contains("Photos"));
        assertTrue(app.texts().toString(), app.texts().contains("notes.txt"));
    }
}
