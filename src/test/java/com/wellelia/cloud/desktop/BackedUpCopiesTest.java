package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.desktop.filemanager.ImageListActivity;
import com.wellelia.cloud.fragment.desktop.filemanager.LocalBackupDataManagerFragment;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.model.BackupItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackedUpCopiesTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Opens the title-bar menu, picks the clear item and confirms the dialog tagged
     * dialog_clear_local_backup. The final 800 ms run gives the deletion and its toast time to
     * finish before callers read the latest toast.
     */
    static void clearBackedUpFiles(AppDriver app) {
        app.view(R.id.rightBtn1).performClick();
        app.view(R.id.clear_file).performClick();
        app.run(300);
        Dialog confirm = LocalFilesTest.dialog(app, "dialog_clear_local_backup");
        confirm.findViewById(R.id.confirm_btn).performClick();
        app.run(800);
    }

    /**
     * The file manager's backed-up page lists the phone's files that the album
     * backup sent to the box (a category with none says so), and frees space by deleting those
     * local copies (with nothing backed up it says so).
     */
    @Test
    public void listsAndClearsTheLocalCopiesOfBackedUpFiles() throws Exception {
        // Storage is marked mounted before anything reads the storage directory, so the app and
        // the test's own photo see the same mounted card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        File photo = CategoriesTest.picture(new File(sdcard, "DCIM/Camera/beach.png"), Color.YELLOW);
        PhoneMedia.install().add(photo);
        AppDriver app = AppDriver.signIn();
        LocalFilesTest.openDesktopItem(app, "文件管理");
        ((ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        app.run(300);
        // No backup record exists yet, so the latest toast must be the nothing-backed-up message.
        clearBackedUpFiles(app);
        assertEquals("暂无已备份文件", ShadowToast.getTextOfLatestToast());

        // the album backup sent the photo to the box earlier
        BackupItem item = new BackupItem(0, photo.getAbsolutePath(), "Camera");
        // The insert must come before updateStatus, which addresses the row by item.getId(); the
        // record is written directly instead of running an upload.
        Transmitter.getInstance().getDataStore().getAlbumDao().insertAll(Collections.singletonList(item));
        Transmitter.getInstance().getDataStore().getAlbumDao().updateStatus(item.getId(), 1);

        // Scans the activity's top-level fragments for the backed-up page; if none is attached,
        // page stays null and the click below throws.
        Fragment page = null;
        for (Fragment fragment : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LocalBackupDataManagerFragment) {
                page = fragment;
            }
        }
        page.getView().findViewById(R.id.type_video).performClick();
        app.run(600);
        assertTrue(app.texts().toString(), app.texts().contains("暂无视频"));
        // Finishing the category screen returns to the file manager, whose fragment view page
        // still points at.
        app.current().finish();
        app.run(300);
        page.getView().findViewById(R.id.type_image).performClick();
        app.run(600);
        assertEquals(ImageListActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("beach.png"));
        app.current().finish();
        app.run(300);

        // A backed-up record now exists, so this clear reports success and deletes the photo from
        // the card.
        clearBackedUpFiles(app);
        assertEquals("清除文件成功", ShadowToast.getTextOfLatestToast());
        assertFalse(photo.exists());
    }
}
