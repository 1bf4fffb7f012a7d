/*
 * Checks that a fresh install goes from the splash to the guide, that the guide's last page leads
 * to login, and that a second launch goes straight to login because the guide is shown once.
 */
package com.wellelia.cloud;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.wellelia.cloud.activity.GuideActivity;
import com.wellelia.cloud.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: a fresh install goes from the splash to the guide, and from there to login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsTheGuideOnceThenLogin() {
        // grantAll grants permissions before the first launch. The two-second run covers the
        // splash delay.
        AppDriver app = new AppDriver().grantAll().launch().run(2000);
        assertEquals(GuideActivity.class, app.current().getClass());

        ViewPager pages = app.view(R.id.vp_guide);
        // The start button is pressed on the guide's last page, whose index is the adapter count
        // minus one.
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(500);
        assertEquals(LoginActivity.class, app.current().getClass());

        // A new launch without grantAll shows that the guide is not shown again.
        AppDriver again = new AppDriver().launch().run(2000);
        assertEquals(LoginActivity.class, again.current().getClass());
    }
}
