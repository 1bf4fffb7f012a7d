package com.wellelia.cloud.circles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.sharecircle.CreateShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleListActivity;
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

    /** The popup menu of the circle list's add button, opened. */
    private static PopupWindow moreMenu(AppDriver app) {
        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Jobs 1-3: the circle list fetches the circle token, then lists my circles; its display
     * switches between big pictures and thumbnails; a circle is created (not with an empty name)
     * and the list shows it.
     */
    @Test
    public void listsMyCirclesSwitchesTheDisplayAndCreatesOne() throws Exception {
        AppDriver app = CircleSteps.signIn();
        CircleSteps.openCircles(app);
        ShareCircleListActivity list = (ShareCircleListActivity) app.current();
        assertNotNull(StandIns.data().circleTokens.get(AccountPreferences.getInstance().getShareCircleToken()));
        assertTrue(app.texts().toString(), app.texts().contains("你有2个圈！"));
        CircleSteps.row(app, "Family");
        CircleSteps.row(app, "Carol's circle");
        app.screenshot(new File("target/shots/circles/list-cards.png"));

        PopupWindow menu = moreMenu(app);
        TextView mode = menu.getContentView().findViewById(R.id.circle_mode);
        assertEquals("缩略图预览", mode.getText().toString());
        mode.performClick();
        app.run(300);
        assertEquals(16385, AccountPreferences.getInstance().getShareCircleShowType());
        assertEquals(R.id.icon_iv, CircleSteps.row(app, "Family").findViewById(R.id.icon_iv).getId());
        app.screenshot(new File("target/shots/circles/list-rows.png"));
        assertEquals("大图预览", ((TextView) moreMenu(app).getContentView().findViewById(R.id.circle_mode)).getText().toString());

        menu.getContentView().findViewById(R.id.circle_add).performClick();
        app.run(1000);
        CreateShareCircleActivity create = (CreateShareCircleActivity) app.current();
        assertTrue(app.texts().toString(), app.texts().contains("你已创建1个圈,还可以创建4个哦！"));
        app.screenshot(new File("target/shots/circles/create.png"));
        ((EditText) app.view(R.id.name_et)).setText("   ");
        app.view(R.id.complete_btn).performClick();
        app.run(500);
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertEquals(2, StandIns.data().circles.size());
        ((EditText) app.view(R.id.name_et)).setText("Friends");
        app.view(R.id.complete_btn).performClick();
        app.run(1000);
        assertTrue(create.isFinishing());
        StandInData.Circle created = StandIns.data().circles.get(2);
        assertEquals("Friends", created.name);
        assertEquals(9, StandIns.data().circleRole(created, "10001"));
        CircleSteps.returnResult(app, create, list);
        assertTrue(app.texts().toString(), app.texts().contains("你有3个圈！"));
        CircleSteps.row(app, "Friends");
    }

    /** Job 4: a circle opens on its files. */
    @Test
    public void browsesACircle() throws Exception {
        AppDriver app = CircleSteps.signIn();
        CircleSteps.openCircles(app);
        CircleSteps.tapRow(app, "Family");
        assertEquals(ShareCircleActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/circles/circle.png"));
        assertTrue(app.texts().toString(), app.texts().contains("notes.txt"));
    }
}
