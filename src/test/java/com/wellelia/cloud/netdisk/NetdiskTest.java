/*
 * Robolectric tests of the Netdisk tab against the box folder target/box, where HOME is the folder
 * the tab's home list shows. Before each test the box folder is cleared and StandIns started;
 * afterwards held box tasks are released and StandIns stopped. Each test writes its files straight
 * to disk, drives the screens through NetdiskDriver and AppDriver, then checks both the lists and
 * the files. The downloads test also uses installApp to register phone apps with the package
 * manager. It uses movedTo to deliver file-move events to ArsService's observers by reflection,
 * since Robolectric's FileObserver reports none.
 */
package com.wellelia.cloud.netdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.FileObserver;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.netdisk.CategoryActivity;
import com.wellelia.cloud.activity.netdisk.CategoryDocActivity;
import com.wellelia.cloud.activity.netdisk.CategoryTimeLineActivity;
import com.wellelia.cloud.activity.netdisk.CategoryTimeLineDetailActivity;
import com.wellelia.cloud.activity.netdisk.MoveFileActivity;
import com.wellelia.cloud.activity.netdisk.SearchResultActivity;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.desktop.LocalFilesTest;
import com.wellelia.cloud.dialog.ShareDialog;
import com.wellelia.cloud.dialog.task.TaskCenterDialog;
import com.wellelia.cloud.service.ArsService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The Netdisk tab's jobs over the box's folder (target/box), from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NetdiskTest {
    /**
     * Root of everything StandIns serves: home folders, public (the family circle) and usb
     * partitions.
     */
    static final File BOX = new File("target/box");
    static final File HOME = new File(BOX, "home/13800000001");

    @Before
    public void startStandIns() throws Exception {
        // Clearing before the start means each test sees only the files it writes itself.
        NetdiskDriver.clear(BOX);
        StandIns.start(BOX);
    }

    @After
    public void stopStandIns() {
        // Releasing the hold first lets stop run with no box task kept waiting, even when a test
        // that held tasks failed midway.
        StandIns.holdBoxTasks(false);
        StandIns.stop();
    }

    /** The home folder, a folder in it and back, the family circle, a USB partition; sort; grid. */
    @Test
    public void browsesSortsAndSwitchesToGrid() throws IOException {
        new File(HOME, "Photos/empty").mkdirs();
        LocalFilesTest.write(new File(HOME, "Photos/a.jpg"), "jpeg");
        LocalFilesTest.write(new File(HOME, "notes.txt"), "hello");
        // The contents are 5 bytes for notes.txt and 20 bytes for big.txt, which the size sort
        // below compares.
        LocalFilesTest.write(new File(HOME, "big.txt"), "hello, a longer text");
        LocalFilesTest.write(new File(BOX, "public/family.txt"), "family");
        LocalFilesTest.write(new File(BOX, "usb/udisk1/movie.mp4"), "mp4");
        AppDriver app = NetdiskDriver.openNetdisk();
        app.screenshot(new File("target/screens/netdisk.png"));
        List<String> home = NetdiskDriver.names(app);
        // remove is a no-op when the entry is absent, so the comparison holds whether or not the
        // USB partition row is listed yet.
        home.remove("*usb-udisk1*");
        // Folders come first, then files by name.
        assertEquals(Arrays.asList("Photos", "big.txt", "notes.txt"), home);

        NetdiskDriver.tap(app, "Photos");
        // The folder "empty" comes before the file a.jpg even though it sorts after it by name,
        // again folders first.
        assertEquals(Arrays.asList("empty", "a.jpg"), NetdiskDriver.names(app));
        NetdiskDriver.tap(app, "empty");
        assertEquals(View.VISIBLE, Views.shown(app, R.id.emptyView).getVisibility());
        app.current().onBackPressed();
        app.run(500);
        app.current().onBackPressed();
        app.run(1000);
        // After returning home, the USB partition row heads the list, before the folders.
        assertEquals(Arrays.asList("*usb-udisk1*", "Photos", "big.txt", "notes.txt"), NetdiskDriver.names(app));

        NetdiskDriver.click(app, R.id.rightBtn1);
        NetdiskDriver.click(app, R.id.sort_by_size);
        app.run(1000);
        List<String> bySize = NetdiskDriver.names(app);
        // Sorting by size puts the 5-byte notes.txt before the 20-byte big.txt, so the order is
        // ascending.
        assertTrue(bySize.toString(), bySize.indexOf("notes.txt") < bySize.indexOf("big.txt"));
        NetdiskDriver.click(app, R.id.rightBtn1);
        NetdiskDriver.click(app, R.id.show_mode_switch);
        app.run(500);
        assertTrue(((RecyclerView) Views.shown(app, R.id.list)).getLayoutManager() instanceof GridLayoutManager);
        NetdiskDriver.click(app, R.id.rightBtn1);
        // The second switch returns to the list layout, so the rows can be tapped by name again.
        NetdiskDriver.click(app, R.id.show_mode_switch);
        app.run(500);

        // The family circle shows what is under BOX/public, not the user's home.
        NetdiskDriver.tap(app, "家庭圈");
        assertEquals(Arrays.asList("family.txt"), NetdiskDriver.names(app));
    }

    /** Make a folder, rename a file, its properties, search for it. */
    @Test
    public void createsRenamesShowsPropertiesAndSearches() throws IOException {
        LocalFilesTest.write(new File(HOME, "report.txt"), "report");
        AppDriver app = NetdiskDriver.openNetdisk();

        NetdiskDriver.click(app, R.id.ll_listview_header_create);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_create_folder)).setText(" ");
        dialog.findViewById(R.id.confirm_btn).performClick();
        app.run(200);
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_create_folder)).setText("a*b");
        dialog.findViewById(R.id.confirm_btn).performClick();
        app.run(200);
        assertEquals(app.current().getString(R.string.message_file_name_illegal), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_create_folder)).setText("Plans");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // The long wait covers the round trip to the box before the folder is checked on disk.
        app.run(2000);
        assertTrue(new File(HOME, "Plans").isDirectory());
        assertTrue(NetdiskDriver.names(app).toString(), NetdiskDriver.names(app).contains("Plans"));

        NetdiskDriver.select(app, "report.txt");
        NetdiskDriver.click(app, R.id.action_3);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_rename)).setText("");
        dialog.findViewById(R.id.confirm_btn).performClick();
        app.run(200);
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_rename)).setText("summary");
        dialog.findViewById(R.id.confirm_btn).performClick();
        app.run(2000);
        assertTrue(new File(HOME, "summary.txt").isFile());
        assertFalse(new File(HOME, "report.txt").exists());
        assertTrue(NetdiskDriver.names(app).toString(), NetdiskDriver.names(app).contains("summary.txt"));

        NetdiskDriver.select(app, "summary.txt");
        NetdiskDriver.click(app, R.id.action_5);
        // action_5 opens the more-actions dialog, and file_property_btn in it opens the properties
        // dialog read below.
        NetdiskDriver.dialogView(app, R.id.file_property_btn).performClick();
        app.run(500);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("summary.txt", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        dialog.findViewById(R.id.confirm_btn).performClick();
        app.run(300);

        NetdiskDriver.click(app, R.id.rightBtn2);
        dialog = ShadowDialog.getLatestDialog();
        EditText keyword = dialog.findViewById(R.id.search_view_edit);
        // Two spaces count as no keyword; the toast is the search field's hint text.
        keyword.setText("  ");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(200);
        assertEquals(app.current().getString(R.string.queryhint), ShadowToast.getTextOfLatestToast());
        keyword.setText("summ");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(2500);
        assertEquals(SearchResultActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/netdisk-search.png"));
        // "summ" matches only summary.txt, so exactly one row is laid out.
        assertEquals(1, ((RecyclerView) Views.shown(app, R.id.list)).getChildCount());
        assertTrue(NetdiskDriver.hasItem(app, "summary.txt"));
    }

    /** Copy and move into another folder, delete after the confirmation, share into the family circle. */
    @Test
    public void copiesMovesDeletesAndSharesToFamily() throws IOException {
        new File(HOME, "Target").mkdirs();
        new File(HOME, "docs").mkdirs();
        LocalFilesTest.write(new File(HOME, "a.txt"), "a");
        LocalFilesTest.write(new File(HOME, "b.txt"), "b");
        LocalFilesTest.write(new File(HOME, "old.txt"), "old");
        AppDriver app = NetdiskDriver.openNetdisk();

        NetdiskDriver.select(app, "a.txt");
        NetdiskDriver.click(app, R.id.action_5);
        // Copy opens MoveFileActivity, where a target folder is chosen and pasted into.
        NetdiskDriver.dialogView(app, R.id.copy_btn).performClick();
        app.run(2000);
        assertEquals(MoveFileActivity.class, app.current().getClass());
        NetdiskDriver.tap(app, "Target");
        NetdiskDriver.click(app, R.id.paste_btn);
        app.run(3000);
        assertTrue(new File(HOME, "Target/a.txt").isFile());
        // A copy leaves the original in place, unlike the move below.
        assertTrue(new File(HOME, "a.txt").isFile());
        // Confirming the result dialog returns to MainActivity.
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        assertEquals(MainActivity.class, app.current().getClass());

        NetdiskDriver.select(app, "b.txt", "docs");
        NetdiskDriver.click(app, R.id.action_4);
        app.run(1500);
        assertEquals(MoveFileActivity.class, app.current().getClass());
        // The folder being moved is not offered as a destination.
        assertFalse(NetdiskDriver.hasItem(app, "docs"));
        NetdiskDriver.tap(app, "Target");
        NetdiskDriver.click(app, R.id.paste_btn);
        app.run(3000);
        assertTrue(new File(HOME, "Target/b.txt").isFile());
        assertTrue(new File(HOME, "Target/docs").isDirectory());
        assertFalse(new File(HOME, "b.txt").exists());
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        app.run(1500);
        // b.txt and docs have left home, so only Target, a.txt and old.txt remain, folders first.
        assertEquals(Arrays.asList("Target", "a.txt", "old.txt"), NetdiskDriver.names(app));

        NetdiskDriver.select(app, "old.txt");
        NetdiskDriver.click(app, R.id.action_1);
        // Cancelling the confirmation must leave the file in place.
        NetdiskDriver.clickInDialog(app, R.id.cancel_btn);
        assertTrue(new File(HOME, "old.txt").exists());
        NetdiskDriver.select(app, "old.txt");
        NetdiskDriver.click(app, R.id.action_1);
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        app.run(3000);
        assertFalse(new File(HOME, "old.txt").exists());
        // This confirm closes the result dialog, after which the list is reloaded without old.txt.
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        app.run(1500);
        assertFalse(NetdiskDriver.names(app).contains("old.txt"));

        NetdiskDriver.select(app, "a.txt");
        NetdiskDriver.click(app, R.id.action_5);
        NetdiskDriver.clickInDialog(app, R.id.share_family_btn);
        app.run(3000);
        // Sharing to the family circle puts a copy of the file into BOX/public.
        assertTrue(new File(BOX, "public/a.txt").isFile());
        // Turned while it shows, the dialog still tells of success.
        app.rotate();
        // After the rotation the latest dialog must still contain the share-completed text.
        assertTrue(Views.textsOf(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app.current().getString(R.string.share_completed)));
    }

    /** A delete of more than one batch of 500 files, hidden while its batches still go, deletes them all. */
    @Test
    public void hiddenLargeDeleteStillDeletesEveryFile() throws IOException {
        // i runs from 0 to 500 inclusive, giving 501 files: one more than a batch of 500.
        for (int i = 0; i <= 500; i++) {
            LocalFilesTest.write(new File(HOME, "f" + i + ".txt"), "f");
        }
        AppDriver app = NetdiskDriver.openNetdisk();
        NetdiskDriver.select(app, "f0.txt");
        // choice_btn must widen the selection to every file, because f500.txt is expected to go
        // too.
        NetdiskDriver.click(app, R.id.choice_btn);
        NetdiskDriver.click(app, R.id.action_1);
        NetdiskDriver.dialogView(app, R.id.confirm_btn).performClick();
        // The second confirm hides the dialog while batches may still be running.
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        // Polls until the last file is gone, giving up after 10000.
        app.runUntil(() -> !new File(HOME, "f500.txt").exists(), 10000);
        assertFalse(new File(HOME, "f0.txt").exists());
        assertFalse(new File(HOME, "f500.txt").exists());
    }

    /** A copy running on the box shows in the task centre, reopens from its card and is cancelled by swiping it away. */
    @Test
    public void watchesAndCancelsACopyFromTheTaskCentre() throws IOException {
        new File(HOME, "Target").mkdirs();
        LocalFilesTest.write(new File(HOME, "a.txt"), "a");
        // Holding box tasks keeps the copy running, so it stays listed in the task centre.
        StandIns.holdBoxTasks(true);
        AppDriver app = NetdiskDriver.openNetdisk();
        NetdiskDriver.select(app, "a.txt");
        NetdiskDriver.click(app, R.id.action_5);
        NetdiskDriver.clickInDialog(app, R.id.copy_btn);
        app.run(1500);
        NetdiskDriver.tap(app, "Target");
        NetdiskDriver.click(app, R.id.paste_btn);
        app.run(1500);
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        app.run(1000);
        assertEquals(MainActivity.class, app.current().getClass());

        app.view(R.id.tab_item_more_view).performClick();
        app.run(2000);
        // The task centre is the dialog fragment tagged dialog_task_center that tab_item_more_view
        // opens.
        TaskCenterDialog centre = (TaskCenterDialog) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("dialog_task_center");
        RecyclerView cards = centre.getDialog().findViewById(R.id.recyclerView);
        assertEquals(1, cards.getAdapter().getItemCount());
        // The card's text is the copy-in-progress string formatted with "1".
        assertTrue(Views.textsOf(cards).contains(app.current().getString(R.string.task_copy_doing, "1")));
        // Tapping the card reopens the copy's progress dialog, which the confirm below closes.
        cards.getChildAt(0).performClick();
        app.run(1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        NetdiskDriver.clickInDialog(app, R.id.confirm_btn);

        // A swipe is imitated by calling the centre's canDismiss and onDismissed for card 0
        // directly.
        assertTrue(centre.canDismiss(0));
        centre.onDismissed(0);
        app.run(1000);
        // The hold is released only after the cancel, so the copy can no longer finish:
        // Target/a.txt must stay absent and the card list empty.
        StandIns.holdBoxTasks(false);
        app.run(1000);
        assertFalse(new File(HOME, "Target/a.txt").exists());
        assertEquals(0, cards.getAdapter().getItemCount());
    }

    /** Lists by category (music, archives, documents), and the photo timeline. */
    @Test
    public void listsByCategoryAndTimeline() throws IOException {
        // song.mp3 sits in a subfolder, so the music list must gather files from below the top
        // folder.
        LocalFilesTest.write(new File(HOME, "Music/song.mp3"), "mp3");
        LocalFilesTest.write(new File(HOME, "pack.zip"), "zip");
        LocalFilesTest.write(new File(HOME, "report.docx"), "docx");
        // notes.txt counts as a document next to report.docx, as the document list below shows.
        LocalFilesTest.write(new File(HOME, "notes.txt"), "txt");
        LocalFilesTest.write(new File(HOME, "Photos/pic.jpg"), "jpeg");
        AppDriver app = NetdiskDriver.openNetdisk();

        NetdiskDriver.click(app, R.id.ll_listview_header_sort);
        NetdiskDriver.click(app, R.id.type_music);
        app.run(1500);
        assertEquals(CategoryActivity.class, app.current().getClass());
        assertEquals(Arrays.asList("song.mp3"), NetdiskDriver.names(app));
        app.current().finish();
        app.run(300);

        // No file of another kind: the list stays empty and says so.
        NetdiskDriver.click(app, R.id.ll_listview_header_sort);
        NetdiskDriver.click(app, R.id.type_other);
        app.run(1500);
        // type_other lists nothing, because every seeded file fits another category.
        assertEquals(Arrays.asList(), NetdiskDriver.names(app));
        assertEquals(View.VISIBLE, Views.shown(app, R.id.emptyView).getVisibility());
        app.current().finish();
        app.run(300);

        NetdiskDriver.click(app, R.id.ll_listview_header_sort);
        NetdiskDriver.click(app, R.id.type_zip);
        app.run(1500);
        assertEquals(Arrays.asList("pack.zip"), NetdiskDriver.names(app));
        app.current().finish();
        app.run(300);

        NetdiskDriver.click(app, R.id.ll_listview_header_sort);
        NetdiskDriver.click(app, R.id.type_doc);
        app.run(2000);
        assertEquals(CategoryDocActivity.class, app.current().getClass());
        // Documents are listed by name, so notes.txt comes before report.docx.
        assertEquals(Arrays.asList("notes.txt", "report.docx"), NetdiskDriver.names(app));
        // While files are selected, a flick along the page's bar leaves the page and the selection.
        NetdiskDriver.select(app, "notes.txt");
        ViewPager pager = (ViewPager) Views.shown(app, R.id.pager);
        long down = SystemClock.uptimeMillis();
        // Seven events 10 ms apart at y=10: DOWN at 0.9 of the width, MOVE at 0.8, 0.7, 0.6, 0.5
        // and 0.4, and UP at 0.3, a right-to-left drag of 0.6 of the pager's width.
        for (int i = 0; i <= 6; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 6 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, pager.getWidth() * (0.9f - i * 0.1f), 10, 0));
        }
        app.run(500);
        // The pager is still on page 0 after the drag.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(Views.shown(app.current().getWindow().getDecorView(), R.id.back_btn) != null);
        app.current().finish();
        app.run(300);

        NetdiskDriver.click(app, R.id.ll_listview_header_sort);
        NetdiskDriver.click(app, R.id.type_image);
        app.run(2500);
        assertEquals(CategoryTimeLineActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/netdisk-timeline.png"));
        // The photo's day heads the timeline, with the photo beside it.
        java.time.LocalDate taken = java.time.Instant.ofEpochMilli(new File(HOME, "Photos/pic.jpg").lastModified())
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        // The day label is the two-digit day of month plus a suffix, e.g. day 5 gives "05"; the
        // month label is the year, a dot and a two-digit month, e.g. month 3 gives "Y.03". Both
        // come from the photo file's last-modified time in the default zone.
        String day = String.format("%02d日", taken.getDayOfMonth());
        String month = String.format("%d.%02d", taken.getYear(), taken.getMonthValue());
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(day, month)));
        assertEquals(1, ((RecyclerView) Views.shown(app, R.id.list)).getChildCount());
        // Each timeline tab is visited in turn, ending on the day view, whose row is labelled with
        // the photo count.
        NetdiskDriver.click(app, R.id.tab_year);
        app.run(1000);
        NetdiskDriver.click(app, R.id.tab_month);
        app.run(1000);
        NetdiskDriver.click(app, R.id.tab_day);
        app.run(1500);
        app.screenshot(new File("target/screens/netdisk-timeline-days.png"));
        NetdiskDriver.tap(app, "1张照片");
        app.run(500);
        assertEquals(CategoryTimeLineDetailActivity.class, app.current().getClass());
        app.screenshot(new File("target/screens/netdisk-timeline-day.png"));
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList(day, month)));
        assertEquals(1, ((RecyclerView) Views.shown(app, R.id.list)).getChildCount());
    }

    /** A photo search of more than a page of 300: scrolling on while the next page is on its way asks for it once. */
    @Test
    public void timelineSearchAsksForEachPageOnce() throws IOException {
        // i runs from 0 to 300 inclusive, giving 301 photos: one more than a page of 300.
        for (int i = 0; i <= 300; i++) {
            LocalFilesTest.write(new File(HOME, "Photos/p" + i + ".jpg"), "jpeg");
        }
        AppDriver app = NetdiskDriver.openNetdisk();
        NetdiskDriver.click(app, R.id.ll_listview_header_sort);
        NetdiskDriver.click(app, R.id.type_image);
        app.run(2500);
        NetdiskDriver.click(app, R.id.rightBtn2);
        EditText keyword = app.view(R.id.search_view_edit);
        keyword.setText("p");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(3000);
        RecyclerView list = (RecyclerView) Views.shown(app, R.id.list);
        // Only the first page of 300 has arrived.
        assertEquals(300, list.getAdapter().getItemCount());
        // Scrolling to the end and idling the main looper makes the list ask for the next page.
        list.scrollBy(0, 1000000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A scroll up and back down while that page is still on its way must not ask for it a
        // second time.
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        app.run(3000);
        // 301 means the last photo was appended exactly once, with no duplicate page.
        assertEquals(301, list.getAdapter().getItemCount());
    }

    /**
     * Download a file to the phone (not a folder); open a document (its
     * copy comes to the phone for a phone app, and the copy the app saves goes back to the box; a
     * file of no known type is refused, a file saved into a folder of no box folder stays); open a photo,
     * a video and a song in their players, a video in another app; share a file out.
     */
    @Test
    public void downloadsOpensAndSharesFiles() throws IOException {
        new File(HOME, "Folder").mkdirs();
        LocalFilesTest.write(new File(HOME, "doc.txt"), "hello box");
        LocalFilesTest.write(new File(HOME, "data.unknownext"), "bytes");
        LocalFilesTest.write(new File(HOME, "pic.jpg"), "jpeg");
        LocalFilesTest.write(new File(HOME, "clip.mp4"), "mp4");
        LocalFilesTest.write(new File(HOME, "song.mp3"), "mp3");
        AppDriver app = NetdiskDriver.openNetdisk();

        NetdiskDriver.select(app, "Folder");
        NetdiskDriver.click(app, R.id.action_2);
        // A folder cannot be downloaded; the toast says so.
        assertEquals("不支持文件夹下载", ShadowToast.getTextOfLatestToast());
        // The phone has room for it.
        ShadowStatFs.registerStats(PathUtils.getCurrentUserDir(), 100000, 50000, 50000);
        NetdiskDriver.select(app, "doc.txt");
        NetdiskDriver.click(app, R.id.action_2);
        // A confirmation with message_tv may show first; it is confirmed only if it is there.
        if (ShadowDialog.getLatestDialog().findViewById(R.id.message_tv) != null) {
            NetdiskDriver.clickInDialog(app, R.id.confirm_btn);
        }
        app.run(1500);
        assertEquals("添加下载任务成功", ShadowToast.getTextOfLatestToast());
        List<RemoteFileItem> tasks = Transmitter.getInstance().getLocalStore().queryRange(0, 10);
        assertEquals(1, tasks.size());
        // The one queued task names the file by its path under the home folder, /doc.txt.
        assertEquals("/doc.txt", tasks.get(0).getRemotePath());
        NetdiskDriver.click(app, R.id.back_btn);

        NetdiskDriver.tap(app, "data.unknownext");
        assertEquals(app.current().getString(R.string.not_support_to_view), ShadowToast.getTextOfLatestToast());
        // A text editor is installed on the phone; a preview folder holds a file of no box folder.
        app.oneServiceEach();
        installApp(app, "org.example.editor", "text/plain");
        // The elsewhere folder in the preview folder for this user and device matches no box
        // folder, so a file moved into it is not sent back.
        File stray = new File(PathUtils.getPreviewDir(AccountPreferences.getInstance().getUserId(),
                BackupPreferences.getInstance().getDevice().id), "elsewhere");
        LocalFilesTest.write(new File(stray, "note.txt"), "note");
        NetdiskDriver.tap(app, "doc.txt");
        app.run(3000);
        File copy;
        // Files.walk is closed by try-with-resources; the downloaded copy is the doc.txt whose
        // path contains "Preview".
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(
                new File(PathUtils.getRootDir(), "Users").toPath())) {
            copy = files.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals("doc.txt")
                    && f.getPath().contains("Preview")).findFirst().orElse(null);
        }
        assertTrue(copy != null && "hello box".equals(new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8")));
        // The editor saves the edited copy as a new file moved over the old one; the platform
        // tells the folder's observer. A file moved into a folder of no box folder stays here.
        movedTo(app, new File(stray, "note.txt"));
        app.run(500);
        assertEquals("未匹配到回传目录，不执行回传", ShadowToast.getTextOfLatestToast());
        // The editor's save is imitated: a hidden temporary file is written, then moved over the
        // copy with REPLACE_EXISTING.
        File saved = new File(copy.getParentFile(), ".doc.txt.tmp");
        LocalFilesTest.write(saved, "hello box, edited");
        java.nio.file.Files.move(saved.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        movedTo(app, copy);
        app.run(2000);
        assertEquals("回传完成", ShadowToast.getTextOfLatestToast());
        assertEquals("hello box, edited", new String(java.nio.file.Files.readAllBytes(new File(HOME, "doc.txt").toPath()), "UTF-8"));
        // note.txt, saved in the unmatched folder, must not reach the box.
        assertFalse(new File(HOME, "note.txt").exists());
        NetdiskDriver.tap(app, "pic.jpg");
        app.run(1000);
        assertEquals(PhotoViewActivity.class, app.current().getClass());
        app.current().finish();
        NetdiskDriver.tap(app, "clip.mp4");
        assertEquals(VideoPlayerActivity.class, app.current().getClass());
        // The player is handed a uri that names the file.
        assertTrue(app.lastStarted().getStringExtra("uri").contains("clip.mp4"));
        app.current().finish();
        // The phone's UPnP service answers the player's binding.
        Intent upnp = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpServiceImpl.class);
        // Binds the UPnP service's binder to its intent, so the audio player's bindService call is
        // answered.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(upnp,
                upnp.getComponent(), Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get().onBind(upnp));
        NetdiskDriver.tap(app, "song.mp3");
        app.run(1000);
        assertEquals(AudioPlayerActivity.class, app.current().getClass());
        app.current().finish();
        app.run(500);

        NetdiskDriver.select(app, "clip.mp4");
        NetdiskDriver.click(app, R.id.action_5);
        NetdiskDriver.clickInDialog(app, R.id.open_by_other_btn);
        // No phone app handles the video yet, so opening with another app is refused.
        assertEquals(app.current().getString(R.string.not_support_to_view_with_phone), ShadowToast.getTextOfLatestToast());
        // A video player is installed on the phone.
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Player");
        shadowOf(app.current().getPackageManager()).addActivityIfNotPresent(player);
        // The filter takes ACTION_VIEW with the default category, the http scheme and video/mp4;
        // the intent checked below has that action and type.
        IntentFilter videos = new IntentFilter(Intent.ACTION_VIEW);
        videos.addCategory(Intent.CATEGORY_DEFAULT);
        videos.addDataScheme("http");
        try {
            videos.addDataType("video/mp4");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.current().getPackageManager()).addIntentFilterForActivity(player, videos);
        NetdiskDriver.select(app, "clip.mp4");
        NetdiskDriver.click(app, R.id.action_5);
        NetdiskDriver.dialogView(app, R.id.open_by_other_btn).performClick();
        // peekNextStartedActivity reads the started intent without taking it off Robolectric's
        // queue.
        Intent other = shadowOf(app.current()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("video/mp4", other.getType());
        app.run(500);

        NetdiskDriver.select(app, "doc.txt", "Folder");
        NetdiskDriver.click(app, R.id.action_5);
        // With a folder in the selection, the share button is hidden.
        assertEquals(View.GONE, NetdiskDriver.dialogView(app, R.id.share_btn).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        NetdiskDriver.select(app, "doc.txt");
        NetdiskDriver.click(app, R.id.action_5);
        NetdiskDriver.clickInDialog(app, R.id.share_btn);
        app.run(1000);
        // Sharing a single file shows the ShareDialog fragment tagged "share".
        assertTrue(((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("share") instanceof ShareDialog);
    }

    /** An app of the phone that views files of this type. */
    private static void installApp(AppDriver app, String pkg, String type) {
        ComponentName viewer = new ComponentName(pkg, pkg + ".Viewer");
        shadowOf(app.current().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.current().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * Tells the file observers of the running ArsService that this file was moved into its
     * folder, as the platform does (Robolectric's FileObserver reports no moves).
     */
    private static void movedTo(AppDriver app, File file) throws IOException {
        try {
            for (Object service : (List<?>) field(app, "services")) {
                if (service instanceof ArsService && !shadowOf((ArsService) service).isStoppedBySelf()) {
                    Map<?, ?> observers = (Map<?, ?>) field(field(service, "fileWatcher"), "observers");
                    for (Map.Entry<?, ?> entry : observers.entrySet()) {
                        if (new File((String) entry.getKey()).getCanonicalFile().equals(file.getParentFile().getCanonicalFile())) {
                            ((FileObserver) entry.getValue()).onEvent(FileObserver.MOVED_TO, file.getName());
                            return;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no observer watches " + file.getParent());
    }

    /**
     * getDeclaredField looks only at the owner's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException; setAccessible lets private fields be read.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Signs in and taps the Netdisk tab directly, without NetdiskDriver, then checks that both
     * seeded entries are listed.
     */
    @Test
    public void browsesTheHomeFolder() throws IOException {
        new File(HOME, "Photos").mkdirs();
        LocalFilesTest.write(new File(HOME, "notes.txt"), "hello");
        AppDriver app = AppDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        app.run(3000);
        app.screenshot(new File("target/screens/netdisk.png"));
        assertTrue(app.texts().toString(), app.texts().contains("Photos"));
        assertTrue(app.texts().toString(), app.texts().contains("notes.txt"));
    }
}
