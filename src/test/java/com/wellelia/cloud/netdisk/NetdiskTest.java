package com.wellelia.cloud.netdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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

    /** Jobs 1 and 2: the home folder, a folder in it and back, the family circle, a USB partition; sort; grid. */
    @Test
    public void browsesSortsAndSwitchesToGrid() throws IOException {
        new File(HOME, "Photos/empty").mkdirs();
        NetdiskDriver.write(new File(HOME, "Photos/a.jpg"), "jpeg");
        NetdiskDriver.write(new File(HOME, "notes.txt"), "hello");
        NetdiskDriver.write(new File(HOME, "big.txt"), "hello, a longer text");
        NetdiskDriver.write(new File(BOX, "public/family.txt"), "family");
        NetdiskDriver.write(new File(BOX, "usb/udisk1/movie.mp4"), "mp4");
        AppDriver app = NetdiskDriver.openNetdisk();
        app.screenshot(new File("target/screens/netdisk.png"));
        List<String> home = NetdiskDriver.names(app);
        home.remove("*usb-udisk1*");
        assertEquals(Arrays.asList("Photos", "big.txt", "notes.txt"), home);

        NetdiskDriver.tap(app, "Photos");
        assertEquals(Arrays.asList("empty", "a.jpg"), NetdiskDriver.names(app));
        NetdiskDriver.tap(app, "empty");
        assertEquals(View.VISIBLE, NetdiskDriver.shown(app, R.id.emptyView).getVisibility());
        app.current().onBackPressed();
        app.run(500);
        app.current().onBackPressed();
        app.run(1000);
        assertEquals(Arrays.asList("*usb-udisk1*", "Photos", "big.txt", "notes.txt"), NetdiskDriver.names(app));

        NetdiskDriver.click(app, R.id.rightBtn1);
        NetdiskDriver.click(app, R.id.sort_by_size);
        app.run(1000);
        List<String> bySize = NetdiskDriver.names(app);
        assertTrue(bySize.toString(), bySize.indexOf("notes.txt") < bySize.indexOf("big.txt"));
        NetdiskDriver.click(app, R.id.rightBtn1);
        NetdiskDriver.click(app, R.id.show_mode_switch);
        app.run(500);
        assertTrue(((RecyclerView) NetdiskDriver.shown(app, R.id.list)).getLayoutManager() instanceof GridLayoutManager);
        NetdiskDriver.click(app, R.id.rightBtn1);
        NetdiskDriver.click(app, R.id.show_mode_switch);
        app.run(500);

        NetdiskDriver.tap(app, app.current().getString(R.string.home_folder));
        assertEquals(Arrays.asList("family.txt"), NetdiskDriver.names(app));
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
