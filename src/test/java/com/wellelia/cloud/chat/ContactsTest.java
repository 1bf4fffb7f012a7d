package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.CAROL;
import static com.wellelia.cloud.chat.ChatSteps.arrive;
import static com.wellelia.cloud.chat.ChatSteps.dialogClick;
import static com.wellelia.cloud.chat.ChatSteps.push;
import static com.wellelia.cloud.chat.ChatSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.MainActivity;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.EditFnameActivity;
import com.wellelia.cloud.activity.chat.FriendInfoActivity;
import com.wellelia.cloud.activity.mine.AvatarActivity;
import com.wellelia.cloud.standin.StandInData;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The friends synced and browsed A-Z; a friend removing me (push 4003: her open
 * profile and chat close); a friend's
 * remark name; deleting a friend; a friend's avatar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContactsTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /** Touches the side bar of the contact list on a letter. */
    private static void touchLetter(AppDriver app, char letter) {
        View bar = app.view(R.id.contact_quickSideBarView);
        // The bar is split into 27 equal bands, and the letter's offset from 'A' plus one half
        // hits the middle of its band. Example: 'D' on a 540-pixel bar gives 540 / 27 × 3.5 = 70.
        float y = bar.getHeight() / 27f * (letter - 'A' + 0.5f);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot and time, at the bar's horizontal centre, make one
        // tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        app.run(300);
    }

    private static String nameAt(AppDriver app, int position) {
        // Returns null for a row not laid out, so callers see nothing rather than an exception.
        RecyclerView list = app.view(R.id.contact_recyclerView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((android.widget.TextView) holder.itemView.findViewById(R.id.tv_nickname)).getText().toString();
    }

    @Test
    public void browsesFriendsRenamesOneDeletesOneAndLosesOneWhoRemovedMe() throws Exception {
        StandInData data = StandIns.data();
        // Bob gets an avatar URL, which is the one his profile's avatar tap opens later.
        data.accountById("10002").avatar = "http://service.netdisk.example/avatar/10002.png";
        // i runs from 10 to 39, giving 30 accounts: ids "20010" to "20039", nicknames Eve10 to
        // Eve39. Each becomes a friend of account 10001 in group "0", named by nickname.
        for (int i = 10; i < 40; i++) {
            StandInData.Account eve = new StandInData.Account();
            eve.id = "200" + i;
            eve.username = "139000000" + i;
            eve.nickname = "Eve" + i;
            eve.sex = "2";
            eve.avatar = "";
            eve.remarks = "";
            eve.my_username = "ars_" + eve.id;
            data.accounts.add(eve);
            StandInData.Friend friend = new StandInData.Friend();
            friend.uid = "10001";
            friend.friend_uid = eve.id;
            friend.fname = eve.nickname;
            friend.group_id = "0";
            data.friends.add(friend);
        }
        AppDriver app = AppDriver.signIn();
        ChatSteps.openChatTab(app, 1);
        app.screenshot(new File("target/shots/contacts.png"));
        // The add-friend row, the customer service, Bob, Carol and the Eves.
        assertEquals(34, rows(app, R.id.contact_recyclerView));
        assertEquals("Carol(Carol)", nameAt(app, 3));

        // No friend under D: the list goes to the C's.
        ((RecyclerView) app.view(R.id.contact_recyclerView)).scrollToPosition(0);
        touchLetter(app, 'D');
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) app.view(R.id.contact_recyclerView)).getLayoutManager();
        // Position 3 is Carol's row, the last C.
        assertEquals(3, layout.findFirstVisibleItemPosition());

        // Carol removes me while her profile and her chat are open: the cloud pushes it, both
        // close, her chat goes too.
        arrive(app, CAROL, Message.Type.TXT, new EMTextMessageBody("再见"));
        ChatSteps.openChatTab(app, 0);
        assertTrue(app.texts().toString(), app.texts().contains("再见"));
        ChatSteps.openChatTab(app, 1);
        // Row 3 is Carol; her profile's send-message button opens her chat.
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 3, View.NO_ID);
        assertEquals(FriendInfoActivity.class, app.current().getClass());
        app.view(R.id.chat_friend_info_send_message).performClick();
        app.run(800);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("再见"));
        data.friends.removeIf(f -> f.uid.equals("10003") || f.friend_uid.equals("10003"));
        push(app, "/chat/contact/remove", "{\"from\":\"" + CAROL + "\"}",
                () -> app.current() instanceof MainActivity && rows(app, R.id.contact_recyclerView) == 33);
        assertEquals(MainActivity.class, app.current().getClass());
        assertEquals(33, rows(app, R.id.contact_recyclerView));
        // The chat SDK must no longer hold a conversation with Carol.
        assertFalse(EMClient.getInstance().chatManager().getAllConversations().containsKey(CAROL));
        ChatSteps.openChatTab(app, 0);
        assertFalse(app.texts().toString(), app.texts().contains("再见"));
        ChatSteps.openChatTab(app, 1);

        // Bob: his avatar, a remark name, then he is deleted (once cancelled).
        touchLetter(app, 'B');
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 2, View.NO_ID);
        assertEquals(FriendInfoActivity.class, app.current().getClass());
        app.view(R.id.chat_friend_info_avatar_view).performClick();
        app.run(500);
        assertEquals(AvatarActivity.class, app.current().getClass());
        // Leaving the avatar screen returns to Bob's profile.
        app.current().finish();
        app.run(300);

        // The top-right button opens the profile's menu dialog.
        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_friend_info_change_remarks_btn).performClick();
        app.run(500);
        assertEquals(EditFnameActivity.class, app.current().getClass());
        ((EditText) app.view(R.id.text_edit)).setText("老鲍");
        // The edit screen is kept before saving, because returnResult needs the finished child
        // once another screen is current.
        Activity edit = app.current();
        app.view(R.id.rightTvBtn).performClick();
        app.run(1000);
        ChatSteps.returnResult(app, edit);
        assertEquals("老鲍", data.friends.stream().filter(f -> f.uid.equals("10001") && f.friend_uid.equals("10002")).findFirst().get().fname);
        assertEquals(FriendInfoActivity.class, app.current().getClass());
        // The profile shows the remark followed by the nickname in brackets.
        assertTrue(app.texts().toString(), app.texts().contains("老鲍(Bob)"));

        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_friend_info_delete_friend).performClick();
        app.run(300);
        // Cancelling leaves Bob's profile open and his friendship in place; the delete is then
        // repeated and confirmed.
        dialogClick(app, R.id.cancel_btn);
        assertEquals(FriendInfoActivity.class, app.current().getClass());
        app.view(R.id.rightBtn1).performClick();
        app.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_friend_info_delete_friend).performClick();
        app.run(300);
        dialogClick(app, R.id.confirm_btn);
        app.run(1000);
        assertTrue(data.friends.stream().noneMatch(f -> f.uid.equals("10001") && f.friend_uid.equals("10002")));
        // 33 less Bob gives 32 rows.
        assertEquals(32, rows(app, R.id.contact_recyclerView));
    }
}
