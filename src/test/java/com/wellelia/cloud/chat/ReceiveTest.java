package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.chat.ChatSteps.arrive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.BaiduMapActivity;
import com.wellelia.cloud.activity.chat.ChatPhotoActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 11: a picture, a location and a file that Bob sent, opened from the chat; the file is
 * downloaded at the first tap.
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

        AppDriver app = ChatSteps.signIn();
        arrive(app, BOB, Message.Type.IMAGE, new EMImageMessageBody(picture));
        arrive(app, BOB, Message.Type.LOCATION, new EMLocationMessageBody("人民广场", 31.2304, 121.4737));
        Message file = arrive(app, BOB, Message.Type.FILE, new EMNormalFileMessageBody(plan));
        file.setAttribute("ArsFileExt", "txt");
        file.setAttribute("ArsFileLength", String.valueOf(plan.length()));
        arrive(app, BOB, Message.Type.TXT, new EMTextMessageBody("看看这些"));

        ChatSteps.openChatTab(app, 0);
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 1, R.id.conversation_item_contant);
        app.screenshot(new File("target/shots/received.png"));
        assertTrue(app.texts().toString(), app.texts().contains("plan.txt"));

        // The file is not on the phone yet: the first tap downloads it.
        File local = new File(((EMNormalFileMessageBody) file.getBody()).getLocalUrl());
        assertFalse(local.exists());
        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 2, R.id.chat_detail_content_view_container);
        app.run(500);
        assertArrayEquals(Files.readAllBytes(plan.toPath()), Files.readAllBytes(local.toPath()));

        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 1, R.id.chat_detail_bubble_view_container);
        assertEquals(BaiduMapActivity.class, app.current().getClass());
        assertEquals("show", app.current().getIntent().getStringExtra("type"));
        assertEquals(31.2304, app.current().getIntent().getDoubleExtra("latitude", 0), 1e-6);
        app.current().finish();
        app.run(300);

        ChatSteps.tapRow(app, R.id.chat_detail_recycler_view, 0, R.id.chat_detail_bubble_view_container);
        assertEquals(ChatPhotoActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/received-photo.png"));
    }
}
