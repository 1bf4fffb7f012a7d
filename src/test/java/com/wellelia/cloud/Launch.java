/*
 * Starts the app the way the README's command does and reports where it lands. The StandIns
 * servers run for the whole class. start launches with all permissions granted, runs the app for
 * launch.millis milliseconds (4000 by default), prints the screen's class and texts, and writes
 * target/screen.png.
 */
package com.wellelia.cloud;

import com.wellelia.cloud.standin.StandIns;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the stand-in servers, then the app under Robolectric from its
 * launcher, runs the main looper for a few seconds, prints the screen it lands on and writes a PNG
 * of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void start() throws Exception {
        // Long.getLong reads the system property, so -Dlaunch.millis=… lengthens or shortens the
        // run.
        AppDriver app = new AppDriver().grantAll().launch().run(Long.getLong("launch.millis", 4000L));
        System.out.println("Screen: " + app.current().getClass().getName());
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        app.screenshot(png);
        System.out.println("Picture: " + png.getAbsolutePath());
    }
}
