package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.chat.ChatSteps.dialogClick;
import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.OutsideSendToActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Job 16: files another app shares, sent to Bob; the app's own private file among them is left
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShareTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void sendsFilesAnotherAppSharesToAFriend() throws Exception {
        File menu = SendTest.phoneFile("Download/menu.pdf", 1500);
        AppDriver app = ChatSteps.signIn();
        File secret = new File(app.current().getFilesDir(), "secret.pdf");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write(new byte[100]);
        }

        // Another app shares two files; Android offers this app for them.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("application/pdf");
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(menu));
        clip.addItem(new ClipData.Item(Uri.fromFile(secret)));
        share.setClipData(clip);
        ResolveInfo sendToFriend = null;
        for (ResolveInfo offered : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0)) {
            if (OutsideSendToActivity.class.getName().equals(offered.activityInfo.name)) {
                sendToFriend = offered;
            }
        }
        share.setClassName(sendToFriend.activityInfo.packageName, sendToFriend.activityInfo.name);
        app.start(share).run(800);
        assertEquals(OutsideSendToActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/share-to-friend.png"));

        ChatSteps.tapRow(app, R.id.choose_friend_recyclerView, 0, View.NO_ID);
        app.run(300);
        dialogClick(app, R.id.confirm_btn);
        app.run(1000);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        List<Message> sent = ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
        assertEquals(1, sent.size());
        assertEquals(menu.getAbsolutePath(), ((EMNormalFileMessageBody) sent.get(0).getBody()).getLocalUrl());
    }
}
