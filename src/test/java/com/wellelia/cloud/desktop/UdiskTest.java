/*
 * Robolectric test of the desktop's USB disk screen, which lists the box folder
 * target/box/usb/UDISK. The disk folder is cleared and seeded on disk. The test opens it through
 * the desktop grid, creates and renames a folder, runs a search and deletes one result. At each
 * step it checks both the screen and the files. It uses LocalFilesTest's helpers for rows, desktop
 * items and tagged dialogs, and starts and stops StandIns around the test.
 */
package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.SearchUDiskResultActivity;
import com.wellelia.cloud.activity.desktop.UdiskActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UdiskTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Deletes children before their parent, because File.delete does not remove a folder that
     * still has entries. listFiles returns null for a plain file or a missing path, so either can
     * be passed; a missing path ends with a delete that removes nothing.
     */
    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * The desktop's USB disk item opens the disk plugged into the box (a folder of
     * the box stand-in); a folder is made in it (an empty name is refused) and renamed, and a search of the
     * disk (a blank keyword is refused) runs on the box and shows what it found.
     */
    @Test
    public void browsesManagesAndSearchesTheBoxsUsbDisk() throws Exception {
        // This is the folder the UDISK desktop item shows; it is emptied first so folders from
        // earlier runs such as Trip/Photos cannot appear in the lists.
        File disk = new File("target/box/usb/UDISK");
        deleteTree(disk);
        // Two files under Trip and one at the top, so the search below has two matches and one
        // file without the keyword.
        LocalFilesTest.write(new File(disk, "Trip/beach.jpg"), "jpg");
        LocalFilesTest.write(new File(disk, "Trip/beach-notes.txt"), "txt");
        LocalFilesTest.write(new File(disk, "readme.txt"), "txt");
        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "UDISK");
        // Extra time on top of the 500 that openDesktopItem already runs, before the screen is
        // checked.
        app.run(500);
        assertEquals(UdiskActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Trip", "readme.txt")));
        LocalFilesTest.tapRow(app, "Trip");
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("beach.jpg", "beach-notes.txt")));

        app.view(R.id.ll_listview_header_create).performClick();
        app.run(300);
        Dialog create = LocalFilesTest.dialog(app, "dialog_create_folder");
        EditText name = create.findViewById(R.id.et_create_folder);
        // A single space is refused like an empty name, as the toast check below shows.
        name.setText(" ");
        create.findViewById(R.id.confirm_btn).performClick();
        app.run(300);
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        name.setText("Album");
        create.findViewById(R.id.confirm_btn).performClick();
        app.run(800);
        assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        // The new folder lands inside Trip because the list was showing Trip when it was created.
        assertTrue(new File(disk, "Trip/Album").isDirectory());
        assertTrue(app.texts().toString(), app.texts().contains("Album"));

        LocalFilesTest.longTapRow(app, "Album");
        app.view(R.id.action_3).performClick();
        app.run(300);
        Dialog rename = LocalFilesTest.dialog(app, "dialog_rename");
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Photos");
        rename.findViewById(R.id.confirm_btn).performClick();
        app.run(800);
        assertTrue(new File(disk, "Trip/Photos").isDirectory());
        assertTrue(app.texts().toString(), app.texts().contains("Photos"));
        // Leaves selection mode before the search, which starts from the title bar's rightBtn2.
        app.view(R.id.back_btn).performClick();
        app.run(200);

        app.view(R.id.rightBtn2).performClick();
        app.run(300);
        EditText keyword = app.view(R.id.search_view_edit);
        keyword.setText(" ");
        // The search starts from the keyboard's search action, not from a button.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(200);
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        keyword.setText("beach");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(1500);
        assertEquals(SearchUDiskResultActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("beach.jpg", "beach-notes.txt")));
        // readme.txt does not contain "beach", so it must not be among the results even though it
        // is on the same disk.
        assertTrue(app.texts().toString(), !app.texts().contains("readme.txt"));

        // A result deleted, its selection ends with it.
        LocalFilesTest.longTapRow(app, "beach.jpg");
        app.view(R.id.action_1).performClick();
        app.run(300);
        Dialog delete = LocalFilesTest.dialog(app, "dialog_delete");
        delete.findViewById(R.id.confirm_btn).performClick();
        app.run(800);
        // The first confirm deleted the file; this one closes the dialog once it shows the result.
        delete.findViewById(R.id.confirm_btn).performClick();
        app.run(500);
        assertTrue(!new File(disk, "Trip/beach.jpg").exists());
        assertTrue(app.texts().toString(), !app.texts().contains("beach.jpg") && app.texts().contains("beach-notes.txt"));
        // With its only selected row deleted, the results screen must no longer show the bottom
        // action bar of selection mode.
        assertTrue(!((com.wellelia.cloud.activity.AbstractActionModeActivity) app.current()).isBottomActionBarVisible());
    }
}
