package com.wellelia.cloud.circles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.sharecircle.ShareCircleActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCircleTransActivity;
import com.wellelia.cloud.activity.sharecircle.ShareCriclePermissionActivity;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.view.IOSSwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A circle's files on the phone: downloading them, setting their permissions, the circle's transfer list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CircleFilesTest {
    @Before
    public void startStandIns() throws Exception {
        CircleSteps.clearHomes();
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** A file or folder of the account's box, shared into the circle. */
    private static StandInData.CircleFile shared(int circleId, int fileId, String uid, String path, int type, int status) {
        StandInData.CircleFile file = new StandInData.CircleFile();
        file.file_id = fileId;
        file.user_id = uid;
        file.hardware_id = "WLC0001A2B3C";
        file.path = path;
        file.file_name = path.substring(path.lastIndexOf('/') + 1);
        file.type = type;
        file.status = status;
        file.add_time = file.edit_time = "2026-12-03 10:00:00";
        StandIns.data().circleById(circleId).files.add(file);
        return file;
    }

    /**
     * Circle files download to the phone (a folder can't be), and go to
     * another app (a folder can't), as the transfer list then shows (a download paused there goes on from its progress when
     * started; deleting with nothing selected is refused); I set the permissions of my own
     * file (not of another's), and a member without the download right is refused it.
     */
    @Test
    public void downloadsFilesSetsPermissionsAndListsTransfers() throws Exception {
        File notes = CircleSteps.boxFile("home/13800000003/notes.txt", "hello carol");
        CircleSteps.boxFile("home/13800000001/todo.txt", "milk, eggs");
        // The folder must exist on disk as well as in the circle, where it is entered with type 1
        // while the files use 205.
        new File("target/box/home/13800000003/trip").mkdirs();
        shared(1, 50, "10003", "/trip", 1, 9);
        // Kept final so the waiting lambdas further down can read its status as the permission
        // switches change it.
        final StandInData.CircleFile todo = shared(1, 51, "10001", "/todo.txt", 205, 9);
        // 200000 NUL chars, each replaced by 'd', give 200000 bytes in UTF-8: large enough that,
        // with the send rate limited below, this download is still running when the transfer list
        // opens.
        File diary = CircleSteps.boxFile("home/13800000003/diary.txt", new String(new char[200000]).replace('\0', 'd'));
        shared(1, 52, "10003", "/diary.txt", 205, 9);
        CircleSteps.wifi();
        com.wellelia.cloud.PhoneMedia.install();
        AppDriver app = AppDriver.signIn();
        CircleSteps.openCircles(app);
        CircleSteps.tapRow(app, "Family");
        ShareCircleActivity circle = (ShareCircleActivity) app.current();

        // A folder can't be downloaded; a file can (diary.txt slowly, to be paused below).
        CircleSteps.select(app, "trip");
        CircleSteps.select(app, "notes.txt");
        CircleSteps.select(app, "diary.txt");
        // Slows the box's sending before the download starts, so diary.txt is still under way
        // later; it is set back to 0 before the paused download is resumed.
        StandIns.setBoxSendRate(5000);
        app.view(R.id.action_2).performClick();
        app.run(300);
        // With a folder among the selection nothing is downloaded, only the refusal toast shows.
        assertEquals("无法下载文件夹", ShadowToast.getTextOfLatestToast());
        // Tapping the folder again in choice mode drops it, leaving the two files to download.
        CircleSteps.select(app, "trip");
        app.view(R.id.action_2).performClick();
        // Only one task finishes here: notes.txt is small, while diary.txt is still held back by
        // the send rate.
        CircleSteps.until(app, () -> DownloadManager.getInstance().queryFinishedTasks(100).total == 1);
        List<TaskInfo> done = DownloadManager.getInstance().queryFinishedTasks(100).items;
        assertEquals(1, done.size());
        // A finished task gives its folder and saved name, and the two are put back together to
        // find the file on the phone.
        File downloaded = new File(done.get(0).getDirectory(), done.get(0).getCustomName());
        assertTrue(downloaded.getPath(), downloaded.getParent().endsWith("/Downloads/ShareCircle/Docs"));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(downloaded.toPath()));

        // A file goes to another app (WeChat), downloaded first; a folder can't.
        android.content.ComponentName weChat = new android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        // Registers the chat app's share activity with the package manager, so the share sheet has
        // a target to list and the started intent can be checked against it.
        shadowOf(circle.getPackageManager()).addActivityIfNotPresent(weChat);
        CircleSteps.select(app, "trip");
        app.view(R.id.action_3).performClick();
        app.run(300);
        // As with downloading, a folder in the selection refuses the whole share.
        assertEquals("文件夹不能分享", ShadowToast.getTextOfLatestToast());
        CircleSteps.select(app, "trip");
        CircleSteps.select(app, "notes.txt");
        app.view(R.id.action_3).performClick();
        app.run(500);
        android.support.v4.app.DialogFragment share = (android.support.v4.app.DialogFragment)
                circle.getSupportFragmentManager().findFragmentByTag("share");
        RecyclerView grid = share.getDialog().findViewById(R.id.share_grid_view);
        app.screenshot(new File("target/shots/circles/share.png"));
        // Taps every cell of the share grid whose texts contain the label, since the cells' order
        // is not fixed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Views.textsOf(grid.getChildAt(i)).contains("微信")) {
                grid.getChildAt(i).performClick();
            }
        }
        android.content.Intent toWeChat = null;
        // Polls at most 80 times, idling the main looper 100 ms and sleeping 20 ms of real time
        // each round, so the download that must come before the hand-over can finish on its own
        // thread.
        for (int i = 0; i < 80 && toWeChat == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            toWeChat = shadowOf(circle).getNextStartedActivity();
        }
        assertTrue("nothing handed to WeChat", toWeChat != null);
        assertEquals(weChat, toWeChat.getComponent());
        android.net.Uri stream = toWeChat.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        String sentPath;
        // The stream Uri is resolved through its _data column to a real path, which proves the
        // file was downloaded before it was handed over.
        try (android.database.Cursor row = circle.getContentResolver().query(stream, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            sentPath = row.getString(0);
        }
        assertTrue(sentPath, sentPath.endsWith("/notes.txt"));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(new File(sentPath).toPath()));

        // The circle's transfer list. diary.txt, paused there, stays paused with its
        // progress when the list opens again; started, it ends whole, listed with its size.
        app.view(R.id.trans_tab).performClick();
        // A text with "KB/" is a progress of the form done/total, so it shows that diary.txt is
        // mid-transfer.
        CircleSteps.until(app, () -> app.texts().toString().contains("KB/"));
        // Pauses the running download.
        app.view(R.id.statusBtn).performClick();
        app.run(7000); // a stopped download not kept paused starts again 5 s later
        // Closing and reopening the list checks that the pause was stored, not just shown.
        app.current().finish();
        app.run(300);
        app.view(R.id.trans_tab).performClick();
        app.run(1000);
        ShareCircleTransActivity transfers = (ShareCircleTransActivity) app.current();
        String shown = app.texts().toString();
        // The paused row keeps its progress, whose total is the formatted size of diary.txt.
        assertTrue(shown, shown.contains("已暂停") && shown.contains("KB/" + FileSizeFormatter.formatBytes(diary.length())));
        // Lifts the limit on the send rate before the download is resumed, so it can run to the
        // end.
        StandIns.setBoxSendRate(0);
        app.view(R.id.statusBtn).performClick();
        // diary.txt leaves the running list once it has finished.
        CircleSteps.until(app, () -> !app.texts().contains("diary.txt"));
        ((android.support.v4.view.ViewPager) app.view(R.id.viewPager)).setCurrentItem(3);
        CircleSteps.until(app, () -> app.texts().contains(FileSizeFormatter.formatBytes(diary.length())));
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("notes.txt",
                FileSizeFormatter.formatBytes(notes.length()), "diary.txt", FileSizeFormatter.formatBytes(diary.length()))));
        // The resumed download ends whole, saved in the same folder as notes.txt.
        assertArrayEquals(Files.readAllBytes(diary.toPath()), Files.readAllBytes(new File(downloaded.getParent(), "diary.txt").toPath()));
        // Tapping a finished row opens the file with an ACTION_VIEW intent.
        Views.item(app, "notes.txt").findViewById(R.id.click_frame).performClick();
        assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(transfers).getNextStartedActivity().getAction());
        app.screenshot(new File("target/shots/circles/transfers.png"));
        // rightTvBtn first, then action_1, the delete, with no task selected, which must be
        // refused.
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        app.view(R.id.action_1).performClick();
        app.run(300);
        assertEquals("请选中要删除的任务", ShadowToast.getTextOfLatestToast());
        transfers.finish();
        app.run(300);

        // Permissions of my own file only (notes.txt is still ticked from the share).
        app.view(R.id.action_4).performClick();
        app.run(300);
        assertEquals("无法设置文件权限", ShadowToast.getTextOfLatestToast());
        CircleSteps.select(app, "notes.txt");
        CircleSteps.select(app, "todo.txt");
        app.view(R.id.action_4).performClick();
        app.run(1000);
        ShareCriclePermissionActivity permission = (ShareCriclePermissionActivity) app.current();
        IOSSwitchView download = app.view(R.id.download_switch);
        assertTrue(download.isChecked());
        assertFalse(((IOSSwitchView) app.view(R.id.upload_switch)).isChecked());
        app.screenshot(new File("target/shots/circles/permission.png"));
        Views.tap(app.view(R.id.upload_switch));
        CircleSteps.until(app, () -> todo.status == (1 | 4 | 8));
        assertEquals(1 | 4 | 8, todo.status);
        Views.tap(download);
        CircleSteps.until(app, () -> todo.status == (1 | 4));
        assertEquals(1 | 4, todo.status);
        assertFalse(download.isChecked());
        permission.finish();
        // Hands the closed permission screen's result back to the circle screen that opened it.
        CircleSteps.returnResult(app, permission, circle);

        // A member of Carol's circle without the download right.
        circle.finish();
        app.run(300);
        CircleSteps.tapRow(app, "Carol's circle");
        CircleSteps.select(app, "plan.txt");
        app.view(R.id.action_2).performClick();
        app.run(300);
        assertEquals("您没有所选文件的下载权限", ShadowToast.getTextOfLatestToast());
    }
}
