/*
 * Robolectric tests of the file manager's phone-storage screens, plus helpers that the USB disk
 * and Netdisk tests also use. Each test starts StandIns on target/box beforehand and stops it
 * afterwards. The test seeds external storage on disk, then walks the screens by finding rows and
 * desktop items by their visible text and clicking them. It reaches dialogs through their fragment
 * tags, searched through nested fragment managers, and checks toasts, dialog texts and the files
 * themselves. Each step calls app.run before the next lookup.
 */
package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.desktop.filemanager.FileManagerActivity;
import com.wellelia.cloud.activity.desktop.filemanager.LocalFileListActivity;
import com.wellelia.cloud.domain.DesktopBean;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Dialog;
import android.widget.EditText;

import com.wellelia.cloud.activity.netdisk.UploadPathChooseActivity;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The qualifiers fix a 360x640dp xhdpi screen, so lists lay out the same number of rows in every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalFilesTest {
    /**
     * Runs before every test, so each test has its own StandIns session on target/box.
     */
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    /**
     * Pairs with the start above; it runs after each test even when the test fails.
     */
    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8 over any existing content;
     * try-with-resources closes the stream even if the write throws. For example, "shopping list"
     * becomes 13 bytes, which is the size the properties dialog shows later.
     */
    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Taps the desktop item of this name. */
    public static void openDesktopItem(AppDriver app, String name) {
        // Desktop items are matched on the name field of each DesktopBean.DesktopItem in the
        // adapter, not on what the grid draws, so an item is found even if it is not laid out.
        GridView grid = app.view(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((DesktopBean.DesktopItem) grid.getAdapter().getItem(i)).name)) {
                // The view passed is null; position and id are both the adapter index.
                grid.performItemClick(null, i, i);
                app.run(500);
                return;
            }
        }
        // Reached only when no adapter item has this name.
        throw new AssertionError("no desktop item " + name);
    }

    /** Taps the row of the list R.id.list that shows this text. */
    public static void tapRow(AppDriver app, String text) {
        // Only children the RecyclerView has laid out are searched, so a row scrolled off screen
        // is not found.
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // contains is list membership, so the text must equal one whole string from
            // Views.textsOf, not just part of one.
            if (Views.textsOf(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                app.run(500);
                return;
            }
        }
        // The message lists what was on screen, so a failed lookup shows the texts that were
        // actually there.
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    /**
     * The file manager's storage chooser opens the phone's storage by folder (an
     * empty folder says so); on a file of it, rename (a name with "/" is refused), properties,
     * share (a folder is refused), upload (to the box's folder chooser) and delete.
     */
    @Test
    public void browsesThePhonesFoldersAndActsOnAFile() throws Exception {
        // Without the mounted state the storage would not read as usable; the directory below is
        // where the seeded files go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        // The 13-byte content is what makes the size in the properties check "13.0B".
        write(new File(sdcard, "Download/notes.txt"), "shopping list");
        // An empty folder, to reach the screen's empty-folder message.
        new File(sdcard, "Empty").mkdirs();
        PhoneMedia.install().add(new File(sdcard, "Download/notes.txt"));
        AppDriver app = AppDriver.signIn();
        openDesktopItem(app, "文件管理");
        assertEquals(FileManagerActivity.class, app.current().getClass());
        // rightBtn1 opens the storage chooser, and show_internal opens the phone's storage in
        // LocalFileListActivity.
        app.view(R.id.rightBtn1).performClick();
        app.view(R.id.show_internal).performClick();
        app.run(800);
        assertEquals(LocalFileListActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Empty", "Download")));

        // A long tap starts selection mode; action_4 is share, which must be refused with the
        // toast below because a folder is selected.
        longTapRow(app, "Empty");
        app.view(R.id.action_4).performClick();
        app.run(300);
        assertEquals("此文件夹不能分享", ShadowToast.getTextOfLatestToast());
        // back_btn leaves selection mode, so the following tap opens the folder instead of
        // selecting it.
        app.view(R.id.back_btn).performClick();
        app.run(300);
        tapRow(app, "Empty");
        assertTrue(app.texts().toString(), app.texts().contains("此文件夹为空"));
        // Back from inside a folder returns to the storage root, where Download is listed again.
        app.current().onBackPressed();
        app.run(300);
        tapRow(app, "Download");
        assertTrue(app.texts().toString(), app.texts().contains("notes.txt"));

        longTapRow(app, "notes.txt");
        app.view(R.id.action_3).performClick();
        app.run(300);
        // The rename dialog is found by its fragment tag through dialog(), which throws if it is
        // not showing.
        Dialog rename = dialog(app, "dialog_rename");
        ((EditText) rename.findViewById(R.id.et_rename)).setText("a/b");
        rename.findViewById(R.id.confirm_btn).performClick();
        app.run(300);
        // The toast lists the characters a name may not contain; "a/b" fails on "/".
        assertEquals("不能包含字符/\\:*?\"<>|", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.et_rename)).setText("todo");
        rename.findViewById(R.id.confirm_btn).performClick();
        app.run(800);
        File todo = new File(sdcard, "Download/todo.txt");
        assertTrue(todo.exists());
        assertTrue(app.texts().toString(), app.texts().contains("todo.txt"));
        // Confirmed unchanged, the name closes the dialog with no clash.
        app.view(R.id.action_3).performClick();
        app.run(300);
        // Clearing earlier toasts lets the count of zero below show that confirming the unchanged
        // name raised none.
        ShadowToast.reset();
        dialog(app, "dialog_rename").findViewById(R.id.confirm_btn).performClick();
        app.run(300);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(todo.exists());

        app.view(R.id.action_5).performClick();
        app.run(500);
        Dialog property = dialog(app, "dialog_file_property");
        List<String> properties = Views.textsOf(property.getWindow().getDecorView());
        // The dialog shows the name, the size formatted from 13 bytes as "13.0B", and the absolute
        // path.
        assertTrue(properties.toString(), properties.containsAll(Arrays.asList("todo.txt", "13.0B", todo.getAbsolutePath())));
        property.findViewById(R.id.confirm_btn).performClick();
        app.run(300);

        app.view(R.id.action_4).performClick();
        app.run(300);
        // A single file, unlike a folder, gets the shareLocal dialog; it is dismissed directly
        // because the test does not share.
        assertTrue(dialog(app, "shareLocal").isShowing());
        dialog(app, "shareLocal").dismiss();
        app.run(300);

        // app.hold is given UploadPathChooseActivity before the upload steps; the test then checks
        // lastStarted for that activity.
        app.hold(UploadPathChooseActivity.class);
        app.view(R.id.action_2).performClick();
        app.run(300);
        Dialog upload = dialog(app, "dialog_upload_confirm");
        // Tapping the destination area of the upload confirmation starts the box's folder chooser,
        // which the next line checks by class name.
        upload.findViewById(R.id.custom_view_container).performClick();
        app.run(300);
        assertEquals(UploadPathChooseActivity.class.getName(), app.lastStarted().getComponent().getClassName());
        upload.findViewById(R.id.cancel_btn).performClick();
        app.run(300);

        app.view(R.id.action_1).performClick();
        app.run(300);
        Dialog delete = dialog(app, "dialog_delete");
        // The first confirm runs the delete, and the same dialog then shows its success text; the
        // second confirm closes it.
        delete.findViewById(R.id.confirm_btn).performClick();
        app.run(800);
        assertTrue(Views.textsOf(delete.getWindow().getDecorView()).contains("删除成功"));
        delete.findViewById(R.id.confirm_btn).performClick();
        app.run(500);
        assertTrue(!todo.exists());
        assertTrue(app.texts().toString(), app.texts().contains("此文件夹为空"));
        // Turned in the folder, back goes up to the phone's root and then out of the list.
        app.rotate();
        app.current().onBackPressed();
        app.run(300);
        app.current().onBackPressed();
        app.run(300);
        // Two backs after the rotation: the first to the storage root, the second out of
        // LocalFileListActivity.
        assertEquals(FileManagerActivity.class, app.current().getClass());
    }

    /** Long-taps the row of the list R.id.list that shows this text. */
    public static void longTapRow(AppDriver app, String text) {
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Views.textsOf(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performLongClick();
                app.run(300);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    /** The dialog of the dialog fragment with this tag, on the current screen or its fragments. */
    public static Dialog dialog(AppDriver app, String tag) {
        android.support.v4.app.DialogFragment found = dialogFragment(app, tag);
        if (found == null) {
            throw new AssertionError("no dialog " + tag);
        }
        return found.getDialog();
    }

    /** The dialog fragment with this tag, on the current screen or its fragments; null if none. */
    public static android.support.v4.app.DialogFragment dialogFragment(AppDriver app, String tag) {
        return find(((android.support.v4.app.FragmentActivity) app.current()).getSupportFragmentManager(), tag);
    }

    /**
     * Depth-first search: first this manager's own fragment with the tag, then the child manager
     * of each added child in turn. The first match is returned. A fragment that has the tag but is
     * not a DialogFragment is passed over, and the search goes on below it.
     */
    private static android.support.v4.app.DialogFragment find(android.support.v4.app.FragmentManager fm, String tag) {
        android.support.v4.app.Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof android.support.v4.app.DialogFragment) {
            return (android.support.v4.app.DialogFragment) fragment;
        }
        for (android.support.v4.app.Fragment child : fm.getFragments()) {
            // Null entries in the fragment list are skipped, and so are fragments not added; the
            // child manager is only searched for added fragments.
            if (child != null && child.isAdded()) {
                android.support.v4.app.DialogFragment inner = find(child.getChildFragmentManager(), tag);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
