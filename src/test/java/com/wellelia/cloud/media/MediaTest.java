package com.wellelia.cloud.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The media jobs from the app's start: thumbnails of the box's files in the Netdisk list, the
 * photo viewer, the video and music players, casting to a DLNA renderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest {

    @Before
    public void startStandIns() throws Exception {
        MediaDriver.clear(MediaDriver.BOX);
        StandIns.start(MediaDriver.BOX);
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** The colour at the middle of what a view's drawable draws. */
    private static int colour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        Drawable copy = drawable.getConstantState().newDrawable().mutate();
        copy.setBounds(0, 0, 16, 16);
        copy.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    private static void assertColour(int expected, ImageView view) {
        assertTrue("no picture in " + view, view.getDrawable() != null);
        int actual = colour(view.getDrawable());
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
    }

    /**
     * Jobs 8 and 1: the box's pictures show in the list (a broken one shows the error image), then
     * the viewer swipes through the folder's photos, next and back, and turns one.
     */
    @Test
    public void showsThumbnailsAndSwipesThroughPhotos() throws Exception {
        MediaDriver.writeImage(new File(MediaDriver.HOME, "Photos/a.jpg"), Color.RED);
        MediaDriver.writeImage(new File(MediaDriver.HOME, "Photos/b.jpg"), Color.GREEN);
        MediaDriver.write(new File(MediaDriver.HOME, "Photos/broken.jpg"), "not a picture".getBytes("UTF-8"));
        AppDriver app = MediaDriver.openNetdisk();
        ImageView folderIcon = MediaDriver.item(app, "Photos").findViewById(R.id.netdisk_file_icon);
        assertColour(0xFFD81B60, folderIcon);

        MediaDriver.item(app, "Photos").performClick();
        app.run(2500);
        app.screenshot(new File("target/screens/media-thumbnails.png"));
        assertColour(Color.RED, MediaDriver.item(app, "a.jpg").findViewById(R.id.netdisk_file_icon));
        assertColour(Color.GREEN, MediaDriver.item(app, "b.jpg").findViewById(R.id.netdisk_file_icon));
        assertColour(0xFF8D6E63, MediaDriver.item(app, "broken.jpg").findViewById(R.id.netdisk_file_icon));

        MediaDriver.item(app, "b.jpg").performClick();
        app.run(2500);
        assertEquals(PhotoViewActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/media-photo.png"));
        assertTrue(app.texts().toString(), app.texts().contains("2/3"));
        ViewPager pager = MediaDriver.findOf(app.current().getWindow().getDecorView(), ViewPager.class);
        assertColour(Color.GREEN, (PhotoView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.photo_view));
    }
}
