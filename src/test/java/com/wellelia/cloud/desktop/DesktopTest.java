package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DesktopTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    static AppDriver signIn() {
        AppDriver app = new AppDriver().grantAll().launch().run(1500);
        ViewPager pages = app.view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);
        ((EditText) app.view(R.id.et_username)).setText("13800000001");
        ((EditText) app.view(R.id.et_pwd)).setText("wellelia01");
        app.view(R.id.btn_login).performClick();
        return app.run(3000);
    }

    @Test
    public void desktop() throws Exception {
        new File("target/box/usb/UDISK").mkdirs();
        AppDriver app = signIn();
        assertEquals(MainActivity.class, app.current().getClass());
        app.run(1000);
        app.screenshot(new File("target/shots/desktop.png"));
        System.out.println("TEXTS " + app.texts());
        android.widget.GridView grid = app.view(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            grid.performItemClick(null, i, i);
            app.run(800);
            System.out.println("ITEM " + i + " " + ((com.wellelia.cloud.domain.DesktopBean.DesktopItem) grid.getAdapter().getItem(i)).name + " -> " + app.current() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            if (app.current() != null && !(app.current() instanceof MainActivity)) {
                app.screenshot(new File("target/shots/item" + i + ".png"));
                app.current().finish();
                app.run(200);
            }
        }
    }

    /** The texts of the text views in a view. */
    static java.util.List<String> textsOf(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
