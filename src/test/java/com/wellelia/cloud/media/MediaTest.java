/*
 * End-to-end media tests over the box's files: thumbnails and the photo viewer, the video player
 * and opening a file in another app, background music with a playlist, and casting to a registered
 * UPnP TV. The setup clears static state that Robolectric would otherwise carry between tests,
 * empties the box folder and starts StandIns. The teardown stops StandIns and removes any
 * registered devices. Playback is faked through ShadowMediaPlayer. decoder sets a duration per
 * file and an error for broken files, and it collects every player created. The tests then read
 * the last player and its data source. until polls the app, and fetch makes the HTTP request a TV
 * would, to check that a cast URL really serves the file.
 */
package com.wellelia.cloud.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.DLNAControllerActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.activity.task.DLNAAudioActivity;
import com.wellelia.cloud.view.VideoSeekBar;
import com.wellelia.cloud.adapter.netdisk.PhotoViewPagerAdapter;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.standin.StandIns;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The media jobs from the app's start: thumbnails of the box's files in the Netdisk list, the
 * photo viewer, the video and music players, casting to a DLNA renderer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest {

    /** The hardware id of the box of the stand-in data. */
    static final String BOX_ID = "WLC0001A2B3C";

    @Before
    public void startStandIns() throws Exception {
        // The sandbox keeps static state from test to test: a new phone has no DLNA manager yet.
        java.lang.reflect.Field manager = DlnaManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        // The pipe client's DDNS entry for BOX_ID is reset before and after every test, so an
        // entry set during one test's sign-in does not reach the next.
        ArsPipeClient.getInstance().setDdns(BOX_ID, "", "");
        // Emptying the box first keeps earlier tests' files out of the lists; the photo test's 2/4
        // count relies on exactly four files.
        MediaDriver.clear(MediaDriver.BOX);
        StandIns.start(MediaDriver.BOX);
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
        // Every registered device is removed so a TV added by one test is not found by another;
        // the cast test expects no device at first.
        for (Device device : AndroidUpnpServiceImpl.registry().getDevices()) {
            AndroidUpnpServiceImpl.registry().removeDevice(device);
        }
        ArsPipeClient.getInstance().setDdns(BOX_ID, "", "");
    }

    /**
     * The colour at the middle of what a view draws, drawn twice so that a cross-fade begun by the
     * first drawing has ended.
     */
    private static int colour(AppDriver app, ImageView view) {
        // The bitmap takes the view's size, so the view must already be laid out with a nonzero
        // width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        app.run(400);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Each channel may differ by less than 24. For example, expected FF0000 against a JPEG's
     * F81004 passes with differences of 7, 16 and 4.
     */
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
        // The page's fragment must already have its view, so the page asked for has to be created
        // by the pager.
        return ((PhotoViewPagerAdapter) pager.getAdapter()).getFragment(pager, position).getView().findViewById(R.id.photo_view);
    }

    /** The width the photo is drawn at. */
    private static float shownWidth(PhotoView photo) {
        // Mapping the drawable's bounds through the image matrix gives the rectangle actually
        // drawn, so its width follows any zoom.
        android.graphics.RectF rect = new android.graphics.RectF(photo.getDrawable().getBounds());
        photo.getImageMatrix().mapRect(rect);
        return rect.width();
    }

    /** A finger down and up in the middle of the view, at this time after the first. */
    private static void tap(View view, long at) {
        // Both events use t as their down time and the up comes 50 ms later; shifting t by at lets
        // two calls 150 ms apart form a double tap.
        long t = android.os.SystemClock.uptimeMillis() + at;
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The box's pictures show in the list (a broken one shows the error image), then
     * the viewer swipes through the folder's photos, next and back, and turns one.
     */
    @Test
    public void showsThumbnailsAndSwipesThroughPhotos() throws Exception {
        // The four files in name order are a, b, broken, c, so b is page 2 of 4, the broken file
        // is page 3, and c is the last page.
        MediaDriver.writeImage(new File(MediaDriver.HOME, "Photos/a.jpg"), Color.RED);
        MediaDriver.writeImage(new File(MediaDriver.HOME, "Photos/b.jpg"), Color.GREEN);
        MediaDriver.write(new File(MediaDriver.HOME, "Photos/broken.jpg"), "not a picture".getBytes("UTF-8"));
        MediaDriver.writeImage(new File(MediaDriver.HOME, "Photos/c.jpg"), Color.BLUE);
        AppDriver app = MediaDriver.openNetdisk();
        ImageView folderIcon = Views.item(app, "Photos").findViewById(R.id.netdisk_file_icon);
        // The folder's own icon is checked by colour before the folder is opened.
        assertColour(app, 0xFFD81B60, folderIcon);

        Views.item(app, "Photos").performClick();
        app.run(2500);
        app.screenshot(new File("target/screens/media-thumbnails.png"));
        // Each thumbnail comes from the box file's own pixels, while the undecodable file shows
        // the error image's colour.
        assertColour(app, Color.RED, Views.item(app, "a.jpg").findViewById(R.id.netdisk_file_icon));
        assertColour(app, Color.GREEN, Views.item(app, "b.jpg").findViewById(R.id.netdisk_file_icon));
        assertColour(app, 0xFF8D6E63, Views.item(app, "broken.jpg").findViewById(R.id.netdisk_file_icon));

        Views.item(app, "b.jpg").performClick();
        app.run(2500);
        assertEquals(PhotoViewActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/media-photo.png"));
        // The viewer counts the broken file as a page too, which makes b.jpg the second of four.
        assertTrue(app.texts().toString(), app.texts().contains("2/4"));
        ViewPager pager = MediaDriver.findOf(app.current().getWindow().getDecorView(), ViewPager.class);
        PhotoView photo = photo(pager, 1);
        assertColour(app, Color.GREEN, photo);

        // A double tap zooms in, the turn button turns the photo a quarter.
        float fitted = shownWidth(photo);
        // Taps at 0 and 150 ms form a double tap, and the zoom must double the fitted width to
        // within one pixel.
        tap(photo, 0);
        tap(photo, 150);
        assertEquals(2 * fitted, shownWidth(photo), 1);
        Views.text(app, "旋转").performClick();
        float[] m = new float[9];
        photo.getImageMatrix().getValues(m);
        // After a quarter turn the matrix holds cos 90° at MSCALE_X, so it reads zero within 0.01.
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

    /**
     * A box video plays from the Netdisk list (the phone's player decodes a 90 s video),
     * pauses, seeks to the middle; then it opens in another app, which at first the phone lacks.
     */
    @Test
    public void playsAVideoAndOpensItInAnotherApp() throws Exception {
        // The file only holds text; the provider reports 90000 ms for any source, and the listener
        // keeps every player made, so the last one is the video's.
        MediaDriver.write(new File(MediaDriver.HOME, "Movies/clip.mp4"), "a video of 90 s".getBytes("UTF-8"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppDriver app = MediaDriver.openNetdisk();
        Views.item(app, "Movies").performClick();
        app.run(1500);

        Views.item(app, "clip.mp4").performClick();
        app.run(1500);
        assertEquals(VideoPlayerActivity.class, app.current().getClass());
        MediaPlayer player = players.get(players.size() - 1);
        String uri = app.lastStarted().getStringExtra("uri");
        assertTrue(uri, uri.startsWith("http://127.0.0.1:5499/home/13800000001/Movies/clip.mp4?"));
        assertEquals(DataSource.toDataSource(uri), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // At least one second of position after the 1500 ms wait shows that playback really
        // advanced.
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 1000);

        // A tap on the video brings up its controls.
        View screen = ((ViewGroup) app.current().findViewById(android.R.id.content)).getChildAt(0);
        // A single ACTION_DOWN is enough to bring up the controls, which open in a separate
        // window; that window is found by scanning all windows for the play/pause id.
        long down = android.os.SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
        app.run(100);
        View controls = null;
        for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.current().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(R.id.media_controller_play_pause) != null) {
                controls = window;
            }
        }
        VideoSeekBar bar = controls.findViewById(R.id.media_controller_seek_bar);
        controls.findViewById(R.id.media_controller_play_pause).performClick();
        app.run(1000);
        assertFalse(player.isPlaying());
        // The position read right after pausing must be unchanged a second later.
        int paused = player.getCurrentPosition();
        app.run(1000);
        assertEquals(paused, player.getCurrentPosition());

        // A second touch, later in event time, brings up the controls again before the seek bar is
        // used.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 3000, MotionEvent.ACTION_DOWN, 300, 300, 0));
        app.run(100);
        // Laying the bar out 1000 px wide makes x = 500 the middle: half of 90000 ms is 45000, and
        // the 45000 to 50000 window allows for playback after the seek.
        bar.layout(0, 0, 1000, 40);
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 20, 0));
        app.run(500);
        assertTrue(player.isPlaying());
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() >= 45000 && player.getCurrentPosition() < 50000);

        app.current().finish();
        app.run(500);
        // A long press opens the row's actions, and action_5 leads to the dialog with the
        // open-by-other button.
        Views.item(app, "clip.mp4").performLongClick();
        app.run(300);
        Views.shown(app, R.id.action_5).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.open_by_other_btn).performClick();
        // No installed activity can view the file yet, so the button only shows a toast.
        assertEquals("无法在手机上查看此文件", ShadowToast.getTextOfLatestToast());

        ComponentName otherPlayer = new ComponentName("com.example.player", "com.example.player.PlayerActivity");
        ShadowPackageManager packages = shadowOf(app.current().getPackageManager());
        packages.addActivityIfNotPresent(otherPlayer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        packages.addIntentFilterForActivity(otherPlayer, filter);
        ShadowDialog.getLatestDialog().findViewById(R.id.open_by_other_btn).performClick();
        Intent opened = shadowOf(app.current()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The type video/mp4 matches the file's .mp4 name.
        assertEquals("video/mp4", opened.getType());
        // The box is on the phone's LAN: its LAN address, port 80.
        assertTrue(opened.getDataString(), opened.getDataString().startsWith("http://127.0.0.4:80/home/13800000001/Movies/clip.mp4?dveid="));
    }

    /** Runs the app until the condition holds (at most 10 s). */
    static void until(AppDriver app, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each 100 ms step, for at most 100 steps or 10 s; the
        // final assert checks it once more after the last step.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            app.run(100);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** The URL or path a player was given. */
    static String source(DataSource source) {
        try {
            // DataSource gives no getter here, so its private dataSource field is read by
            // reflection, and any reflection failure is rethrown unchecked.
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone's decoder: each track lasts 10 s; a file called broken can't be decoded (the error
     * comes as soon as it starts).
     */
    static List<MediaPlayer> decoder() {
        // The provider and the create listener are static on ShadowMediaPlayer, so each call
        // replaces what an earlier test set; every source lasts 10000 ms, and one whose URL
        // contains "broken" fails 100 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            if (source(source).contains("broken")) {
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            return info;
        });
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private static String playing(List<MediaPlayer> players) {
        MediaPlayer player = players.get(players.size() - 1);
        String source = source(shadowOf(player).getDataSource());
        // The file name lies between the last '/' and the first '?', so the source must contain a
        // '?'. For example, ".../Music/two.mp3?x" on a playing player gives "two.mp3 playing".
        return source.substring(source.lastIndexOf('/') + 1, source.indexOf('?')) + (player.isPlaying() ? " playing" : " stopped");
    }

    /**
     * A box song plays with the folder's songs as its playlist; in list order the next song
     * follows when one ends; next and previous; the loop modes; a song that can't be decoded
     * shows an error; the music goes on after leaving the player.
     */
    @Test
    public void playsMusicInTheBackgroundThroughAPlaylist() throws Exception {
        MediaDriver.write(new File(MediaDriver.HOME, "Music/one.mp3"), "song one".getBytes("UTF-8"));
        MediaDriver.write(new File(MediaDriver.HOME, "Music/two.mp3"), "song two".getBytes("UTF-8"));
        MediaDriver.write(new File(MediaDriver.HOME, "Music/x-broken.mp3"), "no song".getBytes("UTF-8"));
        // The songs sort as one, two, x-broken, so list order moves from one to two and "next"
        // from two reaches the broken file.
        List<MediaPlayer> players = decoder();
        AppDriver app = MediaDriver.openNetdisk().oneServiceEach();
        Views.item(app, "Music").performClick();
        app.run(1500);

        Views.item(app, "one.mp3").performClick();
        // Nothing can be read from the players until the first one has been created.
        until(app, () -> !players.isEmpty());
        assertEquals(AudioPlayerActivity.class, app.current().getClass());
        assertEquals("one.mp3 playing", playing(players));
        assertEquals("one.mp3", ((TextView) app.view(R.id.audio_song_name)).getText().toString());
        app.screenshot(new File("target/screens/media-audio-player.png"));

        // Random (the first setting), then single, then list order.
        app.view(R.id.audio_play_mode).performClick();
        assertEquals("单曲循环", ShadowToast.getTextOfLatestToast());
        app.view(R.id.audio_play_mode).performClick();
        assertEquals("顺序播放", ShadowToast.getTextOfLatestToast());
        // The main looper is idled in 500 ms steps, up to 30 s, until the 10 s first song ends and
        // list order starts the second.
        for (int i = 0; i < 60 && playing(players).startsWith("one"); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertEquals("two.mp3 playing", playing(players));
        assertEquals("two.mp3", ((TextView) app.view(R.id.audio_song_name)).getText().toString());

        app.view(R.id.next_btn).performClick();
        // The broken song's scheduled error shows an AlertDialog, and the test waits for that
        // dialog before reading its text.
        until(app, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.app.Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(MediaDriver.texts(error.getWindow().getDecorView()).toString(),
                MediaDriver.texts(error.getWindow().getDecorView()).contains("未知媒体错误"));
        error.dismiss();
        // Once the error is dismissed, previous must go back to two.mp3 and play it.
        app.view(R.id.pre_btn).performClick();
        app.run(500);
        assertEquals("two.mp3 playing", playing(players));

        // Leaving the player must not stop the music: the last player still plays two.mp3.
        app.current().onBackPressed();
        app.run(500);
        assertFalse(app.current() instanceof AudioPlayerActivity);
        assertEquals("two.mp3 playing", playing(players));
    }

    /** A TV in the living room: a renderer with AVTransport and RenderingControl. */
    static Device tv() {
        // The TV has a name, a UDN and two service types; the cast tests look both services up by
        // type to read transport state, URI, position and volume.
        return new Device("客厅电视", "uuid:living-room-tv",
                new UDAServiceType("AVTransport"), new UDAServiceType("RenderingControl"));
    }

    /**
     * The song playing is cast to the TV (not while the TV is off), then the TV is remote-controlled: pause, play, volume, seek, the
     * TV going off, leaving the cast.
     */
    @Test
    public void castsASongToTheTvAndControlsIt() throws Exception {
        MediaDriver.write(new File(MediaDriver.HOME, "Music/one.mp3"), "song one".getBytes("UTF-8"));
        List<MediaPlayer> players = decoder();
        AppDriver app = MediaDriver.openNetdisk().oneServiceEach();
        Views.item(app, "Music").performClick();
        app.run(1500);
        Views.item(app, "one.mp3").performClick();
        until(app, () -> !players.isEmpty());
        app.run(500);
        // rightBtn1 opens a popup whose DLNA item is found across windows; with no device
        // registered the app shows a toast instead of a list.
        Views.shown(app, R.id.rightBtn1).performClick();
        app.run(300);
        MediaDriver.windowView(app, R.id.dlna_item).performClick();
        app.run(300);
        assertEquals("没有搜索到DLNA设备", ShadowToast.getTextOfLatestToast());

        Device tv = tv();
        // Once the TV is registered, the wait lets the app see it before the popup is opened
        // again.
        AndroidUpnpServiceImpl.registry().addDevice(tv);
        Service transport = tv.findService(new UDAServiceType("AVTransport"));
        Service rendering = tv.findService(new UDAServiceType("RenderingControl"));
        app.run(300);
        Views.shown(app, R.id.rightBtn1).performClick();
        app.run(300);
        MediaDriver.windowView(app, R.id.dlna_item).performClick();
        app.run(300);
        // The first row of the device chooser is the only registered TV.
        MediaDriver.pickInDialog(0);
        until(app, () -> app.current() instanceof DLNAControllerActivity && "PLAYING".equals(transport.getTransportState()));
        // The TV is sent the box's LAN URL, and fetching it with no range must give 200 and the
        // file's exact contents.
        assertTrue(transport.getTransportUri(), transport.getTransportUri().startsWith("http://127.0.0.4:80/home/13800000001/Music/one.mp3?dveid="));
        assertEquals("200 " + new String(java.nio.file.Files.readAllBytes(new File(MediaDriver.HOME, "Music/one.mp3").toPath()), "UTF-8"),
                fetch(transport.getTransportUri(), null));
        app.run(500);
        // Casting must stop the phone's own player.
        assertFalse(players.get(players.size() - 1).isPlaying());
        app.screenshot(new File("target/screens/media-dlna-controller.png"));
        assertTrue(app.texts().toString(), app.texts().contains("one.mp3"));
        assertTrue(app.texts().toString(), app.texts().contains("正在 客厅电视 上播放"));

        app.view(R.id.dlna_play_pause_btn).performClick();
        until(app, () -> "PAUSED_PLAYBACK".equals(transport.getTransportState()));
        app.run(300);
        app.view(R.id.dlna_play_pause_btn).performClick();
        until(app, () -> "PLAYING".equals(transport.getTransportState()));

        app.view(R.id.dlna_volume_up_btn).performClick();
        // Volume goes up to 55 and then back down to 50, which shows both buttons reach the
        // rendering service.
        until(app, () -> rendering.getVolume() == 55);
        app.run(300);
        app.view(R.id.dlna_volume_down_btn).performClick();
        until(app, () -> rendering.getVolume() == 50);

        // The TV has read the song: 3 minutes.
        transport.setTrackDurationMillis(180000);
        // Once the duration is set, the total time must show three minutes.
        until(app, () -> "00:03:00".equals(((TextView) app.view(R.id.time_total)).getText().toString()));
        long before = transport.getPositionMillis();
        app.view(R.id.dlna_seek_forward_btn).performClick();
        // Seeking forward must move the TV at least 29 s past where it was, and seeking back must
        // land more than 20 s before the later position.
        until(app, () -> transport.getPositionMillis() >= before + 29000);
        app.run(1500);
        long after = transport.getPositionMillis();
        app.view(R.id.dlna_seek_back_btn).performClick();
        until(app, () -> transport.getPositionMillis() < after - 20000);

        // Removing the TV makes the app's position polling fail, which it reports with a toast.
        AndroidUpnpServiceImpl.registry().removeDevice(tv);
        until(app, () -> "获取播放进度错误".equals(ShadowToast.getTextOfLatestToast()));

        // Shutdown must stop the transport and close the controller screen.
        app.view(R.id.shutdown_btn).performClick();
        until(app, () -> "STOPPED".equals(transport.getTransportState()) && !(app.current() instanceof DLNAControllerActivity));
        assertTrue(app.current().toString(), !(app.current() instanceof DLNAControllerActivity));
    }

    /**
     * The task centre's casting: the music can't be picked before a TV is; the TV
     * found is picked, then music, then a song of the box, which the TV plays; then a song of the
     * phone, which the TV fetches from the phone's file server (whole, from an offset, and a range
     * past its end, which gets nothing).
     */
    @Test
    public void castsToATvPickedInTheTaskCentre() throws Exception {
        MediaDriver.write(new File(MediaDriver.HOME, "Music/one.mp3"), "song one".getBytes("UTF-8"));
        // The phone's song sits in the app's external files folder and is added to the phone's
        // media, so the local music list can show it.
        File phoneSong = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Music/song.mp3");
        MediaDriver.write(phoneSong, "the phone's song".getBytes("UTF-8"));
        PhoneMedia.install().add(phoneSong);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        AppDriver app = MediaDriver.openNetdisk().oneServiceEach();
        Device tv = tv();
        Service transport = tv.findService(new UDAServiceType("AVTransport"));
        AndroidUpnpServiceImpl.registry().addDevice(tv);

        app.view(R.id.tab_item_more_view).performClick();
        app.run(1000);
        // The task centre is a DialogFragment tagged dialog_task_center; its DLNA button opens the
        // dialog_dlna_type picker.
        FragmentManager fragments = ((FragmentActivity) app.current()).getSupportFragmentManager();
        ((DialogFragment) fragments.findFragmentByTag("dialog_task_center")).getView().findViewById(R.id.dlna_btn).performClick();
        app.run(1000);
        View picker = ((DialogFragment) fragments.findFragmentByTag("dialog_dlna_type")).getView();
        picker.findViewById(R.id.music_btn).performClick();
        // Music cannot be picked before a device is, so a toast shows and nothing opens.
        assertEquals("请先选择投屏设备", ShadowToast.getTextOfLatestToast());
        TextView found = picker.findViewById(R.id.device_message);
        // The picker's message updates once discovery finds the registered TV.
        until(app, () -> "已发现1个播放设备，请选择".equals(found.getText().toString()));
        app.screenshot(new File("target/screens/media-dlna-type.png"));

        // Tapping the message lists the devices; once the TV is picked, the message shows its
        // name.
        found.performClick();
        app.run(300);
        Views.item(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "客厅电视").performClick();
        app.run(300);
        assertEquals("客厅电视", found.getText().toString());
        picker.findViewById(R.id.music_btn).performClick();
        app.run(1000);
        assertEquals(DLNAAudioActivity.class, app.current().getClass());
        Views.tap(app, "私有云音乐");
        app.run(2000);
        app.screenshot(new File("target/screens/media-dlna-music.png"));
        assertFalse(app.texts().toString(), app.texts().contains(app.current().getString(R.string.app_name)));
        Views.item(app, "one.mp3").performClick();
        until(app, () -> app.current() instanceof DLNAControllerActivity && "PLAYING".equals(transport.getTransportState()));
        // The box's LAN address (its DDNS name's, which the first sign-in gave the pipe), port 80.
        assertTrue(transport.getTransportUri(), transport.getTransportUri().startsWith("http://127.0.0.4:80/home/13800000001/Music/one.mp3?dveid="));
        assertEquals("200 " + new String(java.nio.file.Files.readAllBytes(new File(MediaDriver.HOME, "Music/one.mp3").toPath()), "UTF-8"),
                fetch(transport.getTransportUri(), null));
        assertTrue(app.texts().toString(), app.texts().toString().contains("正在 客厅电视 (uuid:living-room-tv) 上播放"));

        app.current().onBackPressed();
        app.run(500);
        Views.tap(app, "本地音乐");
        app.run(500);
        Views.item(app, "song.mp3").performClick();
        // The wait is for a URL on port 5438, the phone's file server, and not the earlier box
        // URL.
        until(app, () -> app.current() instanceof DLNAControllerActivity && transport.getTransportUri().contains(":5438/")
                && "PLAYING".equals(transport.getTransportState()));
        String url = transport.getTransportUri();
        // The URL's file parameter is the song's URL-encoded absolute path.
        assertEquals("http://127.0.0.1:5438/video?file=" + java.net.URLEncoder.encode(phoneSong.getAbsolutePath(), "utf-8"), url);
        assertEquals("200 the phone's song", fetch(url, null));
        // With Range bytes=4- the server answers 206 and skips the first 4 bytes, so "the phone's
        // song" becomes "phone's song".
        assertEquals("206 phone's song", fetch(url, "bytes=4-"));
        // The file is only 16 bytes long, so a range starting at 400 gets an error status, and
        // fetch returns "nothing".
        assertEquals("nothing", fetch(url, "bytes=400-"));
    }

    /** What the TV gets for this URL: the status and the body, or nothing. */
    private static String fetch(String url, String range) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Without a range the request is a plain GET, which the assertions expect to answer 200.
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        // The whole body is read until read returns no more bytes, then it is joined with the
        // status code; an IOException, as getInputStream throws for an error status, gives
        // "nothing", and the connection is always closed.
        try (java.io.InputStream in = connection.getInputStream()) {
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            return connection.getResponseCode() + " " + body.toString("UTF-8");
        } catch (IOException e) {
            return "nothing";
        } finally {
            connection.disconnect();
        }
    }
}
