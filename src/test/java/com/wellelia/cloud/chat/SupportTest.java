/*
 * Opens the customer-service chat from the contacts and exchanges one message each way. It then
 * runs the remote-diagnosis flow from the chat's extend menu while a BoxListener is subscribed to
 * the box's diagnosis-flag topic. The flag must arrive with set 1, and the chat's last message
 * must be the app's own report to the customer-service account naming the box id. flip sends a
 * down and an up at the same point and time, toggling the switch like a tap.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.arrive;
import static com.wellelia.cloud.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.DiagnosisPCSListActivity;
import com.wellelia.cloud.activity.chat.DiagnosisSwitchActivity;
import com.wellelia.cloud.standin.StandIns;
import com.wellelia.cloud.ui.ServerConfig;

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
 * Chatting with customer service from the contacts, and switching on remote
 * diagnosis of the box for it (the flag goes to the box over MQTT).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SupportTest {
    @Before
    public void startStandIns() throws Exception {
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    private static void flip(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void chatsWithCustomerServiceAndSwitchesOnRemoteDiagnosis() throws Exception {
        AppDriver app = AppDriver.signIn();
        // Read from ServerConfig so that the injected reply and the final checks use the same
        // account.
        String kefu = ServerConfig.getKefuAccount();
        ChatSteps.openChatTab(app, 1);
        // Row 1 of the contacts opens the chat directly, with no friend-info screen in between.
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 1, View.NO_ID);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        assertTrue(app.texts().toString(), app.texts().contains("Nimbus客服"));

        ((EditText) app.view(R.id.chat_detail_et_sendmessage)).setText("盒子连不上了");
        app.view(R.id.chat_detail_input_menu_send_btn).performClick();
        app.run(500);
        // The reply is fed in through ChatSteps.arrive as if it came from kefu, and it must then
        // show in the chat.
        arrive(app, kefu, Message.Type.TXT, new EMTextMessageBody("请开启远程诊断"));
        assertTrue(app.texts().toString(), app.texts().contains("请开启远程诊断"));

        // The box gets the flag over MQTT, as the app publishes it.
        try (BoxListener box = BoxListener.listen("ars/unicast/pcs/WLC0001A2B3C/client/+/set/remotediag/flag")) {
            app.view(R.id.chat_detail_input_menu_more_btn).performClick();
            app.run(300);
            tap(app, "远程诊断");
            app.run(1000);
            Activity boxes = app.current();
            assertEquals(DiagnosisPCSListActivity.class, boxes.getClass());
            app.view(R.id.ok_btn).performClick();
            // Confirming with no box ticked shows this toast and stays on the list.
            assertEquals("请先勾选一台私有云", ShadowToast.getTextOfLatestToast());
            ChatSteps.tapRow(app, R.id.list, 0, View.NO_ID);
            app.view(R.id.ok_btn).performClick();
            app.run(1000);
            Activity diagnosis = app.current();
            assertEquals(DiagnosisSwitchActivity.class, diagnosis.getClass());
            app.screenshot(new File("target/shots/diagnosis.png"));
            flip(app.view(R.id.diagnosisSwitch));
            app.run(500);
            // The two screens hand back their results innermost first. next then waits up to 5000
            // ms for the publish.
            ChatSteps.returnResult(app, diagnosis);
            ChatSteps.returnResult(app, boxes);
            String flag = box.next(5000);
            assertTrue(flag, flag.contains("\"set\":1"));
        }
        List<Message> history = ChatClient.getInstance().chatManager().getConversation(kefu).getAllMessages();
        // The last message is the app's own report, addressed to kefu and naming the same box id
        // as the topic.
        Message last = history.get(history.size() - 1);
        assertEquals(kefu, last.getTo());
        assertEquals("我已开启远程诊断，设备ID是WLC0001A2B3C", ((EMTextMessageBody) last.getBody()).getMessage());
    }
}
