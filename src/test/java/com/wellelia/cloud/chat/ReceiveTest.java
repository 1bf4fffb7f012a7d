/*
 * Checks how received messages render in a chat and what tapping each one does. Messages come
 * either through arrive or as receive Messages handed to chatManager().deliver. Attachments are
 * written first under target/chat-service/bob and fetched into each body's local URL on the first
 * tap, which the tests confirm by checking the file before and after. The box scenarios edit
 * StandInData directly and change the box send rate, so the download screen can be read before it
 * completes. Rows in chat_detail_recycler_view follow arrival order, so the order of the arrive
 * calls fixes the index each tap targets.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.chat.ChatSteps.CAROL;
import static com.wellelia.cloud.chat.ChatSteps.arrive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.BaiduMapActivity;
import com.wellelia.cloud.activity.chat.ChatPhotoActivity;
import com.wellelia.cloud.activity.chat.DownloadCloudFileActivity;
import com.wellelia.cloud.activity.mine.SharePcsActivity;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.util.UrlConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A picture, a location and a file that Bob sent, opened from the chat (the file is
 * downloaded at the first tap); a box Carol shares in the chat, which Alice asks to join, and a box file she links, which
 * Alice downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiveTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void opensAPictureALocationAndAFileBobSent() throws Exception {
        // Bob's files, as the chat service keeps them.
        File bobs = new File("target/chat-service/bob");
        bobs.mkdirs();
        File picture = new File(bobs, "cat.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File plan = new File(bobs, "plan.txt");
        Files.write(plan.toPath(), "周六去爬山".getBytes(StandardCharsets.UTF_8));

        AppDriver app = AppDriver.signIn();
        arrive(app, BOB, Message.Type.IMAGE, new EMImageMessageBody(picture));
        arrive(app, BOB, Message.Type.LOCATION, new EMLocationMessageBody("人民广场", 31.2304, 121.4737));
        Message file = arrive(app, BOB, Message.Type.FILE, new EMNormalFileMessageBody(plan));
        // These attributes are set on the returned Message after it arrives. The chat is opened
        // only later, so they are in place when the file row is drawn.
        file.setAttribute("ArsFileExt", "txt");
        file.setAttribute("ArsFileLength", String.valueOf(plan.length()));
        arrive(app, BOB, Message.Type.TXT, new EMTextMessageBody("看看这些"));

        ChatSteps.openChatTab(app, 0);
        // Position 0 of the conversation list is the head row, so Bob's chat is at 1.
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 1, R.id.conversation_item_contant);
        app.screenshot(new File("target/shots/received.png"));
        assertTrue(app.texts().toString(), app.texts().contains("plan.txt"));

        // The file is not on the phone yet: the first tap downloads it.
        File local = new File(((EMNormalFileMessageBody) file.getBody()).getLocalUrl());
        assertFalse(local.exists());
        // Detail rows are in arrival order: 0 picture, 1 location, 2 file, 3 text. Tapping the
        // file row's content container starts the download, and 500 ms later the local copy must
        // match plan.txt.
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 2, R.id.chat_detail_content_view_container);
        app.run(500);
        assertArrayEquals(Files.readAllBytes(plan.toPath()), Files.readAllBytes(local.toPath()));

        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 1, R.id.chat_detail_bubble_view_container);
        assertEquals(BaiduMapActivity.class, app.current().getClass());
        // The location opens BaiduMapActivity in show mode with the received latitude, compared
        // within 1e-6.
        assertEquals("show", app.current().getIntent().getStringExtra("type"));
        assertEquals(31.2304, app.current().getIntent().getDoubleExtra("latitude", 0), 1e-6);
        app.current().finish();
        app.run(300);

        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 0, R.id.chat_detail_bubble_view_container);
        assertEquals(ChatPhotoActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/received-photo.png"));
        app.current().finish();
        app.run(300);

        // Carol shares her own box in the chat; Alice asks to join it.
        StandInData data = StandIns.data();
        // The Gson round trip builds a separate StandInData.Box from the first box. Clearing the
        // copy's users and applicants therefore leaves the original box unchanged.
        StandInData.Box carols = new Gson().fromJson(new Gson().toJson(data.boxes.get(0)), StandInData.Box.class);
        carols.id = "2";
        carols.hardware_id = "WLC0002C4R0L";
        carols.alias = "Carol Box";
        carols.device_owner = "10003";
        carols.users.clear();
        carols.applicants.clear();
        // The only member is 10003, marked is_admin 1 and is_forbidden 0. Joining must later add
        // 10001 to applicants without making 10001 a member.
        StandInData.Member owner = new StandInData.Member();
        owner.uid = "10003";
        owner.is_admin = "1";
        owner.is_forbidden = "0";
        carols.users.add(owner);
        data.boxes.add(carols);
        // The share is a text body holding the device-binding URL plus the box's hardware_id.
        // ArsIsQRCode and ArsSharePcsName mark it, and ArsSharePcsName supplies the Carol Box
        // label.
        Message shared = Message.createReceiveMessage(Message.Type.TXT);
        shared.setFrom(CAROL);
        shared.addBody(new EMTextMessageBody(UrlConstants.BindingPages.DeviceBinding.URL + "WLC0002C4R0L"));
        shared.setAttribute("ArsIsQRCode", true);
        shared.setAttribute("ArsSharePcsName", "Carol Box");
        ChatClient.getInstance().chatManager().deliver(shared);
        // Finishing Bob's chat returns to the list. The Carol Box assertion confirms that row 1 is
        // now Carol's chat.
        app.current().finish();
        app.run(500);
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 1, R.id.conversation_item_contant);
        assertTrue(app.texts().toString(), app.texts().contains("Carol Box"));
        // Row 0 of Carol's chat is the share. It opens SharePcsActivity, whose join button must
        // send the request and toast that it awaits the administrator.
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 0, R.id.chat_detail_content_view_container);
        assertEquals(SharePcsActivity.class, app.current().getClass());
        app.view(R.id.share_pcs_join).performClick();
        app.run(1000);
        assertEquals("已发送申请，等待管理员同意", ShadowToast.getTextOfLatestToast());
        assertTrue(carols.applicants.contains("10001"));

        // Carol sends a link to a file of the family circle on the box: Alice downloads it.
        File onBox = new File("target/box/public/chat-share.pdf");
        onBox.getParentFile().mkdirs();
        Files.write(onBox.toPath(), new byte[2000]);
        Message link = Message.createReceiveMessage(Message.Type.TXT);
        link.setFrom(CAROL);
        link.addBody(new EMTextMessageBody("/public/chat-share.pdf"));
        link.setAttribute("ArsIsCloudFile", true);
        link.setAttribute("ArsFileExt", "pdf");
        link.setAttribute("ArsFileLength", "2000");
        link.setAttribute("ArsFileDisplayName", "chat-share.pdf");
        link.setAttribute("ArsFileDveid", "WLC0001A2B3C");
        link.setAttribute("ArsFileThumbnail", "");
        ChatClient.getInstance().chatManager().deliver(link);
        app.run(500);
        assertTrue(app.texts().toString(), app.texts().contains("chat-share.pdf"));
        // setBoxSendRate(1000) is in force while the download is cancelled and restarted, so
        // progress_text can still be read before the file completes.
        StandIns.setBoxSendRate(1000);
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 1, R.id.chat_detail_content_view_container);
        assertEquals(DownloadCloudFileActivity.class, app.current().getClass());
        // Stopped and started again, the progress counts against the file's size.
        app.view(R.id.progress_cancel_btn).performClick();
        app.view(R.id.download_btn).performClick();
        String progress = ((TextView) app.view(R.id.progress_text)).getText().toString();
        // The total shown after the restart must still be the formatted 2000 bytes, so progress is
        // counted against the whole file.
        assertTrue(progress, progress.endsWith("/" + FileSizeFormatter.formatBytes(2000)));
        // With the rate set to 0, the download must finish within the 2000 ms wait, after which
        // the screen offers 用其他应用打开 ("open with another app").
        StandIns.setBoxSendRate(0);
        app.run(2000);
        assertTrue(app.texts().toString(), app.texts().contains("用其他应用打开"));
    }

    /** A video and a voice message Bob sent, each fetched at the first tap, then played. */
    @Test
    public void playsAVideoAndAVoiceMessageBobSent() throws Exception {
        // Each attachment file exists only on the chat-service side until its row is tapped.
        // walk.mp4 is 5000 zero bytes and hello.amr is 800.
        File bobs = new File("target/chat-service/bob");
        bobs.mkdirs();
        File walk = new File(bobs, "walk.mp4");
        Files.write(walk.toPath(), new byte[5000]);
        File still = new File(bobs, "walk-thumb.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(still)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File hello = new File(bobs, "hello.amr");
        Files.write(hello.toPath(), new byte[800]);

        AppDriver app = AppDriver.signIn();
        // VideoPlayerActivity is held, so the play tap's intent is read through lastStarted while
        // the chat stays the current activity.
        app.hold(VideoPlayerActivity.class);
        // The 5000 given to the body shows as 00:05 and the voice's 3 shows as 3", which the
        // checks after opening the chat confirm.
        Message video = arrive(app, BOB, Message.Type.VIDEO, new EMVideoMessageBody(walk.getAbsolutePath(), still.getAbsolutePath(), 5000, walk.length()));
        video.setAttribute("ArsFileLength", String.valueOf(walk.length()));
        Message voice = arrive(app, BOB, Message.Type.VOICE, new EMVoiceMessageBody(hello, 3));
        ChatSteps.openChatTab(app, 0);
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 1, R.id.conversation_item_contant);
        app.screenshot(new File("target/shots/received-video-voice.png"));
        assertTrue(app.texts().toString(), app.texts().contains("00:05"));
        assertTrue(app.texts().toString(), app.texts().contains("3\""));

        // The video is not on the phone yet: the first tap fetches it, the second plays it.
        File localVideo = new File(((EMVideoMessageBody) video.getBody()).getLocalUrl());
        assertFalse(localVideo.exists());
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 0, R.id.chat_detail_message_video);
        // runUntil polls for up to 5000 ms for the fetch. The chat must still be on top
        // afterwards, because the first tap only downloads. The second tap must start the player
        // with the local path.
        app.runUntil(localVideo::exists, 5000);
        assertTrue(localVideo.exists());
        assertEquals(ArsChatActivity.class, app.current().getClass());
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 0, R.id.chat_detail_message_video);
        Intent player = app.lastStarted();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(localVideo.getAbsolutePath(), player.getStringExtra("path"));

        // The voice message shows unheard; the first tap fetches it, the second plays it.
        RecyclerView list = app.view(R.id.chat_detail_recycler_view);
        // A voice message not yet heard shows chat_detail_voice_unread_dot on its row, position 1.
        View dot = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chat_detail_voice_unread_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        File localVoice = new File(((EMVoiceMessageBody) voice.getBody()).getLocalUrl());
        // The player is given a 3000 ms duration for the voice's local path before the file
        // exists, so the second tap can start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localVoice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 1, R.id.chat_detail_content_view_container);
        app.runUntil(localVoice::exists, 5000);
        // The extra 300 ms lets the first tap's handling settle. Fetching alone must not mark the
        // message as listened.
        app.run(300);
        assertTrue(localVoice.exists());
        assertFalse(voice.isListened());
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 1, R.id.chat_detail_content_view_container);
        assertTrue(voice.isListened());
        // The row is looked up again after playing rather than reusing dot, since the list may
        // have rebound it. The dot must no longer be visible.
        dot = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chat_detail_voice_unread_dot);
        assertFalse(dot.getVisibility() == View.VISIBLE);
    }
}
