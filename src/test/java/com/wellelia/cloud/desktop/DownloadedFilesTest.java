/*
 * Checks the file manager's downloaded page: files written to the category paths that PathUtils
 * gives for a box and for the share circle must appear under the matching row. boxes finds the
 * page's RecyclerView through its fragment, and open taps the row that shows a given text. Both
 * need the file manager's downloaded page to be the current screen, and both fail with an
 * AssertionError otherwise.
 */
package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.desktop.filemanager.LocalFileListActivity;
import com.wellelia.cloud.activity.desktop.filemanager.PCSDownloadedActivity;
import com.wellelia.cloud.fragment.desktop.filemanager.LocalDownloadedManagerFragment;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfer.PathUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DownloadedFilesTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** The rows of the downloaded page: one per box downloaded from, and the share circles. */
    static RecyclerView boxes(AppDriver app) {
        // Only the activity's top-level fragments are searched, and the first
        // LocalDownloadedManagerFragment found supplies the list.
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocalDownloadedManagerFragment) {
                return fragment.getView().findViewById(R.id.recyclerView);
            }
        }
        throw new AssertionError("no downloaded page");
    }

    static void open(AppDriver app, String row) {
        RecyclerView rows = boxes(app);
        // Only laid-out rows are searched, so a row scrolled off screen counts as missing.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Views.textsOf(rows.getChildAt(i)).contains(row)) {
                rows.getChildAt(i).performClick();
                app.run(500);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /**
     * The file manager's downloaded page lists the boxes and the share circles files were
     * downloaded from, and each one's files by category (a category with nothing downloaded says
     * so).
     */
    @Test
    public void listsTheFilesDownloadedFromEachBoxAndCircle() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver app = AppDriver.signIn();
        // files the downloads put in the phone's storage earlier
        String userId = AccountPreferences.getInstance().getUserId();
        // The path for "1" and the share circle's path each get one picture in their image folder,
        // so each row must show only its own file.
        CategoriesTest.picture(new File(PathUtils.getCategoryPath(userId, "1", MediaTypes.MediaType.image), "sunset.png"), Color.RED);
        CategoriesTest.picture(new File(PathUtils.getCategoryPath(userId, PathUtils.getShareCircleName(), MediaTypes.MediaType.image), "party.png"), Color.BLUE);
        LocalFilesTest.openDesktopItem(app, "文件管理");
        ((ViewPager) app.view(R.id.pager)).setCurrentItem(2);
        app.run(300);
        // The rows come in this order, with the share circle first, and the box row shows the
        // box's name.
        assertEquals(Arrays.asList("共享圈", "Family Box"), Views.textsOf(boxes(app)));

        open(app, "Family Box");
        assertEquals(PCSDownloadedActivity.class, app.current().getClass());
        // Nothing was downloaded as video, so this category opens an empty LocalFileListActivity.
        app.view(R.id.type_video).performClick();
        app.run(500);
        assertEquals(LocalFileListActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("此文件夹为空"));
        app.current().finish();
        app.run(200);
        app.view(R.id.type_image).performClick();
        app.run(500);
        assertTrue(app.texts().toString(), app.texts().contains("sunset.png"));
        app.current().finish();
        app.run(200);
        // Two finishes close the image list and then the box's downloaded screen, which returns to
        // the page the next open searches.
        app.current().finish();
        app.run(200);

        open(app, "共享圈");
        app.view(R.id.type_image).performClick();
        app.run(500);
        // The circle's image list must not include the box's picture.
        assertTrue(app.texts().toString(), app.texts().contains("party.png") && !app.texts().contains("sunset.png"));
    }
}
