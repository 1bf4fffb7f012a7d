/*
 * Covers two ways files reach Bob without starting in a chat. One is an ACTION_SEND_MULTIPLE
 * intent from another app, routed to OutsideSendToActivity; the other is the share sheet of a box
 * file, routed to ChooseFriendActivity. Both end in a confirm dialog fragment tagged
 * dialog_share_to_chat. shareToChatClick polls for that dialog and clicks one of its buttons, and
 * dialog finds a tagged DialogFragment by searching a FragmentManager and its added children depth
 * first. After confirming, the tests check that the chat screen shows and read Bob's conversation.
 * The first test also checks that a file in the app's private folder is left out.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import com.wellelia.cloud.activity.chat.ChooseFriendActivity;
import org.robolectric.shadows.ShadowDialog;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import static org.junit.Assert.assertTrue;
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
import com.wellelia.cloud.Views;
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
 * Files another app shares, sent to Bob; the app's own private file among them is left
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
        AppDriver app = AppDriver.signIn();
        // This file lives in the app's own files folder and is shared alongside the external one.
        // The test expects only menu.pdf to be sent.
        File secret = new File(app.current().getFilesDir(), "secret.pdf");
        try (FileOutputStream out = new FileOutputStream(secret)) {
            out.write(new byte[100]);
        }

        // Another app shares two files; Android offers this app for them.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("application/pdf");
        // The first clip item carries the menu file and the second the private file; the empty
        // string is the clip's label.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(menu));
        clip.addItem(new ClipData.Item(Uri.fromFile(secret)));
        share.setClipData(clip);
        // Asks the package manager which activities take this intent and keeps
        // OutsideSendToActivity's entry. If it is not offered, sendToFriend stays null and the
        // setClassName line fails the test with NullPointerException.
        ResolveInfo sendToFriend = null;
        for (ResolveInfo offered : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0)) {
            if (OutsideSendToActivity.class.getName().equals(offered.activityInfo.name)) {
                sendToFriend = offered;
            }
        }
        // Makes the intent explicit for the resolved activity, so app.start launches exactly that
        // screen.
        share.setClassName(sendToFriend.activityInfo.packageName, sendToFriend.activityInfo.name);
        app.start(share).run(800);
        assertEquals(OutsideSendToActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/share-to-friend.png"));

        // Row 0 of the friend list is picked. It shows the dialog that shareToChatClick confirms.
        ChatSteps.tapRow(app, R.id.choose_friend_recyclerView, 0, View.NO_ID);
        app.run(300);
        shareToChatClick(app, R.id.confirm_btn);
        app.run(1000);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        List<Message> sent = ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
        // Exactly one message is expected: secret.pdf is dropped, and menu.pdf is sent by its
        // absolute path.
        assertEquals(1, sent.size());
        assertEquals(menu.getAbsolutePath(), ((EMNormalFileMessageBody) sent.get(0).getBody()).getLocalUrl());
    }

    /**
     * Clicks a button of the "send to this friend" dialog of the current screen, once it shows
     * (another dialog shown meanwhile, as after signing in, is left alone).
     */
    private static void shareToChatClick(AppDriver app, int id) {
        // Up to 20 tries, each followed by a 200 ms run, so about 4 s of simulated time before it
        // fails with the screen's texts.
        for (int i = 0; i < 20; i++) {
            // Re-read on every try, because the current activity can change while waiting. The
            // cast assumes that activity is a FragmentActivity.
            Dialog dialog = dialog(((FragmentActivity) app.current()).getSupportFragmentManager(), "dialog_share_to_chat");
            // A DialogFragment that is not yet shown has a null dialog or one that is not showing,
            // so both cases are checked.
            if (dialog != null && dialog.isShowing()) {
                dialog.findViewById(id).performClick();
                app.run(300);
                return;
            }
            app.run(200);
        }
        throw new AssertionError("no friend dialog on " + app.texts());
    }

    /** The share sheet (the dialog fragment "share") of the current screen or its fragments. */
    private static Dialog sheet(FragmentManager fm) {
        return dialog(fm, "share");
    }

    /** The dialog of the dialog fragment with this tag on a screen or its fragments; null if none. */
    private static Dialog dialog(FragmentManager fm, String tag) {
        // This manager is checked first. A fragment with this tag that is not a DialogFragment is
        // passed over, and the search goes on in the children.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            return ((DialogFragment) fragment).getDialog();
        }
        // Goes depth first over the children. Null entries and fragments that are not added are
        // skipped, and the first match wins.
        for (Fragment child : fm.getFragments()) {
            if (child != null && child.isAdded()) {
                Dialog inner = dialog(child.getChildFragmentManager(), tag);
                if (inner != null) {
                    return inner;
                }
            }
        }
        // Null tells shareToChatClick that nothing is showing yet, so it waits and tries again.
        return null;
    }

    /** A box file shared to Bob from the share sheet of the file list, once cancelled. */
    @Test
    public void sharesABoxFileToAFriendFromTheShareSheet() throws Exception {
        // Written into the box home before sign-in so the netdisk tab lists it. The UTF-8 content
        // is never checked afterwards.
        File plan = new File("target/box/home/13800000001/trip-plan.txt");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), "周六出发".getBytes(StandardCharsets.UTF_8));
        AppDriver app = AppDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        app.run(1000);
        // Polls for up to 5000 ms until the file row appears, since the list fills in after the
        // tab opens.
        app.runUntil(() -> Views.item(app.current().getWindow().getDecorView(), "trip-plan.txt") != null, 5000);
        // The long click selects the file. action_5 then opens a dialog, and that dialog's share
        // button opens the share sheet.
        Views.item(app.current().getWindow().getDecorView(), "trip-plan.txt").performLongClick();
        app.run(300);
        app.view(R.id.action_5).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        app.run(500);
        // The chat entry is searched for in the share sheet's own window, not the activity's,
        // because the sheet is a dialog fragment tagged share. If the sheet is missing, sheet
        // returns null and this line throws.
        View chat = Views.item(sheet(((FragmentActivity) app.current()).getSupportFragmentManager()).getWindow().getDecorView(), "聊天");
        chat.performClick();
        app.run(800);
        assertEquals(ChooseFriendActivity.class, app.current().getClass());
        app.runUntil(() -> Views.item(app.current().getWindow().getDecorView(), "Bob(Bob)") != null, 3000);
        app.screenshot(new File("target/shots/share-choose-friend.png"));

        // Cancelled at first: nothing goes out, the friends stay shown.
        Views.item(app.current().getWindow().getDecorView(), "Bob(Bob)").performClick();
        app.run(300);
        shareToChatClick(app, R.id.cancel_btn);
        assertEquals(ChooseFriendActivity.class, app.current().getClass());
        assertTrue(ChatClient.getInstance().chatManager().getConversation(BOB) == null
                || ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages().isEmpty());

        // The second attempt confirms. The chat then opens with exactly one box-file message,
        // flagged ArsIsCloudFile and showing the file name.
        Views.item(app.current().getWindow().getDecorView(), "Bob(Bob)").performClick();
        app.run(300);
        shareToChatClick(app, R.id.confirm_btn);
        app.run(1000);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        List<Message> sent = ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
        assertEquals(1, sent.size());
        assertEquals("trip-plan.txt", sent.get(0).getStringAttribute("ArsFileDisplayName", null));
        assertTrue(sent.get(0).getBooleanAttribute("ArsIsCloudFile", false));
        assertTrue(app.texts().toString(), app.texts().contains("trip-plan.txt"));
    }
}
