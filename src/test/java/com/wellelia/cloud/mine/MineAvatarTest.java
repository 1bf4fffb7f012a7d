/*
 * Drives the avatar flow from the information screen, with the test playing both outside apps. A
 * camera activity is registered so an image-capture intent resolves, and the crop screen is held
 * so the test writes its output and returns its result itself. Results arrive in order, camera
 * then crop, then the upload stores the avatar URL on the StandIns account, and the save names the
 * stored picture after that URL.
 */
package com.wellelia.cloud.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.mine.AvatarActivity;
import com.wellelia.cloud.activity.mine.MyInformationActivity;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.transfer.PathUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/**
 * A new avatar from the camera (the phone's camera app takes the photo, the crop
 * screen crops it), uploaded to the cloud; saving an avatar (none set yet, first).
 */
@RunWith(RobolectricTestRunner.class)
public class MineAvatarTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** A JPEG of one colour, as a camera or the crop screen writes one. */
    private static void writePicture(File file, int color, int size) throws Exception {
        // The parent folders are made first so ImageIO has a folder to write the file into.
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        // The mask drops Android's alpha byte, leaving the RGB that java.awt.Color reads:
        // 0xFFC85028 for rgb(200, 80, 40) becomes 0xC85028.
        graphics.setColor(new java.awt.Color(color & 0xffffff));
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        // TYPE_INT_RGB carries no alpha channel, which suits the JPEG writer.
        javax.imageio.ImageIO.write(image, "jpg", file);
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndSaved() throws Exception {
        // The phone has a camera app.
        ResolveInfo camera = new ResolveInfo();
        // Registering this activity for ACTION_IMAGE_CAPTURE lets a lookup for an image-capture
        // activity find one.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The file provider's roots are read again for this run's folders (a run before may have
        // left its own in the provider's cache).
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, hence setAccessible and get(null).
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();

        // Its shared storage holds the camera's DCIM folder.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)
                        .getParentFile().toPath());
        AppDriver app = MineDriver.signInToMine().hold(UCropActivity.class);
        app.view(R.id.avatarView).performClick();
        app.run(800);
        Activity info = app.current();
        assertEquals(MyInformationActivity.class, info.getClass());
        app.view(R.id.avatar_view).performClick();
        app.run(300);
        Activity avatar = app.current();
        assertEquals(AvatarActivity.class, avatar.getClass());

        // No avatar yet: nothing to save.
        app.view(R.id.rightBtn1).performClick();
        MineDriver.clickInLatestDialog(R.id.save_btn);
        assertEquals("未设置头像", ShadowToast.getTextOfLatestToast());

        // A photo with the camera, then the crop screen's square.
        app.view(R.id.rightBtn1).performClick();
        MineDriver.clickInLatestDialog(R.id.take_btn);
        app.run(300);
        // AvatarActivity keeps the path it handed the camera in a private field, and the test
        // writes the photo there.
        Field pathField = AvatarActivity.class.getDeclaredField("cameraImagePath");
        pathField.setAccessible(true);
        File photo = new File((String) pathField.get(avatar));
        writePicture(photo, Color.rgb(200, 80, 40), 800);
        // The result carries no data, because the photo is found at the path and not in the
        // intent.
        shadowOf(avatar).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        app.run(1000);
        // The crop intent names its output URI, and the test writes the cropped square there,
        // smaller than the photo.
        Intent crop = app.lastStarted();
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writePicture(new File(output.getPath()), Color.rgb(200, 80, 40), 640);
        shadowOf(avatar).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // After the crop the avatar is uploaded and the StandIns account keeps its URL, and
        // AvatarActivity then finishes itself.
        app.run(1500);
        String url = StandIns.data().accountById("10001").avatar;
        assertTrue(url, url.startsWith("http://service.netdisk.example/avatar.html?uid=10001"));
        assertTrue(avatar.isFinishing());
        // The information screen gets the result and refreshes the stored user, whose avatar must
        // then equal the uploaded URL.
        MineDriver.returnResult(info, app, AvatarActivity.class);
        app.run(800);
        assertEquals(url, AccountPreferences.getInstance().getUser().avatar);

        // The avatar now set is saved to the phone's pictures.
        app.view(R.id.avatar_view).performClick();
        app.run(800);
        app.view(R.id.rightBtn1).performClick();
        MineDriver.clickInLatestDialog(R.id.save_btn);
        app.run(2000);
        assertEquals("保存头像成功", ShadowToast.getTextOfLatestToast());
        // The saved avatar is named by the MD5 of its URL with a .png ending.
        assertTrue(new File(PathUtils.getImagesDir(), com.wellelia.cloud.util.Md5Util.md5(url) + ".png").length() > 0);
    }
}
