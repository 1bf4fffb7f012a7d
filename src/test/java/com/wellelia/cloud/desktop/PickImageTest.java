/*
 * Runs the scanner's pick-from-album flow against a phone gallery that holds one plain photo and
 * one QR-code picture, and checks that the photo is refused and the code's text is shown. qrCode
 * draws the code picture, and pickFromGallery drives the three screens: scanner, album list, then
 * picture chooser. Each finished screen's result travels back one hop at a time through deliver.
 * This goes chooser to album list, then album list to scanner. StandIns runs from before each test
 * until after it, so every test starts with it fresh.
 */
package com.wellelia.cloud.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.activity.ScanResultActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageChooserActivity;
import com.wellelia.cloud.standin.StandIns;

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
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickImageTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** A picture of a QR code of this text. */
    static File qrCode(File file, String text) throws Exception {
        // The encoded matrix and the bitmap are both 300×300, and the loops walk exactly that
        // square, so each cell maps to one pixel; changing one size without the others would read
        // past the matrix or leave pixels unset.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // A set cell becomes black and an unset one white, giving a plain two-colour code
                // that a decoder can read back.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The folder must exist before FileOutputStream opens the file, or the open fails; mkdirs
        // is harmless when the folder is already there.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the pixels exact, so the black and white cells stay sharp; the quality
            // argument does not matter for this lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Hands the result that a finished screen set back to the screen that asked for it. */
    static void deliver(AppDriver app, Activity from, Activity to) {
        // The finished screen's own intent, result code and result data are handed to the waiting
        // screen, which then acts on them during the run.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        app.run(300);
    }

    /** From the scanner: the gallery button, the album, then the picture at this row. */
    static void pickFromGallery(AppDriver app, int row) {
        // The scanner is held before leaving it so that the album list's result can be delivered
        // to it at the end.
        Activity capture = app.current();
        app.view(R.id.select_btn).performClick();
        app.run(500);
        Activity buckets = app.current();
        assertEquals(ImageBucketActivity.class, buckets.getClass());
        ((RecyclerView) app.view(R.id.list)).getChildAt(0).performClick();
        // The first album row has been tapped; the wait lets the chooser open before it is
        // checked.
        app.run(500);
        Activity chooser = app.current();
        assertEquals(ImageChooserActivity.class, chooser.getClass());
        ((RecyclerView) app.view(R.id.recyclerView)).getChildAt(row).performClick();
        app.run(300);
        // A pick must finish the chooser, and only then can its result go back; the album list
        // must finish in turn before its result reaches the scanner.
        assertTrue(chooser.isFinishing());
        deliver(app, chooser, buckets);
        assertTrue(buckets.isFinishing());
        deliver(app, buckets, capture);
        // The long run gives the scanner time to read the picked picture before callers look at
        // the toast or the next screen.
        app.run(1500);
    }

    /**
     * The desktop's scanner picks a picture from the phone's albums; a photo that
     * holds no QR code is refused, and a QR code's text is shown.
     */
    @Test
    public void picksAPhoneImageForTheScanner() throws Exception {
        // Mounted external storage makes getExternalStorageDirectory usable, so both pictures can
        // be written under its DCIM folder and added to the phone's media.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        PhoneMedia media = PhoneMedia.install();
        media.add(CategoriesTest.picture(new File(sdcard, "DCIM/photo.png"), Color.GREEN));
        media.add(qrCode(new File(sdcard, "DCIM/qr.png"), "hello box"));
        AppDriver app = AppDriver.signIn();
        // The desktop's rightBtn1 opens the scanner, which the assertion below confirms.
        app.view(R.id.rightBtn1).performClick();
        app.run(500);
        assertEquals(ArsCaptureActivity.class, app.current().getClass());

        // the rows come newest first: the QR code, then the photo
        pickFromGallery(app, 1);
        // Row 1 is the green photo, which holds no code, so the refusal toast shows and the
        // scanner stays open for the next try.
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
        assertEquals(ArsCaptureActivity.class, app.current().getClass());
        // Row 0 is the QR picture; its decoded text must reach the result screen as the "result"
        // extra.
        pickFromGallery(app, 0);
        assertEquals(ScanResultActivity.class, app.current().getClass());
        assertEquals("hello box", app.lastStarted().getStringExtra("result"));
    }
}
