package com.wellelia.cloud.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.activity.sharecircle.ShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleListActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The share circles: listing, creating, browsing, searching, sharing files into them and out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CirclesTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** Job 1: the circle list fetches the token, then lists my circles; a circle opens on its files. */
    @Test
    public void listsMyCirclesAndOpensOne() throws Exception {
        AppDriver app = CircleSteps.signIn();
        CircleSteps.openCircles(app);
        assertEquals(ShareCircleListActivity.class, app.current().getClass());
        assertNotNull(StandIns.data().circleTokens.get(AccountPreferences.getInstance().getShareCircleToken()));
        assertTrue(app.texts().toString(), app.texts().contains("你有2个圈！"));
        app.screenshot(new File("target/shots/circles/list.png"));
        CircleSteps.tapRow(app, "Family");
        assertEquals(ShareCircleActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/circles/circle.png"));
        assertTrue(app.texts().toString(), app.texts().contains("notes.txt"));
    }
}
