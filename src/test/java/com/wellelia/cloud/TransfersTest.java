package com.wellelia.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.wellelia.cloud.activity.task.UploadAlbumActivity;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfers.PhoneMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/**
 * The transfers: files of the phone go to the box through the pipe and come back, from the task
 * centre, the upload screens and the transmission list.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    private static final File BOX = new File("target/box");
    private PhoneMediaStore media;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start(BOX);
        media = PhoneMediaStore.install();
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** A file of the phone's storage with random bytes, known to the media store. */
    private File phoneFile(String path, int size, int mediaType, String mime) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(path.hashCode()).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        media.add(file, mediaType, mime);
        return file;
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A view of the dialog shown under this tag on the current screen. */
    private static View dialogView(AppDriver app, String tag, int id) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (dialog == null) {
            for (android.support.v4.app.Fragment f : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
                android.support.v4.app.Fragment found = f.getChildFragmentManager().findFragmentByTag(tag);
                if (found != null) {
                    dialog = (DialogFragment) found;
                }
            }
        }
        View view = dialog.getView() != null ? dialog.getView().findViewById(id) : null;
        return view != null ? view : dialog.getDialog().findViewById(id);
    }

    /** Runs the app until the file is there, or at most the given time. */
    private static void runUntil(AppDriver app, File file, long length, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !(file.exists() && file.length() == length)) {
            app.run(200);
        }
    }

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void uploadsPhotosFromTheTaskCentre() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        File photo = phoneFile("DCIM/Camera/IMG_0001.jpg", 300_000, 1, "image/jpeg");
        AppDriver app = SignInTest.signIn("13800000001", "wellelia01");

        app.view(R.id.tab_item_more_view).performClick();
        app.run(300);
        dialogView(app, "dialog_task_center", R.id.upload_btn).performClick();
        app.run(300);
        dialogView(app, "dialog_upload_type", R.id.img_btn).performClick();
        app.run(1000);
        assertEquals(UploadAlbumActivity.class, app.current().getClass());

        app.view(R.id.upload_btn).performClick();
        assertEquals(text(R.string.choose_file), ShadowToast.getTextOfLatestToast());

        app.view(R.id.rightTvBtn).performClick();
        app.view(R.id.upload_btn).performClick();
        File stored = new File(BOX, "home/13800000001/我的图片/IMG_0001.jpg");
        runUntil(app, stored, photo.length(), 8000);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
    }
}
