/*
 * Tests finding users and exchanging friend requests under Robolectric. Between UI steps, the test
 * edits the StandInData that StandIns.data() returns to set up what other users did. push is then
 * given a path, a JSON payload and a condition to wait for, so the app reacts to it. The app's own
 * requests are checked in that same data: data.requests for sent or pending requests, and
 * data.friends for friendships, which are stored once per direction. The QR test builds real QR
 * pictures with ZXing and feeds them to the scanner through its picture picker instead of the
 * camera.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.dialogClick;
import static com.wellelia.cloud.chat.ChatSteps.push;
import static com.wellelia.cloud.chat.ChatSteps.rows;
import static com.wellelia.cloud.chat.ChatSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellelia.cloud.activity.ArsCaptureActivity;
import com.wellelia.cloud.activity.chat.AddFriendActivity;
import com.wellelia.cloud.activity.chat.FriendInfoActivity;
import com.wellelia.cloud.activity.chat.InvitedMessageActivity;
import com.wellelia.cloud.activity.desktop.filemanager.ImageBucketActivity;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.util.AesCrypto;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Finding a user by account or by her QR code and asking to be friends; a friend request arriving (push
 * 4001), accepted from the conversation list; the invites viewed and cleared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InvitesTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Triggers the search as the keyboard's search key would, through onEditorAction with
     * IME_ACTION_SEARCH. It then advances 1000 ms so that the result list or the toast is in place
     * before the caller asserts.
     */
    private static void search(AppDriver app, String keyword) {
        EditText edit = app.view(R.id.search_view_edit);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.run(1000);
    }

    /**
     * Checks only one direction, a record from uid to friendUid. A mutual friendship therefore
     * needs one call for each direction.
     */
    private static boolean friends(StandInData data, String uid, String friendUid) {
        return data.friends.stream().anyMatch(f -> f.uid.equals(uid) && f.friend_uid.equals(friendUid));
    }

    @Test
    public void findsAUserAsksToBeFriendsAcceptsARequestAndClearsTheInvites() throws Exception {
        // Neither Bob nor Carol is Alice's friend any more.
        StandInData data = StandIns.data();
        // The only record kept has uid 10002 and friend_uid 10003, so no friend record involving
        // 10001 is left.
        data.friends.removeIf(f -> !f.uid.equals("10002") || !f.friend_uid.equals("10003"));
        AppDriver app = AppDriver.signIn();
        ChatSteps.openChatTab(app, 0);

        // The add button of the Chat tab's own title bar.
        View chatTab = app.view(R.id.tabs_chat);
        // The loop climbs from tabs_chat until an ancestor contains a rightBtn1. Other screens
        // carry the same id: app.view(R.id.rightBtn1) in the QR test finds the Desktop tab's scan
        // button. A lookup from the root could therefore click the wrong one.
        while (chatTab.findViewById(R.id.rightBtn1) == null) {
            chatTab = (View) chatTab.getParent();
        }
        chatTab.findViewById(R.id.rightBtn1).performClick();
        app.run(500);
        assertEquals(AddFriendActivity.class, app.current().getClass());
        // An account that is not found gives the toast 用户不存在 ("user does not exist"). A known
        // account lists Carol at row 0, and tapping the row itself (View.NO_ID) opens her info
        // page.
        search(app, "13800000009");
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        search(app, "13800000003");
        assertTrue(app.texts().toString(), app.texts().contains("Carol"));
        app.screenshot(new File("target/shots/add-friend.png"));
        ChatSteps.tapRow(app, R.id.add_friend_recyclerview, 0, View.NO_ID);
        assertEquals(FriendInfoActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("添加好友"));
        app.view(R.id.chat_friend_info_send_message).performClick();
        app.run(500);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_add_friend_confirm_info)).setText("我是Alice");
        dialogClick(app, R.id.confirm_btn);
        app.run(800);
        assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
        // The request is read back from the same StandInData object the test holds, so the app's
        // call must have been applied to that instance.
        StandInData.FriendRequest sent = data.requests.get(0);
        assertEquals("10001", sent.uid);
        assertEquals("10003", sent.friend_uid);
        assertEquals("我是Alice", sent.verify_msg);
        app.current().onBackPressed();
        app.run(300);

        // Carol agrees on her phone; the cloud tells Alice's.
        data.requests.clear();
        StandInData.Friend a = new StandInData.Friend();
        a.uid = "10001"; a.friend_uid = "10003"; a.fname = "Carol"; a.group_id = "0";
        StandInData.Friend c = new StandInData.Friend();
        c.uid = "10003"; c.friend_uid = "10001"; c.fname = "Alice"; c.group_id = "0";
        data.friends.add(a);
        data.friends.add(c);
        ChatSteps.openChatTab(app, 1);
        push(app, "/chat/contact/reply", "{\"from\":\"ars_10003\"}", () -> app.texts().contains("Carol(Carol)"));
        assertTrue(app.texts().toString(), app.texts().contains("Carol(Carol)"));

        // Bob asks Alice.
        StandInData.FriendRequest request = new StandInData.FriendRequest();
        request.sid = "b0b5e551";
        request.uid = "10002";
        request.friend_uid = "10001";
        request.verify_msg = "我是Bob";
        data.requests.add(request);
        // The wait ends once the chat tab's tip shows. This is while tab 1 is selected, so the tip
        // is raised without opening the list.
        push(app, "/chat/contact/apply", "{\"from\":\"ars_10002\",\"nick_name\":\"Bob\",\"verify_msg\":\"我是Bob\","
                + "\"sid\":\"b0b5e551\",\"avatar\":\"\"}", () -> shown(app.view(R.id.tip_view_chat_tab)));
        assertTrue(shown(app.view(R.id.tip_view_chat_tab)));
        ChatSteps.openChatTab(app, 0);
        assertTrue(app.texts().toString(), app.texts().contains("Bob请求添加您为好友"));
        // The invite from Bob is shown in position 0, the head row of the conversation list. The
        // tap hits that row's accept button.
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 0, R.id.conversation_head_accept_btn);
        app.run(800);
        assertEquals("已添加好友", ShadowToast.getTextOfLatestToast());
        assertTrue(friends(data, "10001", "10002") && friends(data, "10002", "10001"));
        assertTrue(data.requests.isEmpty());
        ChatSteps.openChatTab(app, 1);
        assertTrue(app.texts().toString(), app.texts().contains("Bob(Bob)"));

        ChatSteps.openChatTab(app, 0);
        // Tapping the head row itself opens InvitedMessageActivity, which lists the one invite.
        // rightTvBtn followed by confirmation must empty that list.
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 0, View.NO_ID);
        assertEquals(InvitedMessageActivity.class, app.current().getClass());
        app.screenshot(new File("target/shots/invites.png"));
        assertEquals(1, rows(app, R.id.invite_message_recyclerview));
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        dialogClick(app, R.id.confirm_btn);
        app.run(800);
        assertEquals(0, rows(app, R.id.invite_message_recyclerview));
    }

    /** A picture of a QR code holding the text, on the phone. */
    private static File qrPicture(String name, String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = SendTest.phoneFile("Pictures/" + name, 0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** In the scanner, a picture of the phone picked instead of the camera. */
    private static void scanPicture(AppDriver app, File picture) {
        Activity scanner = app.current();
        app.hold(ImageBucketActivity.class);
        app.view(R.id.select_btn).performClick();
        app.run(300);
        shadowOf(scanner).receiveResult(app.lastStarted(), Activity.RESULT_OK, new Intent().putExtra("path", picture.getAbsolutePath()));
        app.run(1500);
    }

    @Test
    public void findsAUserByHerQrCode() throws Exception {
        // Every record with 10003 on either side is removed, so Carol is no one's friend. Her info
        // page must therefore offer 添加好友 ("add friend").
        StandIns.data().friends.removeIf(f -> f.uid.equals("10003") || f.friend_uid.equals("10003"));
        File wrong = qrPicture("wrong.png", "xhhy://not-a-code");
        File carol = qrPicture("carol.png", "xhhy://" + AesCrypto.encrypt("10003", null, null));
        AppDriver app = AppDriver.signIn();

        // The scan button of the Desktop tab.
        app.view(R.id.rightBtn1).performClick();
        app.run(500);
        assertEquals(ArsCaptureActivity.class, app.current().getClass());
        scanPicture(app, wrong);
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
        scanPicture(app, carol);
        assertEquals(FriendInfoActivity.class, app.current().getClass());
        assertEquals("10003", app.current().getIntent().getStringExtra("bundle_key_fid"));
        assertTrue(app.texts().toString(), app.texts().contains("添加好友"));
    }
}
