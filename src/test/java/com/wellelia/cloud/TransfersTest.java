/*
 * Drives the signed-in app under Robolectric through its upload, download, share and update flows.
 * It checks each result by comparing files on the phone's emulated storage with files that
 * StandIns writes under BOX. Each test seeds phone files through phoneFile or photo, which
 * register them with the PhoneMedia store, and sets the network type through the shadowed
 * ConnectivityManager. It then signs in with AppDriver and clicks through screens, calling app.run
 * between steps and polling until an expected file or toast appears. Link and send rates are set
 * nonzero while a test needs a transfer still running and back to 0 before it waits for the whole
 * file.
 */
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
import com.wellelia.cloud.desktop.LocalFilesTest;
import com.wellelia.cloud.standin.StandIns;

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
import java.util.List;
import java.util.Random;

/**
 * The transfers: files of the phone go to the box through the pipe and come back, from the task
 * centre, the upload screens and the transmission list.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransfersTest {
    /**
     * Directory StandIns serves as the box's storage; uploads land under home/<account>/ and
     * shared files under public/. BackupMediaTest uses the same path, and contents persist between
     * tests, so tests that count files clear their folders first.
     */
    private static final File BOX = new File("target/box");
    /**
     * Installed fresh by every setUp; phoneFile and photo register each new file through it, so
     * files written without them are unknown to the media store.
     */
    private PhoneMedia media;

    /**
     * StandIns must be running before AppDriver.signIn, which every test calls after this setup.
     */
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(BOX);
        media = PhoneMedia.install();
    }

    @After
    public void stopStandIns() {
        // The app's process ends with the test: its transfers stop and a later start is not the first.
        com.wellelia.cloud.transfer.Transmitter transmitter = com.wellelia.cloud.transfer.Transmitter.peekInstance();
        // peekInstance yields null when no step created the Transmitter, so destroy runs only when
        // one exists.
        if (transmitter != null) {
            transmitter.destroy();
        }
        // theAppUpdateIsDownloadedAndRefusedWhenItsHashDiffers sets this static flag to false;
        // resetting it here keeps that value from reaching later tests in the same JVM.
        com.wellelia.cloud.application.ArsCloudApplication.isAppVisible = true;
        StandIns.stop();
    }

    /**
     * Content URI the media store returned for the latest phoneFile or photo call; the share test
     * reads it right after creating the screenshot, before any other file replaces it.
     */
    private android.net.Uri lastUri;

    /** A file of the phone's storage with random bytes, known to the media store. */
    private File phoneFile(String path, int size, int mediaType, String mime) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the path's hash gives the same bytes for the same path on every run, and
        // different paths give different contents, so a stored copy can only match its own source.
        new Random(path.hashCode()).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        lastUri = media.add(file, mediaType, mime);
        return file;
    }

    /** A real photo of the phone's storage (a JPEG picture), known to the media store. */
    private File photo(String path) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // A 640x480 solid-colour bitmap compressed to JPEG decodes as a real picture, unlike
        // phoneFile's random bytes; the upload test relies on this for the only thumbnail the box
        // receives.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(bitmap).drawColor(0xFF3F8CFF);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registered with the same media type value the tests pass for every image file.
        lastUri = media.add(file, 1, "image/jpeg");
        return file;
    }

    /**
     * Only replaces the active network info with a connected network of the given type; no
     * broadcast goes out, so the app sees it only when it next asks (networkChanged adds the
     * broadcast).
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the app until the file is there, or at most the given time. */
    private static void runUntil(AppDriver app, File file, long length, long millis) {
        // Wall-clock deadline with 200 ms of app.run per pass. The exact-length check keeps a
        // partly written file from ending the wait: for the 4,000,000-byte photo the loop stops
        // only at length 4,000,000. The method never fails by itself; the caller's readAllBytes
        // throws if the file is still missing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !(file.exists() && file.length() == length)) {
            app.run(200);
        }
    }

    private static String text(int res) {
        // Resolves the string in the app's own context, so assertions follow the app's resources
        // rather than copies of the text.
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** The row of the list that shows this title. */
    private static View row(View list, String title) {
        // Climbs from the view showing the title to the child whose parent is the RecyclerView,
        // that is, the row's item view. Views.find returns null when the title is absent (tests
        // compare it with null), and then getParent throws.
        View view = Views.find(list, title);
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static String rowText(View row, int id) {
        // The id must name a TextView inside that row, or the cast fails.
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** The task centre's button (upload or share), then a choice of the type dialog it opens. */
    private static void fromTaskCentre(AppDriver app, int button, String typeDialog, int choice) {
        // The more tab opens the dialog_task_center dialog; the 300 ms waits let each dialog show
        // before its view is looked up, and the last wait lets the chosen screen start.
        app.view(R.id.tab_item_more_view).performClick();
        app.run(300);
        Views.dialogView(app, "dialog_task_center", button).performClick();
        app.run(300);
        Views.dialogView(app, typeDialog, choice).performClick();
        app.run(1000);
    }

    /**
     * Three photos: IMG_0001 is a decodable JPEG, while IMG_0002 (4,000,000 bytes) and IMG_0003
     * (100 bytes) hold random bytes that do not decode.
     */
    @Test
    public void uploadsPhotosAndManagesThemInTheTransmissionList() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        File small = photo("DCIM/Camera/IMG_0001.jpg");
        File large = phoneFile("DCIM/Camera/IMG_0002.jpg", 4_000_000, 1, "image/jpeg");
        // Listed (and sent) first, a picture that does not decode: it gets no thumbnails, the next photo still does.
        phoneFile("DCIM/Camera/IMG_0003.jpg", 100, 1, "image/jpeg");
        // The box keeps what earlier tests uploaded: this one counts only its own photos and thumbnails.
        com.wellelia.cloud.desktop.UdiskTest.deleteTree(new File(BOX, "thumb"));
        // Clearing the album folder keeps a previous run's identical file from satisfying runUntil
        // before this upload has happened.
        com.wellelia.cloud.desktop.UdiskTest.deleteTree(new File(BOX, "home/13800000001/我的图片"));
        AppDriver app = AppDriver.signIn();

        // Photos to the box, from the task centre's upload.
        fromTaskCentre(app, R.id.upload_btn, "dialog_upload_type", R.id.img_btn);
        // img_btn in the upload-type dialog leads to the album upload screen.
        assertEquals(UploadAlbumActivity.class, app.current().getClass());

        // Upload with nothing chosen only shows the choose_file toast.
        app.view(R.id.upload_btn).performClick();
        assertEquals(text(R.string.choose_file), ShadowToast.getTextOfLatestToast());

        // Set before sending, so the 4,000,000-byte photo is still running when the transmission
        // list is checked.
        StandIns.setLinkRate(400_000);
        // rightTvBtn changes the selection before upload; both IMG_0001 and IMG_0002 later reach
        // the box.
        app.view(R.id.rightTvBtn).performClick();
        app.view(R.id.upload_btn).performClick();
        File storedSmall = new File(BOX, "home/13800000001/我的图片/IMG_0001.jpg");
        File storedLarge = new File(BOX, "home/13800000001/我的图片/IMG_0002.jpg");
        runUntil(app, storedSmall, small.length(), 3000);
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(storedSmall.toPath()));
        app.run(500);
        // The box gets the photo's preview and icon too (a busy machine sends them later).
        File previewDir = new File(BOX, "thumb/images/thumb");
        File iconDir = new File(BOX, "thumb/images/ico");
        // list() returns null while a folder does not exist yet, so each length check comes after
        // its null check.
        app.runUntil(() -> previewDir.list() != null && previewDir.list().length > 0
                && iconDir.list() != null && iconDir.list().length > 0, 5000);
        File[] previews = previewDir.listFiles();
        File[] icons = iconDir.listFiles();
        // Exactly one preview and one icon, since IMG_0001 is the only photo that decodes as a
        // picture.
        assertTrue(previews != null && previews.length == 1 && icons != null && icons.length == 1);

        // The task centre shows the running upload; its card opens the transmission list.
        app.view(R.id.tab_item_more_view).performClick();
        app.run(300);
        // The task centre's view comes from its fragment, looked up by tag in the activity's
        // fragment manager.
        View center = ((DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("dialog_task_center")).getView();
        assertTrue(Views.textsOf(center).toString(), Views.find(center, "1个任务正在运行") != null);
        Views.click(Views.find(center, "1个任务正在运行"));
        app.run(1000);
        assertEquals(com.wellelia.cloud.activity.netdisk.TransmissionActivity.class, app.current().getClass());

        // The uploading page shows the upload's progress and speed; pause, then resume.
        android.support.v4.view.ViewPager pager = app.view(R.id.viewPager);
        // Page 1 of the transmission list is the uploading page.
        pager.setCurrentItem(1);
        app.run(1000);
        assertTrue(Views.textsOf(pager).toString(), Views.find(pager, "IMG_0002.jpg") != null);
        View running = row(pager, "IMG_0002.jpg");
        // 4,000,000 bytes / 1,048,576 ≈ 3.81, so the size text ends with the total in MB after the
        // slash.
        assertTrue(rowText(running, R.id.sizeTv), rowText(running, R.id.sizeTv).endsWith("/3.81MB"));
        // The status text of a running upload ends with a per-second speed.
        assertTrue(rowText(running, R.id.statusTv), rowText(running, R.id.statusTv).endsWith("/S"));
        // statusBtn on a running row pauses it; the row then shows the pausing text.
        running.findViewById(R.id.statusBtn).performClick();
        app.run(1000);
        assertEquals(text(R.string.pausing), rowText(row(pager, "IMG_0002.jpg"), R.id.statusTv));
        app.run(1500);
        // 1.5 s after the pause the large photo has still not reached the box.
        assertTrue(!storedLarge.exists());

        // Edit mode: "start" needs a chosen task; the chosen paused upload starts again.
        StandIns.setLinkRate(0);
        // In edit mode action_2 reads as start, and with no row chosen it only shows a toast.
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        assertEquals(text(R.string.start), ((android.widget.TextView) app.view(R.id.action_2)).getText().toString());
        app.view(R.id.action_2).performClick();
        assertEquals("请选中要开始的任务", ShadowToast.getTextOfLatestToast());
        // click_frame chooses the row for the edit-mode action.
        row(pager, "IMG_0002.jpg").findViewById(R.id.click_frame).performClick();
        app.view(R.id.action_2).performClick();
        app.run(300);
        View confirm = null;
        // The confirm dialog is shown from a page fragment's child fragment manager, not the
        // activity's, so each page is searched; if none has it, confirm stays null and the click
        // throws.
        for (android.support.v4.app.Fragment page : ((FragmentActivity) app.current()).getSupportFragmentManager().getFragments()) {
            android.support.v4.app.Fragment dialog = page.getChildFragmentManager().findFragmentByTag("dialog_pause_trans_task");
            if (dialog != null) {
                confirm = ((DialogFragment) dialog).getDialog().findViewById(R.id.confirm_btn);
            }
        }
        confirm.performClick();
        // Rate 0 was set before resuming, so 8 s is enough for the rest of the 4,000,000 bytes.
        runUntil(app, storedLarge, large.length(), 8000);
        assertArrayEquals(Files.readAllBytes(large.toPath()), Files.readAllBytes(storedLarge.toPath()));

        // The uploaded page lists both photos.
        pager.setCurrentItem(2);
        // Page 2 is the uploaded page.
        app.run(1000);
        assertTrue(Views.find(pager, "IMG_0001.jpg") != null);
        assertTrue(Views.find(pager, "IMG_0002.jpg") != null);

        // Edit mode: delete needs a chosen task; the chosen one leaves the list, the box keeps its file.
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        // action_1 is edit mode's delete; with nothing chosen it only shows a toast.
        app.view(R.id.action_1).performClick();
        assertEquals("请选中要删除的任务", ShadowToast.getTextOfLatestToast());
        row(pager, "IMG_0001.jpg").findViewById(R.id.click_frame).performClick();
        app.view(R.id.action_1).performClick();
        app.run(300);
        // The delete confirmation lives in the activity's fragment manager, so Views.dialogView
        // finds it.
        Views.dialogView(app, "dialog_delete_task", R.id.confirm_btn).performClick();
        app.run(1000);
        assertTrue(Views.find(pager, "IMG_0001.jpg") == null);
        assertTrue(Views.find(pager, "IMG_0002.jpg") != null);
        // Removing the task from the list leaves the uploaded file on the box.
        assertTrue(storedSmall.exists());
    }

    /**
     * Besides switching the active network, sends CONNECTIVITY_ACTION so the app's receivers
     * react, then lets 1.5 s pass for them to act.
     */
    private static void networkChanged(AppDriver app, int type) {
        network(type);
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.run(1500);
    }

    /**
     * Starts on mobile data, so the first upload attempt goes through the no-Wi-Fi dialog.
     */
    @Test
    public void uploadsOtherFilesOnWifiOrWhenAllowedAndResumesWhenWifiComesBack() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        File song = phoneFile("Music/song.mp3", 2_000_000, 2, "audio/mpeg");
        AppDriver app = AppDriver.signIn();

        // Any file, from the task centre's upload, "others".
        fromTaskCentre(app, R.id.upload_btn, "dialog_upload_type", R.id.others_btn);
        // others_btn leads to the screen that lists any file; the song shows there by name.
        assertEquals(com.wellelia.cloud.activity.task.UploadOtherActivity.class, app.current().getClass());
        app.view(R.id.upload_btn).performClick();
        assertEquals(text(R.string.choose_file), ShadowToast.getTextOfLatestToast());
        assertTrue(app.texts().toString(), Views.find(app.current().getWindow().getDecorView(), "song.mp3") != null);
        Views.click(Views.find(app.current().getWindow().getDecorView(), "song.mp3"));

        // Off Wi-Fi the app asks first; "stop" sends nothing.
        app.view(R.id.upload_btn).performClick();
        app.run(500);
        // cancel_btn on the no-Wi-Fi dialog sends nothing and leaves no loading dialog behind.
        Views.dialogView(app, "dialog_trans_without_wifi", R.id.cancel_btn).performClick();
        app.run(1000);
        assertTrue(((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag("dialog_ars_loading") == null);
        File stored = new File(BOX, "home/13800000001/song.mp3");
        assertTrue(!stored.exists());

        // On Wi-Fi it goes; off Wi-Fi it stops, and it goes on when Wi-Fi comes back.
        network(ConnectivityManager.TYPE_WIFI);
        // At this rate the 2,000,000-byte song is still mid-transfer when the mobile broadcast
        // arrives.
        StandIns.setLinkRate(150_000);
        app.view(R.id.upload_btn).performClick();
        app.run(1000);
        networkChanged(app, ConnectivityManager.TYPE_MOBILE);
        app.run(1500);
        assertTrue(!stored.exists());
        // Dropping the rate to 0 while on mobile still yields no file, which shows the upload
        // stopped rather than slowed.
        StandIns.setLinkRate(0);
        app.run(1000);
        assertTrue(!stored.exists());
        // The Wi-Fi broadcast resumes the stopped upload, which then completes within 5 s.
        networkChanged(app, ConnectivityManager.TYPE_WIFI);
        runUntil(app, stored, song.length(), 5000);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(stored.toPath()));
    }

    /**
     * Mobile data again, so after sign-in the share still waits for the no-Wi-Fi dialog.
     */
    @Test
    public void uploadsAFileSharedFromAnotherAppAfterSigningIn() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        File shared = phoneFile("Pictures/Screenshots/shot.png", 120_000, 1, "image/png");
        android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("image/png").putExtra(android.content.Intent.EXTRA_STREAM, lastUri);
        // The stream URI goes both in EXTRA_STREAM and as the intent's ClipData.
        share.setClipData(android.content.ClipData.newRawUri("", lastUri));
        // resolveActivity picks the app's activity registered for ACTION_SEND of image/png; the
        // intent then targets that component directly.
        share.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.getComponentName());

        // Not signed in yet, the app says so and goes to its start; after signing in the
        // share comes back and goes to the chosen folder.
        AppDriver app = new AppDriver().grantAll().start(share).run(1500);
        assertEquals("您还没有登录，请先登录私有云", ShadowToast.getTextOfLatestToast());
        // After the guide and login, the pending share reopens on UploadToActivity.
        app.passGuide().logIn("13800000001", "wellelia01");
        assertEquals(com.wellelia.cloud.activity.netdisk.UploadToActivity.class, app.current().getClass());

        // On mobile data the app asks first, and the upload goes once the user continues.
        app.view(R.id.choose_btn).performClick();
        File stored = new File(BOX, "home/13800000001/shot.png");
        // Choosing the folder on mobile data sends nothing until the dialog's confirm_btn is
        // pressed.
        app.run(1500);
        assertTrue(!stored.exists());
        Views.dialogView(app, "dialog_trans_without_wifi", R.id.confirm_btn).performClick();
        runUntil(app, stored, shared.length(), 5000);
        assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(stored.toPath()));
    }

    /**
     * Ten photos of 20,001 to 20,010 bytes plus two documents registered with media type 0.
     */
    @Test
    public void sharesPhonePhotosToTheFamilyCircle() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        List<File> photos = new java.util.ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            photos.add(phoneFile("DCIM/Trip/P" + i + ".jpg", 20_000 + i, 1, "image/jpeg"));
        }
        File plan = phoneFile("Documents/plan.pdf", 3_000, 0, "application/pdf");
        File budget = phoneFile("Documents/budget.txt", 1_000, 0, "text/plain");
        AppDriver app = AppDriver.signIn();

        // The task centre's share, other files: two ticked documents reach the share sheet.
        fromTaskCentre(app, R.id.share_btn, "dialog_share_type", R.id.others_btn);
        // others_btn in the share-type dialog opens the screen for sharing other files.
        assertEquals(com.wellelia.cloud.activity.task.ShareOtherActivity.class, app.current().getClass());
        ((android.support.v4.view.ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        // Page 1 of that screen lists the documents.
        app.run(500);
        app.screenshot(new File("target/shots/share-other.png"));
        Views.tapOnScreen(app.view(R.id.share_btn));
        // Share with nothing ticked only shows the choose_file toast.
        assertEquals(text(R.string.choose_file), ShadowToast.getTextOfLatestToast());
        Views.tapOnScreen(row(app.view(R.id.pager), "plan.pdf"));
        Views.tapOnScreen(row(app.view(R.id.pager), "budget.txt"));
        Views.tapOnScreen(app.view(R.id.share_btn));
        app.run(500);
        // The share sheet's fragment carries the chosen paths in the localData argument; both
        // sides are compared as sets, so their order does not matter.
        DialogFragment others = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("shareLocal");
        assertTrue(others.getDialog().isShowing());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(plan.getPath(), budget.getPath())),
                new java.util.HashSet<>(others.getArguments().getStringArrayList("localData")));
        // Dismissing the sheet and finishing the screen returns to the main screen, where
        // fromTaskCentre starts again.
        others.dismiss();
        app.current().finish();
        app.run(300);

        // The task centre's share, photos, one album.
        fromTaskCentre(app, R.id.share_btn, "dialog_share_type", R.id.img_btn);
        // Clicking the Trip album opens its media grid.
        Views.click(Views.find(app.current().getWindow().getDecorView(), "Trip"));
        app.run(1000);
        assertEquals(com.wellelia.cloud.activity.task.LocalMediaGridActivity.class, app.current().getClass());

        // At most 9 files go in one share.
        android.support.v7.widget.RecyclerView grid = app.view(R.id.list);
        // Assumes all ten photos are laid out as grid children; getChildAt returns null for a
        // position that is not.
        for (int i = 0; i < 10; i++) {
            grid.getChildAt(i).performClick();
        }
        app.view(R.id.bottom_share_btn).performClick();
        // Ten chosen is over the limit, so sharing only shows the max-count toast; clicking the
        // tenth again unchooses it, leaving nine.
        assertEquals(text(R.string.share_file_max_count), ShadowToast.getTextOfLatestToast());
        grid.getChildAt(9).performClick();
        app.view(R.id.bottom_share_btn).performClick();
        app.run(500);
        View sheet = ((DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("shareLocal")).getDialog().getWindow().getDecorView();
        Views.click(Views.find(sheet, text(R.string.share_family)));
        app.run(3000);

        // Counts the photos whose copy exists under public/ and checks each copy's bytes; exactly
        // nine must be there.
        int shared = 0;
        for (File photo : photos) {
            File stored = new File(BOX, "public/" + photo.getName());
            if (stored.exists()) {
                assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
                shared++;
            }
        }
        assertEquals(9, shared);
    }

    /**
     * The published release is 700,000 random bytes with version 2 and a hash string given to
     * setRelease; the test expects the app to refuse the downloaded package.
     */
    @Test
    public void theAppUpdateIsDownloadedAndRefusedWhenItsHashDiffers() throws Exception {
        // The plain downloader fetches the update the upgrade server publishes; a package
        // whose MD5 is not the published one is not installed.
        File apk = new File("target/upgrade/wellelia-2.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = new byte[700_000];
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        StandIns.setRelease(apk, 2, "0123456789abcdef0123456789abcdef");
        // Set false before sign-in; stopStandIns sets it back to true.
        com.wellelia.cloud.application.ArsCloudApplication.isAppVisible = false;
        network(ConnectivityManager.TYPE_WIFI);

        AppDriver app = AppDriver.signIn();
        // Gives the app 7 s to check the upgrade server and show the update dialog.
        app.run(7000);
        DialogFragment update = (DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("DIALOG_TYPE_UPDATE_APP");
        assertTrue(app.current() + "", update != null);
        assertTrue(Views.textsOf(update.getDialog().getWindow().getDecorView()).toString(),
                Views.find(update.getDialog().getWindow().getDecorView(), "客户端1.0.2") != null);
        Views.dialogView(app, "DIALOG_TYPE_UPDATE_APP", R.id.confirm_btn).performClick();
        // Polls the latest toast for up to 8 s, since the refusal comes only after the whole
        // download.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end && !"安装包不合法".equals(ShadowToast.getTextOfLatestToast())) {
            app.run(200);
        }
        assertEquals("安装包不合法", ShadowToast.getTextOfLatestToast());
        // The Update folder under the app's root holds exactly one file equal to the published
        // bytes, so the package was fully downloaded before being refused; listFiles is null, and
        // the test throws, if the folder is missing.
        File[] updates = new File(com.wellelia.cloud.transfer.PathUtils.getRootDir(), "Update").listFiles();
        assertEquals(1, updates.length);
        assertArrayEquals(bytes, Files.readAllBytes(updates[0].toPath()));
    }

    /**
     * Puts an empty 相册 folder and a 1,500,000-byte movie.mp4 in the account's home folder on the
     * box before sign-in.
     */
    @Test
    public void downloadsBoxFilesIntoTheDownloadedList() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        File home = new File(BOX, "home/13800000001");
        home.mkdirs();
        new File(home, "相册").mkdirs();
        byte[] bytes = new byte[1_500_000];
        new Random(11).nextBytes(bytes);
        Files.write(new File(home, "movie.mp4").toPath(), bytes);
        AppDriver app = AppDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        app.run(2500);

        // Downloads: a folder is not downloaded; a file goes through the download engine to
        // the downloaded list and the phone.
        Views.item(app, "相册").performLongClick();
        // A long click on the folder starts selection; download then refuses folders with a toast.
        app.run(300);
        app.view(R.id.action_2).performClick();
        assertEquals("不支持文件夹下载", ShadowToast.getTextOfLatestToast());
        // These clicks move the selection from the folder to the movie.
        Views.item(app, "相册").performClick();
        Views.item(app, "movie.mp4").performClick();
        app.run(300);
        app.view(R.id.action_2).performClick();
        app.run(1000);
        // The phone's storage is full (Robolectric's reports no free space), then has room.
        assertEquals("储存空间不足，无法下载", ShadowToast.getTextOfLatestToast());
        // The StatFs shadow multiplies blocks by its block size, so 500,000 available blocks give
        // far more room than the 1,500,000-byte movie needs.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 500_000, 500_000);
        // Slows what the box sends, so the download is still running when it is paused.
        StandIns.setBoxSendRate(250_000);
        Views.item(app, "movie.mp4").performLongClick();
        app.run(300);
        app.view(R.id.action_2).performClick();
        app.run(1000);
        assertEquals("添加下载任务成功", ShadowToast.getTextOfLatestToast());

        // The task centre shows the running download; its card can't be swiped away (the
        // transfers go on) and opens the transmission list.
        app.view(R.id.tab_item_more_view).performClick();
        app.run(300);
        // Exactly one card, the running download.
        android.support.v7.widget.RecyclerView cards = taskCards(app);
        assertEquals(1, cards.getAdapter().getItemCount());
        assertTrue(Views.textsOf(cards).toString(), Views.find(cards, "1个任务正在运行") != null);
        // The swipe leaves the card in place while the download runs.
        swipeUp(app, cards, 0);
        assertEquals(1, cards.getAdapter().getItemCount());
        Views.click(Views.find(cards, "1个任务正在运行"));
        app.run(1000);
        assertEquals(com.wellelia.cloud.activity.netdisk.TransmissionActivity.class, app.current().getClass());

        // Pause and resume: the downloading page shows the running download; paused, it
        // stops with part of the file; resumed, it goes on from there to the whole file.
        android.support.v4.view.ViewPager pager = app.view(R.id.viewPager);
        // Page 0 is the downloading page.
        pager.setCurrentItem(0);
        app.run(500);
        assertTrue(Views.textsOf(pager).toString(), Views.find(pager, "movie.mp4") != null);
        View running = row(pager, "movie.mp4");
        // 1,500,000 / 1,048,576 ≈ 1.43, so the size text ends with /1.43MB.
        assertTrue(rowText(running, R.id.sizeTv), rowText(running, R.id.sizeTv).endsWith("/1.43MB"));
        running.findViewById(R.id.statusBtn).performClick();
        app.run(1500);
        assertEquals(text(R.string.pausing), rowText(row(pager, "movie.mp4"), R.id.statusTv));
        // While running, the download is written under its name plus PathUtils.withTnmpSuffix("");
        // once paused, this part file holds some but not all bytes and does not grow over the next
        // second.
        File part = PhoneMedia.find(Environment.getExternalStorageDirectory(), "movie.mp4" + com.wellelia.cloud.transfer.PathUtils.withTnmpSuffix(""));
        assertTrue(part != null && part.length() > 0 && part.length() < bytes.length);
        long paused = part.length();
        app.run(1000);
        assertEquals(paused, part.length());
        // The final name does not exist until the download completes.
        assertTrue(PhoneMedia.find(Environment.getExternalStorageDirectory(), "movie.mp4") == null);

        // Rate 0 before resuming; the resumed download continues from the part file to the full
        // bytes.
        StandIns.setBoxSendRate(0);
        row(pager, "movie.mp4").findViewById(R.id.statusBtn).performClick();
        long end = System.currentTimeMillis() + 8000;
        File downloaded = null;
        // Polls for the final name for up to 8 s; the byte check then proves the resumed file is
        // whole.
        while (System.currentTimeMillis() < end && (downloaded = PhoneMedia.find(Environment.getExternalStorageDirectory(), "movie.mp4")) == null) {
            app.run(200);
        }
        assertTrue(downloaded != null);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));

        // The downloaded page lists it.
        pager.setCurrentItem(3);
        // Page 3 is the downloaded page.
        app.run(1000);
        assertTrue(Views.textsOf(pager).toString(), Views.find(pager, "movie.mp4") != null);

        // A delete running on the box shows in the task centre; swiped up, it stops and the
        // file stays.
        app.current().onBackPressed();
        // Back on the box's file list, the delete is held on the box so its task stays running.
        app.run(500);
        StandIns.holdBoxTasks(true);
        Views.item(app, "movie.mp4").performLongClick();
        app.run(300);
        app.view(R.id.action_1).performClick();
        app.run(300);
        Views.dialogView(app, "dialog_delete", R.id.confirm_btn).performClick();
        app.run(1000);
        app.view(R.id.tab_item_more_view).performClick();
        app.run(1500);
        cards = taskCards(app);
        assertEquals(1, cards.getAdapter().getItemCount());
        // The card shows the task_delete_doing text for one item.
        assertTrue(Views.textsOf(cards).toString(), Views.find(cards, app.current().getString(R.string.task_delete_doing, "1")) != null);
        // Unlike the download's card, this one goes away when swiped up.
        swipeUp(app, cards, 0);
        assertEquals(0, cards.getAdapter().getItemCount());
        // Releasing the held tasks after the swipe leaves the box file in place, so the swipe
        // stopped the delete.
        StandIns.holdBoxTasks(false);
        app.run(1000);
        assertTrue(new File(home, "movie.mp4").exists());
    }

    /** The task centre's cards. */
    private static android.support.v7.widget.RecyclerView taskCards(AppDriver app) {
        // The cards list sits in the task centre dialog's window, which must be showing when this
        // is called.
        return ((DialogFragment) ((FragmentActivity) app.current()).getSupportFragmentManager()
                .findFragmentByTag("dialog_task_center")).getDialog().findViewById(R.id.recyclerView);
    }

    /** A finger drags the card at this position up by two thirds of the list's height and lets go. */
    private static void swipeUp(AppDriver app, android.support.v7.widget.RecyclerView cards, int position) {
        // The holder for the position must already be laid out, or
        // findViewHolderForAdapterPosition returns null. The drag starts at the card's centre and
        // moves up in ten equal steps 20 ms apart. Example: a 600-pixel list gives distance 400,
        // so each move goes 40 pixels higher and the finger is lifted 400 pixels above its start.
        View card = cards.findViewHolderForAdapterPosition(position).itemView;
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        float distance = cards.getHeight() * 2 / 3f;
        long down = android.os.SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            app.run(20);
            cards.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x, y - distance * i / 10, 0));
        }
        cards.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y - distance, 0));
        app.run(1000);
    }

    /**
     * Storage is marked mounted; Download holds notes.pdf (90,000 bytes) and an empty Old folder.
     */
    @Test
    public void uploadsAFileChosenInThePhonesFileManager() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File notes = phoneFile("Download/notes.pdf", 90_000, 0, "application/pdf");
        new File(Environment.getExternalStorageDirectory(), "Download/Old").mkdirs();
        AppDriver app = AppDriver.signIn();

        // The desktop's file manager, the phone's storage by folder, upload.
        LocalFilesTest.openDesktopItem(app, "文件管理");
        // rightBtn1 and show_internal switch the file manager to the phone's own storage.
        app.view(R.id.rightBtn1).performClick();
        app.view(R.id.show_internal).performClick();
        app.run(800);
        Views.item(app, "Download").performClick();
        app.run(500);

        // A folder is not uploaded.
        Views.item(app, "Old").performLongClick();
        // Choosing the Old folder and confirming upload ends with a toast that folders are not
        // supported.
        app.run(300);
        app.view(R.id.action_2).performClick();
        app.run(300);
        LocalFilesTest.dialog(app, "dialog_upload_confirm").findViewById(R.id.confirm_btn).performClick();
        app.run(1000);
        assertEquals("不支持上传文件夹", ShadowToast.getTextOfLatestToast());
        app.view(R.id.back_btn).performClick();
        app.run(300);

        // A long click on notes.pdf chooses it; after confirmation it reaches the root of the
        // account's home folder on the box within 5 s.
        Views.item(app, "notes.pdf").performLongClick();
        app.run(300);
        app.view(R.id.action_2).performClick();
        app.run(300);
        LocalFilesTest.dialog(app, "dialog_upload_confirm").findViewById(R.id.confirm_btn).performClick();
        File stored = new File(BOX, "home/13800000001/notes.pdf");
        runUntil(app, stored, notes.length(), 5000);
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(stored.toPath()));
    }
}
