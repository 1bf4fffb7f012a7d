package com.wellelia.cloud.circles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.sharecircle.ShareCirclePcsFileListActivity;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.PhoneMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A box folder that Carol shares in Alice's circle, opened by Alice from the circle's screen:
 * browsed, searched, by category, its files downloaded, shared, renamed, shown and deleted,
 * and a phone file uploaded into it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SharedFolderTest {
    private static final File BOX = new File("target/box");
    /** Carol's folder, which she shares in the circle "Family" of Alice. */
    private static final File TRIP = new File(BOX, "home/13800000003/Trip");

    @Before
    public void startStandIns() throws Exception {
        StandIns.start(BOX);
    }

    @After
    public void stopStandIns() {
        com.wellelia.cloud.transfer.Transmitter transmitter = com.wellelia.cloud.transfer.Transmitter.peekInstance();
        if (transmitter != null) {
            transmitter.destroy();
        }
        StandIns.stop();
    }

    /** Carol shares her box folder at this path in the circle "Family", with these rights for its members. */
    private static void shareFolder(String path, int rights) {
        // The CircleFile is built and added while holding the data object's monitor, so the add
        // does not interleave with other code that synchronizes on the same object.
        StandInData data = StandIns.data();
        synchronized (data) {
            StandInData.CircleFile file = new StandInData.CircleFile();
            file.file_id = 7;
            file.user_id = "10003";
            file.hardware_id = "WLC0001A2B3C";
            file.path = path;
            // The name is the part after the last slash: for "/Trip", lastIndexOf gives 0 and
            // substring(1) gives "Trip".
            file.file_name = path.substring(path.lastIndexOf('/') + 1);
            file.type = 1;
            // The rights value is stored as the record's status field.
            file.status = rights;
            file.add_time = "2026-12-03 10:00:00";
            file.edit_time = file.add_time;
            // The record goes into circle 1, the circle the test later opens by its name.
            data.circleById(1).files.add(file);
        }
    }

    /**
     * Fills a file with size pseudo-random bytes, creating its folders first, and returns the
     * bytes so that downloaded or uploaded copies can be compared byte for byte.
     */
    private static byte[] write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // The seed is the file name's hash, so a given name always gets the same content from run
        // to run.
        new Random(file.getName().hashCode()).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    /** The names the shared folder's list shows, in order. */
    private static List<String> names(AppDriver app) {
        RecyclerView list = app.view(R.id.list);
        List<String> names = new ArrayList<>();
        // Only the rows currently laid out as children are read, not the whole adapter; a row
        // without a file_name view adds null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.file_name);
            names.add(name == null ? null : name.getText().toString());
        }
        return names;
    }

    /** The item of the shared folder's list that shows this name. */
    private static View item(AppDriver app, String name) {
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.file_name);
            if (view != null && name.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the names that were shown, to help when an expected row is
        // missing.
        throw new AssertionError("no item " + name + " in " + names(app));
    }

    @Test
    public void browsesASharedFolderAndActsOnItsFiles() throws Exception {
        // CircleSteps.wifi runs before anything else, and TRIP is deleted so that files left over
        // from an earlier run cannot show in the list.
        CircleSteps.wifi();
        CircleSteps.delete(TRIP);
        write(new File(TRIP, "Day1/map.txt"), 2_000);
        write(new File(TRIP, "Day1/song.mp3"), 5_000);
        byte[] notes = write(new File(TRIP, "notes Q&A.txt"), 30_000);
        write(new File(TRIP, "alpha.txt"), 1_000);
        File phonePlan = new File(Environment.getExternalStorageDirectory(), "Download/plan.pdf");
        byte[] plan = write(phonePlan, 80_000);
        PhoneMedia.install().add(phonePlan, 0, "application/pdf");
        // The folder record is added only after its files exist on disk, and before sign-in, so
        // the circle lists it from the start.
        shareFolder("/Trip", 14);
        AppDriver app = AppDriver.signIn();
        CircleSteps.openCircles(app);
        tapWhenListed(app, "Family");
        tapWhenListed(app, "Trip");
        app.run(1000);

        // The shared folder lists the box folder; a folder opens.
        assertEquals(ShareCirclePcsFileListActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/circles/shared-folder.png"));
        // Folders come first, then files by name in ascending order.
        assertEquals(java.util.Arrays.asList("Day1", "alpha.txt", "notes Q&A.txt"), names(app));
        item(app, "Day1").performClick();
        app.run(1500);
        assertEquals(java.util.Arrays.asList("map.txt", "song.mp3"), names(app));
        app.current().onBackPressed();
        app.run(1000);
        assertEquals(java.util.Arrays.asList("Day1", "alpha.txt", "notes Q&A.txt"), names(app));

        // Sorted by name the other way round (folders first), then back.
        app.view(R.id.sort_tab).performClick();
        app.run(300);
        app.view(R.id.sort_by_name).performClick();
        app.run(1000);
        // A second sort by name reverses only the files; Day1 stays first. A third sort by name
        // restores the ascending order.
        assertEquals(java.util.Arrays.asList("Day1", "notes Q&A.txt", "alpha.txt"), names(app));
        app.view(R.id.sort_tab).performClick();
        app.run(300);
        app.view(R.id.sort_by_name).performClick();
        app.run(1000);
        assertEquals(java.util.Arrays.asList("Day1", "alpha.txt", "notes Q&A.txt"), names(app));

        // Search: an empty keyword is refused; a word finds the file in a subfolder.
        app.view(R.id.rightBtn2).performClick();
        app.run(500);
        EditText keyword = app.view(R.id.search_view_edit);
        keyword.setText("  ");
        // Both searches are sent through the editor's search action, as the keyboard would send
        // them, not through a button.
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        app.run(200);
        // The keyword is two spaces, which counts as empty: the search is refused with a toast and
        // the screen stays put.
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        keyword.setText("map");
        keyword.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        app.run(2500);
        // A match inside Day1 shows that the search reaches into subfolders.
        assertEquals(com.wellelia.cloud.activity.netdisk.SearchResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), Views.textsOf(app.view(R.id.list)).contains("map.txt"));
        app.current().finish();
        app.run(500);

        // By category: the folder's music.
        app.view(R.id.category_tab).performClick();
        app.run(300);
        app.screenshot(new File("target/screens/circles/shared-folder-categories.png"));
        app.view(R.id.type_music).performClick();
        app.run(2000);
        assertEquals(com.wellelia.cloud.activity.netdisk.CategoryActivity.class, app.current().getClass());
        List<String> music = new ArrayList<>();
        // The files are read from the adapter, not from views, so the check covers every file the
        // category found, laid out or not.
        RecyclerView found = app.view(R.id.list);
        for (com.wellelia.cloud.domain.netdisk.GetFileList.CloudFileBean file
                : ((com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter) found.getAdapter()).getFiles()) {
            music.add(file.getName());
        }
        assertEquals(java.util.Arrays.asList("song.mp3"), music);
        app.current().finish();
        app.run(500);

        // Download: a folder is refused; a file (a space and "&" in its name) comes
        // down to the phone.
        item(app, "Day1").performLongClick();
        app.run(300);
        app.screenshot(new File("target/screens/circles/shared-folder-selection.png"));
        app.view(R.id.action_2).performClick();
        app.run(300);
        assertEquals("无法下载文件夹", ShadowToast.getTextOfLatestToast());
        // These taps move the selection from the folder to the file, so the download below acts on
        // notes Q&A.txt alone.
        item(app, "Day1").performClick();
        item(app, "notes Q&A.txt").performClick();
        app.run(300);
        // The phone has less room than the file: refused, nothing queued.
        ShadowStatFs.registerStats(PathUtils.getCurrentUserDir(), 100, 5, 5);
        app.view(R.id.action_2).performClick();
        app.run(1500);
        assertEquals("储存空间不足，无法下载", ShadowToast.getTextOfLatestToast());
        // Neither queued nor finished download tasks may exist after the refusal, and no copy may
        // have reached the phone.
        assertEquals(0, DownloadManager.getInstance().queryTasks(100).total + DownloadManager.getInstance().queryFinishedTasks(100).total);
        assertTrue(PhoneMedia.find(Environment.getExternalStorageDirectory(), "notes Q&A.txt") == null);
        // The phone has room for it.
        ShadowStatFs.registerStats(PathUtils.getCurrentUserDir(), 100000, 50000, 50000);
        item(app, "notes Q&A.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_2).performClick();
        File downloaded = null;
        // Polls for up to 6 s of wall-clock time, letting the app run 200 ms each round, until the
        // downloaded file appears; the last lookup's result stays in downloaded.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end && (downloaded = PhoneMedia.find(Environment.getExternalStorageDirectory(), "notes Q&A.txt")) == null) {
            app.run(200);
        }
        // If nothing arrived, the latest toast becomes the failure message.
        assertTrue(ShadowToast.getTextOfLatestToast(), downloaded != null);
        assertArrayEquals(notes, Files.readAllBytes(downloaded.toPath()));

        // Share: the file comes down to the phone and goes to the app chosen in the share sheet.
        android.content.ComponentName weChat = new android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        // The share target's activity is registered with the package manager so the share sheet
        // can offer it.
        shadowOf(app.current().getPackageManager()).addActivityIfNotPresent(weChat);
        // The folder screen is kept now, because the steps below read its fragments and the
        // activities it starts.
        android.app.Activity folderScreen = app.current();
        item(app, "notes Q&A.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_4).performClick();
        app.run(500);
        // The share dialog is a DialogFragment tagged "share" in the child fragment manager of the
        // fragment in fragment_container; its grid holds the targets.
        RecyclerView targets = ((DialogFragment) ((FragmentActivity) folderScreen).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("share"))
                .getDialog().findViewById(R.id.share_grid_view);
        for (int i = 0; i < targets.getChildCount(); i++) {
            if (Views.textsOf(targets.getChildAt(i)).contains("微信")) {
                targets.getChildAt(i).performClick();
            }
        }
        Intent sent = null;
        end = System.currentTimeMillis() + 6000;
        // Each round idles the main looper by 100 ms of virtual time and sleeps 20 ms of real time
        // for background work, then checks for an activity the folder screen started, for up to 6
        // s.
        while (System.currentTimeMillis() < end && sent == null) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            sent = shadowOf(folderScreen).getNextStartedActivity();
        }
        assertTrue("nothing handed to WeChat", sent != null);
        assertEquals(weChat, sent.getComponent());
        String sentPath;
        // The EXTRA_STREAM Uri is resolved through the content resolver's _data column to a file
        // path, whose bytes must match the box file's.
        try (android.database.Cursor row = folderScreen.getContentResolver().query(
                (android.net.Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM), new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            sentPath = row.getString(0);
        }
        assertArrayEquals(notes, Files.readAllBytes(new File(sentPath).toPath()));
        app.run(500);

        // Rename: an empty name is refused; the new name is the box file's.
        item(app, "notes Q&A.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_3).performClick();
        app.run(300);
        android.app.Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("");
        rename.findViewById(R.id.confirm_btn).performClick();
        app.run(200);
        // An empty name is refused with a toast and the dialog stays open for the next try.
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.et_rename)).setText("diary");
        rename.findViewById(R.id.confirm_btn).performClick();
        app.run(2000);
        assertTrue(new File(TRIP, "diary.txt").isFile());
        assertTrue(!new File(TRIP, "notes Q&A.txt").exists());
        // The renamed file takes its sorted place in the list.
        assertEquals(java.util.Arrays.asList("Day1", "alpha.txt", "diary.txt"), names(app));

        // Details: the file's properties.
        item(app, "diary.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(500);
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("diary.txt", ((TextView) details.findViewById(R.id.name)).getText().toString());
        details.findViewById(R.id.confirm_btn).performClick();
        app.run(300);

        // Delete: asked first; confirmed, the box file goes.
        item(app, "diary.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_1).performClick();
        app.run(300);
        // The first confirm asks for the delete; once the box file is gone, a second dialog under
        // the same tag is confirmed before the list drops the file.
        Views.dialogView(app, "deleteAction", R.id.confirm_btn).performClick();
        app.run(3000);
        assertTrue(!new File(TRIP, "diary.txt").exists());
        Views.dialogView(app, "deleteAction", R.id.confirm_btn).performClick();
        app.run(1500);
        assertEquals(java.util.Arrays.asList("Day1", "alpha.txt"), names(app));

        // The folder's "upload", other files; nothing chosen is refused; the
        // chosen file goes up into the shared folder.
        app.view(R.id.upload_tab).performClick();
        app.run(300);
        Views.dialogView(app, "dialog_upload_type", R.id.others_btn).performClick();
        app.run(1000);
        // The "other files" choice opens the upload screen, whose target label must name the
        // shared folder.
        assertEquals(com.wellelia.cloud.activity.task.UploadOtherActivity.class, app.current().getClass());
        assertEquals("/共享圈/Trip", ((TextView) app.view(R.id.upload_to_tv)).getText().toString());
        // Nothing is chosen yet, so the upload is refused with a toast.
        app.view(R.id.upload_btn).performClick();
        assertEquals(app.current().getString(R.string.choose_file), ShadowToast.getTextOfLatestToast());
        Views.click(Views.find(app.current().getWindow().getDecorView(), "plan.pdf"));
        // A limited link rate keeps the upload in flight long enough to pause it from the transfer
        // list; the rate is set back to 0 before resuming.
        StandIns.setLinkRate(10_000);
        app.view(R.id.upload_btn).performClick();
        File stored = new File(TRIP, "plan.pdf");

        // Paused in the circle's transfer list, the upload stays paused; started, it ends whole.
        app.run(1000);
        app.view(R.id.trans_tab).performClick();
        app.run(1000);
        ((android.support.v4.view.ViewPager) app.view(R.id.viewPager)).setCurrentItem(1);
        app.run(1000);
        // The first press of the status button pauses the upload.
        Views.item(app, "plan.pdf").findViewById(R.id.statusBtn).performClick();
        app.run(15_000); // time enough for an upload started again to end
        // After 15 s the stored file must still be absent or short, and the row must read paused.
        assertTrue(!(stored.exists() && stored.length() == plan.length));
        assertTrue(app.texts().toString(), app.texts().contains("已暂停"));
        StandIns.setLinkRate(0);
        Views.item(app, "plan.pdf").findViewById(R.id.statusBtn).performClick();
        end = System.currentTimeMillis() + 5000;
        // After the second press resumes it, the loop polls for up to 5 s until the stored file is
        // as long as the source; then the bytes are compared.
        while (System.currentTimeMillis() < end && !(stored.exists() && stored.length() == plan.length)) {
            app.run(200);
        }
        assertArrayEquals(plan, Files.readAllBytes(stored.toPath()));
    }

    /** Taps the row of the list that shows this text, once the list has loaded it. */
    private static void tapWhenListed(AppDriver app, String text) throws Exception {
        // Polls for up to 5 s, letting the app run 200 ms each round, until the list shows the
        // text; the row is tapped even if the wait ran out.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !Views.textsOf(app.view(R.id.list)).contains(text)) {
            app.run(200);
        }
        CircleSteps.tapRow(app, text);
    }

}
