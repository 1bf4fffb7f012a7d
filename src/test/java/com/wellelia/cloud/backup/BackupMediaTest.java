/*
 * Drives the backup centre and its album, music and folder backups through the signed-in app, then
 * checks the copies StandIns writes under the account's backup folder in BOX, named after
 * DeviceInfo.getDeviceName. It also checks the records the box keeps, read through record: a count
 * per type and a time per folder. The media store is Gallery, registered as the "media" provider,
 * so scan requests add files to it. setUp deletes the previous run's backups before starting
 * StandIns; tearDown destroys the Transmitter and stops StandIns. Several steps turn a backup
 * switch on or off and then check that files go, or do not go, on their own.
 */
package com.wellelia.cloud.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.backup.AlbumChooseActivity;
import com.wellelia.cloud.activity.backup.BackupAlbumActivity;
import com.wellelia.cloud.activity.backup.BackupCenterActivity;
import com.wellelia.cloud.activity.backup.BackupFileActivity;
import com.wellelia.cloud.activity.backup.BackupMusicActivity;
import com.wellelia.cloud.activity.backup.FolderChooseActivity;
import com.wellelia.cloud.activity.backup.FolderListActivity;
import com.wellelia.cloud.activity.backup.MusicChooseActivity;
import com.wellelia.cloud.activity.mine.QRCodeCardActivity;
import com.wellelia.cloud.activity.task.UploadOtherActivity;
import com.wellelia.cloud.desktop.LocalFilesTest;
import com.wellelia.cloud.domain.DesktopBean;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The backup centre and the media backups: the phone's albums, music and folders reach the box
 * through the pipe, and the box keeps what was backed up for the phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackupMediaTest {
    /**
     * Same folder as TransfersTest's BOX, so both read and write the same box contents.
     */
    private static final File BOX = new File("target/box");
    private PhoneMedia media;

    @Before
    public void startStandIns() throws Exception {
        // The backups of an earlier run leave the box.
        com.wellelia.cloud.desktop.UdiskTest.deleteTree(new File(BOX, "home/13800000001/手机备份"));
        StandIns.start(BOX);
        // setupContentProvider registers Gallery under the "media" authority, the MediaStore
        // authority, so the app's media queries and scan calls reach it.
        media = Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @After
    public void stopStandIns() {
        // peekInstance yields null when no step created the Transmitter, so destroy runs only when
        // one exists.
        com.wellelia.cloud.transfer.Transmitter transmitter = com.wellelia.cloud.transfer.Transmitter.peekInstance();
        if (transmitter != null) {
            transmitter.destroy();
        }
        StandIns.stop();
    }

    /**
     * The backup centre opens from the desktop; its one-key backup sends the
     * camera album (not the others) and the box keeps the folder's time and the count, which the
     * centre shows; another album chosen goes once the album switch is on (chosen while off,
     * nothing goes); a new photo in a backed-up folder goes by itself, and only the new one.
     */
    @Test
    public void backsUpAlbumsFromTheBackupCentre() throws Exception {
        // Two camera photos and one screenshot; only the camera album goes in the one-key backup.
        network();
        File first = phoneFile("DCIM/Camera/IMG_0001.jpg", 30_000, 1, "image/jpeg");
        File second = phoneFile("DCIM/Camera/IMG_0002.jpg", 50_000, 1, "image/jpeg");
        File shot = phoneFile("Pictures/Screenshots/S_0001.png", 20_000, 1, "image/png");
        AppDriver app = AppDriver.signIn();

        // One-key backup.
        LocalFilesTest.openDesktopItem(app, "手机备份");
        assertEquals(BackupCenterActivity.class, app.current().getClass());
        app.run(500);
        assertEquals("已备份0项", ((TextView) app.view(R.id.album_layout).findViewById(R.id.message_txt)).getText().toString());
        // The box's counts of contacts, messages and calls backed up.
        for (int row : new int[]{R.id.contact_layout, R.id.sms_layout, R.id.call_log_layout}) {
            String count = ((TextView) app.view(row).findViewById(R.id.message_txt)).getText().toString();
            assertTrue(count, count.matches("已备份[0-9]+项"));
        }
        File albumDir = new File(BOX, "home/13800000001/手机备份/" + DeviceInfo.getDeviceName() + "/相册");
        app.view(R.id.one_key_backup).performClick();
        // Waits for exactly one album folder holding two files; the screenshot album is not part
        // of this run.
        app.runUntil(() -> albumDir.list() != null && albumDir.list().length == 1
                && albumDir.listFiles()[0].list().length == 2, 10_000);
        assertEquals("停止备份", ((TextView) app.view(R.id.one_key_backup)).getText().toString());
        File[] folders = albumDir.listFiles();
        assertTrue(String.valueOf(albumDir.list()), folders != null && folders.length == 1);
        File camera = folders[0];
        // The stored folder is named Camera followed by an opening parenthesis.
        assertTrue(camera.getName(), camera.getName().startsWith("Camera("));
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(camera, "IMG_0001.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(camera, "IMG_0002.jpg").toPath()));
        // record("pic", null) is the type's count and record with the folder's path is the
        // folder's time; the time must equal IMG_0002's lastModified, the later-written photo.
        app.runUntil(() -> "2".equals(record("pic", null)), 5000);
        assertEquals(String.valueOf(second.lastModified()), record("pic", first.getParentFile().getAbsolutePath()));
        assertEquals("2", record("pic", null));
        assertEquals("已备份2项", ((TextView) app.view(R.id.album_layout).findViewById(R.id.message_txt)).getText().toString());
        app.screenshot(new File("target/shots/backup/centre.png"));
        app.hold(MainActivity.class);
        app.view(R.id.backup_center_look_backuped).performClick();
        app.run(100);
        // The look-backuped button starts an activity whose intent carries /手机备份 as the path to
        // open.
        assertEquals("/手机备份", app.lastStarted().getStringExtra("bundle_key_from_jump_to_path"));

        // Another album.
        app.view(R.id.album_layout).performClick();
        app.run(500);
        assertEquals(BackupAlbumActivity.class, app.current().getClass());
        // First tap of the switch: the Screenshots album chosen next sends nothing, and the folder
        // count stays 1. The second tap below makes it go.
        Views.tap(app.view(R.id.auto_switch));
        app.run(300);
        app.view(R.id.album_choose_btn).performClick();
        app.run(1000);
        assertEquals(AlbumChooseActivity.class, app.current().getClass());
        LocalFilesTest.tapRow(app, "Screenshots");
        app.screenshot(new File("target/shots/backup/albums.png"));
        app.view(R.id.confirm_btn).performClick();
        app.run(1500);
        assertEquals(1, albumDir.list().length);
        Views.tap(app.view(R.id.auto_switch));
        app.runUntil(() -> albumDir.list().length == 2, 10_000);
        assertEquals(2, albumDir.list().length);
        // Folder listing order is not fixed, so the screenshot folder is whichever name is not the
        // camera folder's.
        File screenshots = new File(albumDir, albumDir.list()[0].equals(camera.getName()) ? albumDir.list()[1] : albumDir.list()[0]);
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(new File(screenshots, "S_0001.png").toPath()));
        app.screenshot(new File("target/shots/backup/album.png"));

        // A new photo in a backed-up folder starts the backup by itself, which sends only the new one.
        new File(camera, "IMG_0001.jpg").delete();
        // Removing IMG_0001 from the box first shows the automatic run sends only new files; a
        // full resend would bring it back.
        File third = phoneFile("DCIM/Camera/IMG_0003.jpg", 40_000, 1, "image/jpeg");
        // Two seconds past IMG_0002, the folder's recorded time, so the new photo counts as newer
        // than the record.
        third.setLastModified(second.lastModified() + 2000);
        app.runUntil(() -> new File(camera, "IMG_0003.jpg").exists(), 12_000);
        assertArrayEquals(Files.readAllBytes(third.toPath()), Files.readAllBytes(new File(camera, "IMG_0003.jpg").toPath()));
        assertFalse(new File(camera, "IMG_0001.jpg").exists());
        // 2 camera photos + 1 screenshot + 1 new photo make the count 4.
        app.runUntil(() -> "4".equals(record("pic", null)), 5000);
        assertEquals("4", record("pic", null));
    }

    /**
     * A music folder and a chosen folder of files
     * go to the box once their switch is on (chosen while off, nothing goes; a folder chooser
     * confirmed with none checked stays open); at the next start, only a new song goes.
     */
    @Test
    public void backsUpMusicFoldersAndChosenFolders() throws Exception {
        // Two songs in Music/Songs and a Documents/Work folder with a file and a subfolder file.
        network();
        File song = phoneFile("Music/Songs/song1.mp3", 60_000, 2, "audio/mpeg");
        File song2 = phoneFile("Music/Songs/song2.mp3", 20_000, 2, "audio/mpeg");
        File doc = phoneFile("Documents/Work/plan.pdf", 10_000, 0, "application/pdf");
        File note = phoneFile("Documents/Work/old/note.txt", 5_000, 0, "text/plain");
        // The phone has an SD card besides its own storage.
        File card = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "手机备份");
        File phoneDir = new File(BOX, "home/13800000001/手机备份/" + DeviceInfo.getDeviceName());

        // The music folder.
        app.view(R.id.music_layout).performClick();
        app.run(500);
        assertEquals(BackupMusicActivity.class, app.current().getClass());
        app.view(R.id.folder_choose_btn).performClick();
        app.run(1000);
        assertEquals(MusicChooseActivity.class, app.current().getClass());
        LocalFilesTest.tapRow(app, "Songs");
        app.screenshot(new File("target/shots/backup/music-folders.png"));
        app.view(R.id.confirm_btn).performClick();
        app.run(1500);
        // With the music folder chosen but the switch off, nothing goes; the tap below starts the
        // backup.
        assertFalse(new File(phoneDir, "音乐").exists());
        Views.tap(app.view(R.id.auto_switch));
        File musicDir = new File(phoneDir, "音乐");
        app.runUntil(() -> musicDir.list() != null && musicDir.list().length == 1
                && musicDir.listFiles()[0].list().length == 2, 10_000);
        File[] musicDirs = new File(phoneDir, "音乐").listFiles();
        assertTrue(musicDirs != null && musicDirs.length == 1);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(musicDirs[0], "song1.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(song2.toPath()), Files.readAllBytes(new File(musicDirs[0], "song2.mp3").toPath()));
        app.screenshot(new File("target/shots/backup/music.png"));
        app.current().finish();
        app.run(1000);

        // A chosen folder, with its subfolders.
        app.view(R.id.file_layout).performClick();
        // The folder manager's rightTvBtn opens the storage chooser.
        app.run(500);
        assertEquals(BackupFileActivity.class, app.current().getClass());
        app.view(R.id.folder_manager_btn).performClick();
        app.run(500);
        assertEquals(FolderListActivity.class, app.current().getClass());
        // With the SD card out, the storage list shows the phone's own storage alone.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
        app.view(R.id.rightTvBtn).performClick();
        app.run(1000);
        assertEquals(FolderChooseActivity.class, app.current().getClass());
        assertEquals(View.VISIBLE, app.view(R.id.rl_internal_storage).getVisibility());
        assertEquals(View.GONE, app.view(R.id.rl_external_storage).getVisibility());
        app.current().onBackPressed();
        app.run(300);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        app.view(R.id.rightTvBtn).performClick();
        app.run(1000);
        assertEquals(FolderChooseActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/backup/storage.png"));
        app.view(R.id.rl_internal_storage).performClick();
        app.run(500);
        LocalFilesTest.tapRow(app, "Documents");
        app.run(500);
        // Confirming after tapping Documents leaves the chooser open, since nothing is checked
        // yet.
        app.view(R.id.confirm_btn).performClick();
        app.run(300);
        assertEquals(FolderChooseActivity.class, app.current().getClass());
        ((RecyclerView) app.view(R.id.list)).getChildAt(0).findViewById(R.id.local_file_file_check_box).performClick();
        // Checks the first listed row's box; the list must have at least one child laid out.
        app.screenshot(new File("target/shots/backup/folders.png"));
        app.view(R.id.confirm_btn).performClick();
        app.run(1000);
        assertEquals(FolderListActivity.class, app.current().getClass());
        app.current().finish();
        app.run(300);
        app.view(R.id.folder_manager_btn).performClick();
        app.run(500);
        assertTrue(Views.textsOf(app.view(R.id.list)).contains("Work"));
        app.current().finish();
        app.run(300);
        assertFalse(new File(phoneDir, "文件").exists());
        Views.tap(app.view(R.id.auto_switch));
        // The box mirrors the folder's absolute phone path under 文件, so subfolders keep their
        // relative places.
        File stored = new File(phoneDir, "文件" + doc.getParentFile().getAbsolutePath());
        app.runUntil(() -> new File(stored, "plan.pdf").exists() && new File(stored, "old/note.txt").exists(), 10_000);
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(new File(stored, "plan.pdf").toPath()));
        assertArrayEquals(Files.readAllBytes(note.toPath()), Files.readAllBytes(new File(stored, "old/note.txt").toPath()));
        app.screenshot(new File("target/shots/backup/files.png"));
        // The folder leaves the backed-up folders.
        app.view(R.id.folder_manager_btn).performClick();
        app.run(500);
        LocalFilesTest.tapRow(app, "Work");
        assertEquals(View.VISIBLE, app.view(R.id.bottom_layout).getVisibility());
        app.screenshot(new File("target/shots/backup/folder-list.png"));
        app.view(R.id.remove_btn).performClick();
        app.run(300);
        assertEquals(View.GONE, app.view(R.id.bottom_layout).getVisibility());
        assertFalse(Views.textsOf(app.view(R.id.list)).contains("Work"));
        app.current().finish();
        app.run(300);
        app.current().finish();
        app.run(1500);
        assertEquals(BackupCenterActivity.class, app.current().getClass());
        // Counts of 2 each: two songs, and plan.pdf plus old/note.txt.
        assertEquals("已备份2项", ((TextView) app.view(R.id.music_layout).findViewById(R.id.message_txt)).getText().toString());
        assertEquals("已备份2项", ((TextView) app.view(R.id.file_layout).findViewById(R.id.message_txt)).getText().toString());
        // Every chosen file is stored, so the file backup shows done, not waiting.
        android.widget.ImageView fileIcon = app.view(R.id.file_layout).findViewById(R.id.iconImage);
        // getCreatedFromResId tells which drawable the icon was built from, here the done status.
        assertEquals(R.drawable.ic_backup_status_done, shadowOf(fileIcon.getDrawable()).getCreatedFromResId());

        // A song that came while the app was not running goes at the next start.
        com.wellelia.cloud.observer.FileWatcher.getInstance().stopAll();
        // With the watcher stopped the new song is not seen until the next launch; deleting
        // song1's copy shows that launch sends only the new one.
        new File(musicDirs[0], "song1.mp3").delete();
        File song3 = phoneFile("Music/Songs/song3.mp3", 30_000, 2, "audio/mpeg");
        // Two seconds past song2, so song3 is newer than the folder's recorded time.
        song3.setLastModified(song2.lastModified() + 2000);
        // Launches again without logging in and waits up to 10 s for song3 on the box.
        AppDriver again = new AppDriver().launch().run(1500);
        again.runUntil(() -> new File(musicDirs[0], "song3.mp3").exists(), 10_000);
        assertArrayEquals(Files.readAllBytes(song3.toPath()), Files.readAllBytes(new File(musicDirs[0], "song3.mp3").toPath()));
        assertFalse(new File(musicDirs[0], "song1.mp3").exists());
    }

    /**
     * The documents of the phone are indexed at the start for local browsing (a .log file
     * is left out), and a saved picture (the QR card) is added to the gallery.
     */
    @Test
    public void indexesDocumentsAndAddsASavedPictureToTheGallery() throws Exception {
        // A PDF and a .log file are seeded; only the PDF may appear in the document list.
        network();
        phoneFile("Documents/report.pdf", 3_000, 0, "application/pdf");
        phoneFile("Download/debug.log", 1_000, 0, "text/plain");
        AppDriver app = AppDriver.signIn();

        app.view(R.id.tab_item_more_view).performClick();
        app.run(300);
        dialogView(app, "dialog_task_center", R.id.upload_btn).performClick();
        app.run(300);
        dialogView(app, "dialog_upload_type", R.id.others_btn).performClick();
        app.run(500);
        assertEquals(UploadOtherActivity.class, app.current().getClass());
        ((ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        // Page 1 of the other-files upload screen lists indexed documents by name.
        app.run(1000);
        List<String> texts = Views.textsOf(app.view(R.id.pager));
        assertTrue(texts.toString(), texts.contains("report.pdf"));
        assertFalse(texts.toString(), texts.contains("debug.log"));
        app.current().finish();
        app.run(300);

        // The saved QR card goes through the scanner: the gallery must then hold exactly one row
        // with its path.
        app.view(R.id.tab_item_my_view).performClick();
        app.run(300);
        app.view(R.id.avatarView).performClick();
        app.run(800);
        app.view(R.id.qr_code_layout).performClick();
        app.run(1500);
        assertEquals(QRCodeCardActivity.class, app.current().getClass());
        app.view(R.id.rightBtn1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).performClick();
        app.run(1500);
        // The card is saved under PathUtils.getImagesDir, named after the account, and must not be
        // empty.
        File card = new File(PathUtils.getImagesDir(), "13800000001.png");
        assertTrue(card.length() > 0);
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, "_data = ?",
                new String[]{card.getAbsolutePath()}, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    /** The phone's media store, whose scanner adds a file it is given (MediaStore.scanFile). */
    public static class Gallery extends PhoneMedia {
        /**
         * Only scan_file is handled here; every other method goes to PhoneMedia. The name is
         * lowercased, so CARD.PNG counts as a picture: it is added with media type 1 and the mime
         * type built from its extension, image/png. A file with any other extension is added with
         * type 0 and no mime type. The added file's URI comes back under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method)) {
                return super.call(method, arg, extras);
            }
            File file = new File(arg);
            String name = file.getName().toLowerCase();
            boolean picture = name.endsWith(".png") || name.endsWith(".jpg");
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, add(file, picture ? 1 : 0, picture ? "image/" + name.substring(name.lastIndexOf('.') + 1) : null));
            return out;
        }
    }

    /** A view of the dialog fragment shown under this tag. */
    private static View dialogView(AppDriver app, String tag, int id) {
        // Looks in the fragment's own view first, then in its dialog window; if no fragment has
        // the tag, the dereference throws.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag(tag);
        View view = dialog.getView() != null ? dialog.getView().findViewById(id) : null;
        return view != null ? view : dialog.getDialog().findViewById(id);
    }

    /** What the box keeps for this phone: a folder's time (path given) or a type's count. */
    private static String record(String type, String path) {
        // Returns the first record of the type whose path matches; a null path matches only
        // records without one, and no match gives null, which callers compare safely via
        // "2".equals(...).
        for (com.wellelia.cloud.standin.StandInData.BackupRecord record : StandIns.data().backupRecords) {
            if (record.type.equals(type) && (path == null ? record.path == null : path.equals(record.path))) {
                return record.value;
            }
        }
        return null;
    }

    // ---- helpers

    private static void network() {
        // Unlike TransfersTest's network, this also marks external storage mounted and always
        // chooses Wi-Fi.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A file of the phone's storage with random bytes, known to the media store. */
    private File phoneFile(String path, int size, int mediaType, String mime) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the path's hash gives the same bytes for the same path on every run; unlike
        // TransfersTest's copy, the media store's URI is not kept.
        new Random(path.hashCode()).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        media.add(file, mediaType, mime);
        return file;
    }

}
