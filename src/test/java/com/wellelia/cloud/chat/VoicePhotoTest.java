/*
 * Sends Bob a voice message and a camera photo, and checks that a too-short recording and a
 * cancelled capture send nothing. Voice uses raw touch events on the press-to-speak button, with
 * the main looper clock advanced between down and up to set how long it is held. The photo
 * registers a camera activity, then reads the chat's started-for-result queue to find the capture
 * intent. It writes a JPEG to that intent's output uri and hands back the result. sent() returns
 * an empty list while no conversation exists, so counts can be asserted from zero.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.huanxin.VoiceRecorder;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * A voice message held to record (a too short one dropped), and a photo taken with
 * the camera (a cancelled one dropped), sent to Bob.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VoicePhotoTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and down and up are separate calls so the test
        // can advance the clock between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** What the chat asked the camera app for (the started screens before it passed over). */
    private static Intent cameraIntent(Activity chat) {
        // Pops intents off the chat's started-for-result queue until one asks for image capture;
        // the ones before it are discarded for good. Each capture therefore needs its own tap
        // first. It fails once the queue is empty.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(chat).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        throw new AssertionError("the camera was not asked");
    }

    private static List<Message> sent() {
        // An empty list while no conversation with BOB exists yet lets the first count be asserted
        // as 0.
        return ChatClient.getInstance().chatManager().getConversation(BOB) == null ? java.util.Collections.<Message>emptyList()
                : ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
    }

    @Test
    public void sendsAVoiceMessageAndAPhoto() throws Exception {
        AppDriver app = AppDriver.signIn();
        ChatSteps.openChatTab(app, 1);
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 2, View.NO_ID);
        app.view(R.id.chat_friend_info_send_message).performClick();
        app.run(800);

        app.view(R.id.chat_detail_set_mode_voice_btn).performClick();
        app.run(300);
        View hold = app.view(R.id.chat_detail_press_to_speek_btn);
        // Let go at once: too short, nothing goes.
        touch(hold, MotionEvent.ACTION_DOWN);
        // The clock moves only 300 ms between down and up, too short for a voice message, so
        // nothing is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        touch(hold, MotionEvent.ACTION_UP);
        app.run(1200);
        assertEquals(0, sent().size());
        // Held for two seconds; the microphone fills the recorder's file.
        touch(hold, MotionEvent.ACTION_DOWN);
        // The recorder's file path is read after ACTION_DOWN. The test writes that file itself: an
        // AMR header line followed by 320 zero bytes.
        File recording = new File(VoiceRecorder.getInstance(null).getFilePath());
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write("#!AMR\n".getBytes("US-ASCII"));
            out.write(new byte[320]);
        }
        // Held for 2000 ms, which the message reports as a length of 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        touch(hold, MotionEvent.ACTION_UP);
        app.run(500);
        assertEquals(1, sent().size());
        Message voice = sent().get(0);
        assertEquals(Message.Type.VOICE, voice.getType());
        assertEquals(recording.getAbsolutePath(), ((EMVoiceMessageBody) voice.getBody()).getLocalUrl());
        assertEquals(2, ((EMVoiceMessageBody) voice.getBody()).getLength());
        // Switches back to keyboard mode before the extend menu is used for the photo.
        app.view(R.id.chat_detail_set_mode_keybord_btn).performClick();
        app.run(300);

        // The phone's memory card and camera app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter takes = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        takes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, takes);
        // Kept before the tap because this activity's shadow holds the started intents and
        // receives the results.
        Activity chat = app.current();
        app.view(R.id.chat_detail_input_menu_more_btn).performClick();
        app.run(300);
        tap(app, "拍照");
        Intent capture = cameraIntent(chat);
        // Cancelled in the camera: nothing goes.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_CANCELED, null);
        app.run(300);
        assertEquals(1, sent().size());
        tap(app, "拍照");
        capture = cameraIntent(chat);
        // The chat passes an EXTRA_OUTPUT uri. The test writes a 64×48 yellow JPEG at quality 90
        // there, then returns RESULT_OK.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        app.run(500);
        assertEquals(2, sent().size());
        assertEquals(Message.Type.IMAGE, sent().get(1).getType());
        // The image message's local file must be non-empty, showing the written JPEG was used.
        File taken = new File(((EMImageMessageBody) sent().get(1).getBody()).getLocalUrl());
        assertEquals(true, taken.length() > 0);
        app.screenshot(new File("target/shots/voice-photo.png"));
    }
}
