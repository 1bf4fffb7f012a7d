package com.wellelia.cloud.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.adapter.netdisk.PhotoViewPagerAdapter;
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

    /**
     * The colour at the middle of what a view draws, drawn twice so that a cross-fade begun by the
     * first drawing has ended.
     */
    private static int colour(AppDriver app, ImageView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        app.run(400);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    private static void assertColour(AppDriver app, int expected, ImageView view) {
        assertTrue("no picture in " + view, view.getDrawable() != null);
        int actual = colour(app, view);
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), near(expected, actual));
    }

    private static PhotoView photo(ViewPager pager, int position) {
        return ((PhotoViewPagerAdapter) pager.getAdapter()).getFragment(pager, position).getView().findViewById(R.id.photo_view);
    }

    /** The width the photo is drawn at. */
    private static float shownWidth(PhotoView photo) {
        android.graphics.RectF rect = new android.graphics.RectF(photo.getDrawable().getBounds());
        photo.getImageMatrix().mapRect(rect);
        return rect.width();
    }

    /** A finger down and up in the middle of the view, at this time after the first. */
    private static void tap(View view, long at) {
        long t = android.os.SystemClock.uptimeMillis() + at;
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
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
        MediaDriver.writeImage(new File(MediaDriver.HOME, "Photos/c.jpg"), Color.BLUE);
        AppDriver app = MediaDriver.openNetdisk();
        ImageView folderIcon = MediaDriver.item(app, "Photos").findViewById(R.id.netdisk_file_icon);
        assertColour(app, 0xFFD81B60, folderIcon);

        MediaDriver.item(app, "Photos").performClick();
        app.run(2500);
        app.screenshot(new File("target/screens/media-thumbnails.png"));
        assertColour(app, Color.RED, MediaDriver.item(app, "a.jpg").findViewById(R.id.netdisk_file_icon));
        assertColour(app, Color.GREEN, MediaDriver.item(app, "b.jpg").findViewById(R.id.netdisk_file_icon));
        assertColour(app, 0xFF8D6E63, MediaDriver.item(app, "broken.jpg").findViewById(R.id.netdisk_file_icon));

        MediaDriver.item(app, "b.jpg").performClick();
        app.run(2500);
        assertEquals(PhotoViewActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/media-photo.png"));
        assertTrue(app.texts().toString(), app.texts().contains("2/4"));
        ViewPager pager = MediaDriver.findOf(app.current().getWindow().getDecorView(), ViewPager.class);
        PhotoView photo = photo(pager, 1);
        assertColour(app, Color.GREEN, photo);

        // A double tap zooms in, the turn button turns the photo a quarter.
        float fitted = shownWidth(photo);
        tap(photo, 0);
        tap(photo, 150);
        assertEquals(2 * fitted, shownWidth(photo), 1);
        MediaDriver.text(app, "旋转").performClick();
        float[] m = new float[9];
        photo.getImageMatrix().getValues(m);
        assertEquals(0, m[android.graphics.Matrix.MSCALE_X], 0.01);

        // The next photo can't be shown (the error image), the next after it can; then back.
        pager.setCurrentItem(2);
        app.run(1500);
        assertTrue(app.texts().toString(), app.texts().contains("3/4"));
        assertColour(app, 0xFF8D6E63, photo(pager, 2));
        pager.setCurrentItem(3);
        app.run(1500);
        assertTrue(app.texts().toString(), app.texts().contains("4/4"));
        assertColour(app, Color.BLUE, photo(pager, 3));
        pager.setCurrentItem(0);
        app.run(1500);
        assertTrue(app.texts().toString(), app.texts().contains("1/4"));
        assertColour(app, Color.RED, photo(pager, 0));
    }
}
