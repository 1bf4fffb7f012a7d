/*
 * Checks the desktop file manager's category tiles against files the test puts on the phone's
 * external storage. Pictures, videos and music are also registered with PhoneMedia; documents, the
 * APK and the archive are only written to disk. The single test visits each tile in turn. It
 * checks the listed texts, runs a search on that list and checks that the right search-result
 * activity shows only the matching files, then finishes screens to get back to the tile page. The
 * static helpers are package-visible and rely on fixed app.run waits rather than polling.
 */
package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.desktop.filemanager.FileManagerActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wellelia.cloud.activity.desktop.filemanager.ApkListSearchResultActivity;
import com.wellelia.cloud.activity.desktop.filemanager.AudioListSearchResultActivity;
import com.wellelia.cloud.activity.desktop.filemanager.DocListSearchResultActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageListSearchResultActivity;
import com.wellelia.cloud.activity.desktop.filemanager.VideoListSearchResultActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ZipListSearchResultActivity;

import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;

import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CategoriesTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** A small picture file of one colour. */
    static File picture(File file, int color) throws IOException {
        // A 40×30 bitmap is filled with one colour and written as PNG; PNG is lossless, so the
        // quality argument has no effect.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file is returned so the call can be passed straight to media.add.
        return file;
    }

    /** Opens a tile of the file manager's first page and waits for its list. */
    static void tile(AppDriver app, int id) {
        app.view(id).performClick();
        app.run(600);
    }

    static void tapFirstRow(AppDriver app) {
        RecyclerView list = app.view(R.id.list);
        // Clicks the first laid-out child of the list, then waits 600 ms for the screen it opens.
        list.getChildAt(0).performClick();
        app.run(600);
    }

    /** Searches the current list from its title bar's search button. */
    static void search(AppDriver app, String keyword) {
        app.view(R.id.rightBtn2).performClick();
        app.run(300);
        type(app, keyword);
    }

    /** Types a keyword into the open search box and submits it. */
    static void type(AppDriver app, String keyword) {
        // The search box lives in the dialog tagged dialog_file_list_search; submitting through
        // the editor's search action is what starts the search.
        EditText edit = LocalFilesTest.dialog(app, "dialog_file_list_search").findViewById(R.id.search_view_edit);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(600);
    }

    /**
     * Finishes the current activity once per step, waiting 200 ms between them so the screen below
     * comes back before the next finish.
     */
    static void back(AppDriver app, int times) {
        for (int i = 0; i < times; i++) {
            app.current().finish();
            app.run(200);
        }
    }

    /**
     * The file manager lists the phone's images and videos by folder, its audio, documents,
     * apps and archives, and each list searches its own files (a blank keyword is refused).
     */
    @Test
    public void listsThePhonesFilesByCategoryAndSearchesEachList() throws Exception {
        // External storage must be reported as mounted, or the storage directory may not be
        // treated as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        PhoneMedia media = PhoneMedia.install();
        media.add(picture(new File(sdcard, "Pictures/cat.png"), Color.RED));
        media.add(picture(new File(sdcard, "Pictures/dog.png"), Color.BLUE));
        LocalFilesTest.write(new File(sdcard, "Movies/clip.mp4"), "video");
        media.add(new File(sdcard, "Movies/clip.mp4"));
        LocalFilesTest.write(new File(sdcard, "Music/song.mp3"), "audio");
        LocalFilesTest.write(new File(sdcard, "Music/tune.mp3"), "audio");
        media.add(new File(sdcard, "Music/song.mp3")).add(new File(sdcard, "Music/tune.mp3"));
        LocalFilesTest.write(new File(sdcard, "Documents/report.pdf"), "doc");
        LocalFilesTest.write(new File(sdcard, "Documents/plan.txt"), "doc");
        LocalFilesTest.write(new File(sdcard, "Download/app.apk"), "apk");
        LocalFilesTest.write(new File(sdcard, "Download/pack.zip"), "zip");
        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "文件管理");
        app.run(600);

        tile(app, R.id.type_image);
        // The images are grouped by folder: the Pictures row and its count label of two photos.
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Pictures", "2张照片")));
        tapFirstRow(app);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("cat.png", "dog.png")));
        // A keyword of two spaces is refused with the query-hint toast, and the search box stays
        // open for type.
        search(app, "  ");
        assertEquals(app.current().getString(R.string.queryhint), ShadowToast.getTextOfLatestToast());
        type(app, "cat");
        assertEquals(ImageListSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("cat.png") && !app.texts().contains("dog.png"));
        // Three finishes close the search result, the folder's list and the image list, which
        // leaves the tile page.
        back(app, 3);

        tile(app, R.id.type_video);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Movies", "1个视频")));
        tapFirstRow(app);
        assertTrue(app.texts().toString(), app.texts().contains("clip.mp4"));
        // Open (play) a video, and cast it (the DLNA screen)
        app.hold(VideoPlayerActivity.class);
        tapFirstRow(app);
        assertEquals(VideoPlayerActivity.class.getName(), app.lastStarted().getComponent().getClassName());
        assertTrue(app.lastStarted().getStringExtra("uri").endsWith("/Movies/clip.mp4"));
        ((RecyclerView) app.view(R.id.list)).getChildAt(0).performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(Views.textsOf(more.getWindow().getDecorView()).contains("投屏"));
        // the phone's UPnP service, which the DLNA screen binds
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AndroidUpnpServiceImpl.class),
                Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(null));
        // Clicking the view with id 2 in the dialog opens the dialog tagged dialog_dlna_search,
        // which is checked next and dismissed.
        more.findViewById(2).performClick();
        app.run(500);
        Dialog dlna = LocalFilesTest.dialog(app, "dialog_dlna_search");
        assertTrue(Views.textsOf(dlna.getWindow().getDecorView()).contains("正在搜索可投屏的设备…"));
        dlna.dismiss();
        app.run(200);
        // The back button leaves the screen the cast step opened and returns to the video list
        // before the search.
        app.view(R.id.back_btn).performClick();
        app.run(200);
        search(app, "clip");
        assertEquals(VideoListSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("clip.mp4"));
        back(app, 3);

        tile(app, R.id.type_music);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("song.mp3", "tune.mp3")));
        search(app, "tune");
        assertEquals(AudioListSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("tune.mp3") && !app.texts().contains("song.mp3"));
        // Music is a flat list with no folder level, so two finishes reach the tile page.
        back(app, 2);

        tile(app, R.id.type_doc);
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("report.pdf", "plan.txt")));
        search(app, "report");
        assertEquals(DocListSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("report.pdf") && !app.texts().contains("plan.txt"));
        // A long tap selects nothing here, and the pages still turn.
        ((RecyclerView) app.view(R.id.list)).getChildAt(0).performLongClick();
        app.run(300);
        ((ViewPager) app.view(R.id.pager)).setCurrentItem(1, false);
        assertTrue(app.view(R.id.pager).getScrollX() > 0);
        back(app, 2);

        tile(app, R.id.type_app);
        assertTrue(app.texts().toString(), app.texts().contains("app.apk"));
        search(app, "app");
        assertEquals(ApkListSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("app.apk"));
        back(app, 2);

        tile(app, R.id.type_zip);
        assertTrue(app.texts().toString(), app.texts().contains("pack.zip"));
        search(app, "pack");
        assertEquals(ZipListSearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("pack.zip"));
    }
}
