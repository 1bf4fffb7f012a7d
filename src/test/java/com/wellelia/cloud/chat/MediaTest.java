/*
 * Sends media to Bob from the chat's more menu and checks what reaches Bob's conversation in the
 * chat SDK. Phone files are registered with PhoneMedia so the pickers list them. Robolectric's
 * metadata shadow supplies what the phone's decoder reads from the small clip. Box files are
 * written under target/box, the root StandIns is started on. Each picker run ends the same way:
 * pick rows, press send, then hand results back through the stacked detail and bucket activities.
 * sent() counts grow across the test, so the steps must stay in this order.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.PhoneMedia;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.chat.ChooseImageBucketActivity;
import com.wellelia.cloud.activity.chat.ChooseImageDetailActivity;
import com.wellelia.cloud.activity.chat.ChooseVideoBucketActivity;
import com.wellelia.cloud.activity.chat.ChooseVideoDetailActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

/**
 * Pictures and a video of the phone sent to Bob from the album pickers; a picture
 * and a video over 10 MB are refused; a picture and a video of the box's albums sent as links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Writes a solid-colour 64x48 JPEG to path on the phone. Different colours give sea and hill
     * different contents.
     */
    private static File picture(String path, int color) throws Exception {
        File file = SendTest.phoneFile(path, 0);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A file of the phone over the 10 MB a chat takes. */
    private static File big(String path) throws Exception {
        File file = SendTest.phoneFile(path, 0);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(11L * 1024 * 1024);
        }
        return file;
    }

    /**
     * Looks up Bob's conversation anew on every call, so each count includes every message sent
     * since the previous check.
     */
    private static List<Message> sent() {
        return ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
    }

    @Test
    public void sendsPhoneAndBoxPicturesAndVideos() throws Exception {
        // lake.jpg goes under the box home folder of the signed-in account, and its path later
        // comes back encoded in the link's body. Only a tiny 32x24 JPEG is needed.
        File lake = new File("target/box/home/13800000001/ChatAlbum/lake.jpg");
        lake.getParentFile().mkdirs();
        Bitmap blue = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(lake)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File ride = new File("target/box/public/ChatTrip/ride.mp4");
        ride.getParentFile().mkdirs();
        // ride.mp4 is 3000 zero bytes. It is never played, because the box video goes out as a
        // text link.
        Files.write(ride.toPath(), new byte[3000]);
        PhoneMedia media = PhoneMedia.install();
        File sea = picture("DCIM/Camera/sea.jpg", Color.BLUE);
        File hill = picture("DCIM/Camera/hill.jpg", Color.GREEN);
        File clip = SendTest.phoneFile("Movies/clip.mp4", 4096);
        File huge = big("DCIM/Camera/huge.jpg");
        File hugeClip = big("Movies/huge.mp4");
        media.add(sea, 1, "image/jpeg");
        media.add(hill, 1, "image/jpeg");
        media.add(huge, 1, "image/jpeg");
        media.add(clip, 3, "video/mp4");
        media.add(hugeClip, 3, "video/mp4");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // What the phone's media decoder finds in the clip: 3 s, 64x48, a frame in the middle.
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(source, 1500000, frame);

        AppDriver app = AppDriver.signIn();
        ChatSteps.openChatTab(app, 1);
        // Contact row 2 is the one whose send_message opens Bob's chat. more_btn then shows the 图片
        // (pictures) and 视频 (videos) entries tapped below by their text.
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 2, View.NO_ID);
        app.view(R.id.chat_friend_info_send_message).performClick();
        app.run(800);
        app.view(R.id.chat_detail_input_menu_more_btn).performClick();
        app.run(300);

        tap(app, "图片");
        app.run(1000);
        Activity buckets = app.current();
        assertEquals(ChooseImageBucketActivity.class, buckets.getClass());
        app.screenshot(new File("target/shots/image-buckets.png"));
        tap(app, "Camera");
        app.run(1000);
        Activity pictures = app.current();
        assertEquals(ChooseImageDetailActivity.class, pictures.getClass());
        // The newest picture is over 10 MB: refused.
        ChatSteps.tapRow(app, R.id.list, 0, View.NO_ID);
        assertEquals(pictures.getString(R.string.chat_file_max_length), ShadowToast.getTextOfLatestToast());
        // Rows 1 and 2 are selected together, so a single send adds two image messages, at indices
        // 0 and 1 of Bob's conversation.
        ChatSteps.tapRow(app, R.id.list, 1, View.NO_ID);
        ChatSteps.tapRow(app, R.id.list, 2, View.NO_ID);
        app.screenshot(new File("target/shots/image-pick.png"));
        app.view(R.id.chat_choose_iamge_send_btn).performClick();
        app.run(300);
        // Results go back in the order the pickers are stacked, the detail picker first and then
        // the buckets. Otherwise the selection would not reach the chat before sent() is counted.
        ChatSteps.returnResult(app, pictures);
        ChatSteps.returnResult(app, buckets);
        assertEquals(2, sent().size());
        assertEquals(Message.Type.IMAGE, sent().get(0).getType());
        assertTrue(sent().get(0).getBody() instanceof EMImageMessageBody);

        tap(app, "视频");
        app.run(1000);
        Activity videoBuckets = app.current();
        assertEquals(ChooseVideoBucketActivity.class, videoBuckets.getClass());
        tap(app, "Movies");
        app.run(1000);
        Activity videos = app.current();
        assertEquals(ChooseVideoDetailActivity.class, videos.getClass());
        // Resetting drops the image picker's toast. The next assertion can then pass only if the
        // video picker raises a toast of its own.
        ShadowToast.reset();
        // Row 0 is huge.mp4 and is refused. Row 1 is clip, whose message, at index 2, keeps clip's
        // absolute path as its local URL.
        ChatSteps.tapRow(app, R.id.list, 0, View.NO_ID);
        assertEquals(videos.getString(R.string.chat_file_max_length), ShadowToast.getTextOfLatestToast());
        ChatSteps.tapRow(app, R.id.list, 1, View.NO_ID);
        app.view(R.id.chat_choose_video_send_btn).performClick();
        app.run(300);
        ChatSteps.returnResult(app, videos);
        ChatSteps.returnResult(app, videoBuckets);
        app.run(500);
        assertEquals(3, sent().size());
        Message video = sent().get(2);
        assertEquals(Message.Type.VIDEO, video.getType());
        assertEquals(clip.getAbsolutePath(), ((EMVideoMessageBody) video.getBody()).getLocalUrl());
        app.screenshot(new File("target/shots/sent-media.png"));

        // From the box: a picture of a folder of Alice's home, a video of the family circle's,
        // each sent as a link to the file on the box.
        sendFromBox(app, "图片", "私有云图片", "ChatAlbum", R.id.chat_choose_iamge_send_btn);
        assertEquals(4, sent().size());
        Message boxPicture = sent().get(3);
        assertEquals("lake.jpg", boxPicture.getStringAttribute("ArsFileDisplayName", null));
        assertTrue(boxPicture.getBooleanAttribute("ArsIsCloudFile", false));
        assertEquals("/home/13800000001%2FChatAlbum%2Flake.jpg", ((EMTextMessageBody) boxPicture.getBody()).getMessage());
        sendFromBox(app, "视频", "私有云视频", "ChatTrip", R.id.chat_choose_video_send_btn);
        assertEquals(5, sent().size());
        Message boxVideo = sent().get(4);
        assertEquals("ride.mp4", boxVideo.getStringAttribute("ArsFileDisplayName", null));
        assertEquals("/public/ChatTrip%2Fride.mp4", ((EMTextMessageBody) boxVideo.getBody()).getMessage());
    }

    /**
     * Picks the one file of a box folder (album) in the picker the chat's menu item opens, on its
     * box page, and sends it.
     */
    private static void sendFromBox(AppDriver app, String menuItem, String tab, String album, int sendId) throws Exception {
        tap(app, menuItem);
        app.run(500);
        Activity buckets = app.current();
        tap(app, tab);
        app.runUntil(() -> Views.text(app.current().getWindow().getDecorView(), album) != null, 5000);
        app.screenshot(new File("target/shots/box-albums-" + album + ".png"));
        tap(app, album);
        app.run(500);
        Activity files = app.current();
        app.runUntil(() -> ChatSteps.rows(app, R.id.list) > 0, 5000);
        assertEquals(1, ChatSteps.rows(app, R.id.list));
        ChatSteps.tapRow(app, R.id.list, 0, View.NO_ID);
        app.view(sendId).performClick();
        app.run(300);
        ChatSteps.returnResult(app, files);
        ChatSteps.returnResult(app, buckets);
        app.run(500);
    }
}
