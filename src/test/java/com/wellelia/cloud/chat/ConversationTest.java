package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.chat.ChatSteps.CAROL;
import static com.wellelia.cloud.chat.ChatSteps.arrive;
import static com.wellelia.cloud.chat.ChatSteps.dialogClick;
import static com.wellelia.cloud.chat.ChatSteps.rows;
import static com.wellelia.cloud.chat.ChatSteps.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.activity.LoginActivity;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.mine.MyInformationActivity;
import com.wellelia.cloud.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The chat login with the account and the unread badge; the conversation list, a chat
 * with its history, clearing it and deleting the conversation (swiped open); sending text; the
 * logout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConversationTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void receivesReadsAnswersClearsAndDeletesAChatThenLogsOut() throws Exception {
        AppDriver app = AppDriver.signIn();
        // Signing in must also have logged the chat client in as this account before any message
        // can arrive.
        assertEquals("ars_10001", ChatClient.getInstance().getCurrentUserName());
        // With nothing unread the badge is hidden; the first incoming message must make it appear.
        assertFalse(shown(app.view(R.id.chat_tip)));

        arrive(app, BOB, Message.Type.TXT, new EMTextMessageBody("晚上好"));
        assertTrue(shown(app.view(R.id.chat_tip)));
        ChatSteps.openChatTab(app, 0);
        assertTrue(shown(app.view(R.id.tip_view_chat_tab)));
        app.screenshot(new File("target/shots/conversations.png"));
        assertTrue(app.texts().toString(), app.texts().contains("晚上好"));

        assertTrue(app.texts().toString(), app.texts().contains("Bob"));
        // Position 1 is BOB's conversation. Position 0 holds a row that is not a conversation,
        // which is why the row counts below always run one above the number of conversations.
        ChatSteps.tapRow(app, R.id.conversation_recyclerview, 1, R.id.conversation_item_contant);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("晚上好"));
        // Opening the chat marks its message as read, so the SDK's unread count drops to 0.
        assertEquals(0, EMClient.getInstance().chatManager().getUnreadMsgsCount());

        // Too long a text is refused; a short one goes to Bob.
        EditText input = app.view(R.id.chat_detail_et_sendmessage);
        // The char array starts as 1,501 '\0' chars and replace turns each into the same
        // character, giving a 1,501-character text that must be refused with the too-long toast.
        input.setText(new String(new char[1501]).replace('\0', '长'));
        app.view(R.id.chat_detail_input_menu_send_btn).performClick();
        app.run(300);
        assertEquals(app.current().getString(R.string.content_is_too_long), ShadowToast.getTextOfLatestToast());
        input.setText("你好[微笑]");
        app.view(R.id.chat_detail_input_menu_send_btn).performClick();
        app.run(800);
        app.screenshot(new File("target/shots/chat.png"));
        List<Message> history = ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
        // There are two messages, the one received and the one sent; the refused text was never
        // stored. Index 1 is the later, sent message.
        assertEquals(2, history.size());
        assertEquals(BOB, history.get(1).getTo());
        assertEquals("你好[微笑]", ((EMTextMessageBody) history.get(1).getBody()).getMessage());
        assertTrue(app.texts().toString(), app.texts().contains("你好[微笑]"));

        app.view(R.id.rightBtn1).performClick();
        app.view(R.id.chat_detail_clear_history_text).performClick();
        app.run(300);
        dialogClick(app, R.id.confirm_btn);
        app.run(500);
        // After the confirm, both the chat's list and the SDK's stored history must be empty.
        assertEquals(0, rows(app, R.id.chat_detail_recycler_view));
        assertEquals(0, ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages().size());

        // Back on the list, the cleared chat is gone; Carol's new one is deleted with its row.
        app.current().finish();
        arrive(app, CAROL, Message.Type.TXT, new EMTextMessageBody("明天见"));
        // One conversation plus the extra row at position 0 gives 2 rows.
        assertEquals(2, rows(app, R.id.conversation_recyclerview));
        assertTrue(app.texts().toString(), app.texts().contains("明天见"));
        // A finger swipes her row to the left (the lift opens no chat), then taps the 删除 it uncovers.
        View row = ((RecyclerView) app.view(R.id.conversation_recyclerview)).findViewHolderForAdapterPosition(1).itemView;
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The finger runs at the row's vertical middle and moves left in steps, from 300 to 120 px
        // right of the row's left edge, 180 px in all.
        float y = at[1] + row.getHeight() / 2f;
        Views.finger(row, at[0] + 300, y, at[0] + 280, y, at[0] + 240, y, at[0] + 180, y, at[0] + 120, y);
        app.run(500);
        // The swipe must not count as a tap on the row, so no chat screen may have opened.
        assertFalse(app.current() instanceof ArsChatActivity);
        Views.tapOnScreen(row.findViewById(R.id.conversation_action_delete));
        app.run(800);
        // Only the non-conversation row is left, and the SDK holds no conversation, so the delete
        // removed the data as well as the row.
        assertEquals(1, rows(app, R.id.conversation_recyclerview));
        assertTrue(EMClient.getInstance().chatManager().getAllConversations().isEmpty());
        // Turned, the list still takes in a new chat.
        app.rotate();
        arrive(app, BOB, Message.Type.TXT, new EMTextMessageBody("在吗"));
        assertEquals(2, rows(app, R.id.conversation_recyclerview));

        // Mine > my information > log out.
        app.start(new Intent(app.current(), MyInformationActivity.class)).run(500);
        app.view(R.id.logout_btn).performClick();
        app.run(300);
        dialogClick(app, R.id.confirm_btn);
        app.run(500);
        assertEquals(LoginActivity.class, app.current().getClass());
        // Logging out must end on the login screen and clear the chat client's logged-in state.
        assertFalse(ChatClient.getInstance().isLoggedInBefore());
    }
}
