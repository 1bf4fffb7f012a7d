/*
 * Drives the signed-in app through its chat with Bob to send a file from phone storage, a location
 * and a file from the box, then reads back the messages stored in Bob's conversation. Each test
 * starts StandIns over the folder target/box before it runs and stops them after, so files written
 * under that folder before sign-in are the ones the box lists. phoneFile puts a zero-filled file
 * on external storage for the local chooser. sent() returns Bob's conversation in send order, so
 * get(0) is the test's first message. Every UI step is followed by app.run, so screen changes and
 * posted work settle before the next view lookup.
 */
package com.wellelia.cloud.chat;

import static com.wellelia.cloud.chat.ChatSteps.BOB;
import static com.wellelia.cloud.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ArsChatActivity;
import com.wellelia.cloud.activity.chat.BaiduMapActivity;
import com.wellelia.cloud.activity.chat.ChooseFileActivity;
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
import java.io.FileOutputStream;
import java.util.List;

/**
 * Sending Bob a file of the phone, a location, pictures and videos, a file of the box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SendTest {
    @Before
    public void startStandIns() throws Exception {
        // Given the folder target/box, which the box-file test writes into under home before
        // signing in.
        StandIns.start(new File("target/box"));
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    /**
     * Writes size zero bytes to path under external storage and overwrites any file already there;
     * ShareTest reuses it. Example: ("Documents/report.pdf", 2048) gives a 2048-byte file that the
     * chooser lists as report.pdf.
     */
    static File phoneFile(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // FileOutputStream does not create missing folders, so the parents must exist first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Opens the chat with Bob from the contacts, and its extend menu. */
    static void openChatWithBob(AppDriver app) {
        ChatSteps.openChatTab(app, 1);
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 2, View.NO_ID);
    }

    private static List<Message> sent() {
        // Throws NullPointerException while no conversation with BOB exists, so it is only called
        // after something has been sent; VoicePhotoTest's version guards that case.
        return ChatClient.getInstance().chatManager().getConversation(BOB).getAllMessages();
    }

    @Test
    public void sendsAPhoneFileAndALocation() throws Exception {
        File report = phoneFile("Documents/report.pdf", 2048);
        AppDriver app = AppDriver.signIn();
        ChatSteps.openChatTab(app, 1);
        // Row 2 of the contact list is Bob's. It opens his friend-info screen, whose send-message
        // button then opens the chat.
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 2, View.NO_ID);
        app.view(R.id.chat_friend_info_send_message).performClick();
        app.run(800);
        assertEquals(ArsChatActivity.class, app.current().getClass());
        app.view(R.id.chat_detail_input_menu_more_btn).performClick();
        app.run(300);
        app.screenshot(new File("target/shots/extend-menu.png"));
        // The tapped extend-menu entry must open ChooseFileActivity.
        tap(app, "本地文件");
        app.run(1000);
        Activity chooser = app.current();
        assertEquals(ChooseFileActivity.class, chooser.getClass());
        // Confirming before anything is picked only shows the choose_file toast and keeps the
        // chooser open.
        app.view(R.id.ok_fab).performClick();
        assertEquals(chooser.getString(R.string.choose_file), ShadowToast.getTextOfLatestToast());
        ((android.support.v4.view.ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        // The pager was just moved to page 1. Its file list needs the 800 ms run before report.pdf
        // can be found and tapped.
        app.run(800);
        app.screenshot(new File("target/shots/choose-file.png"));
        tap(app, "report.pdf");
        app.view(R.id.ok_fab).performClick();
        app.run(300);
        // ChatSteps.returnResult is given the finished chooser. The 500 ms run after it lets the
        // send land in Bob's conversation.
        ChatSteps.returnResult(app, chooser);
        app.run(500);
        Message message = sent().get(0);
        assertEquals(Message.Type.FILE, message.getType());
        // The file message points at the phone file itself by path and carries the extension as
        // the ArsFileExt attribute.
        assertEquals(report.getPath(), ((EMNormalFileMessageBody) message.getBody()).getLocalUrl());
        assertEquals("pdf", message.getStringAttribute("ArsFileExt", null));
        assertTrue(app.texts().toString(), app.texts().contains("report.pdf"));

        // The location: no fix yet, so sending does nothing; then the phone finds itself.
        LocationManager locations = (LocationManager) app.current().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled, and it has no fix yet, so the first confirm on the
        // map screen must leave that screen open.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tap(app, "位置");
        app.run(1000);
        Activity map = app.current();
        assertEquals(BaiduMapActivity.class, map.getClass());
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        // The screen not finishing shows that the confirm without a location was ignored.
        assertFalse(map.isFinishing());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setTime(System.currentTimeMillis());
        // The simulated fix carries the current time. After 500 ms the map screen has it, and the
        // second confirm returns it to the chat.
        shadowOf(locations).simulateLocation(here);
        app.run(500);
        app.view(R.id.rightTvBtn).performClick();
        app.run(300);
        ChatSteps.returnResult(app, map);
        Message location = sent().get(1);
        assertEquals(Message.Type.LOCATION, location.getType());
        // Compared within 1e-6 degrees, so 31.2304 must come back unchanged apart from
        // floating-point rounding.
        assertEquals(31.2304, ((EMLocationMessageBody) location.getBody()).getLatitude(), 1e-6);
        assertEquals(121.4737, ((EMLocationMessageBody) location.getBody()).getLongitude(), 1e-6);
        app.screenshot(new File("target/shots/sent-file-location.png"));
    }

    @Test
    public void sendsABoxFileAsALink() throws Exception {
        // The file is written straight into the box folder under the signed-in account's home
        // before sign-in, so the box chooser lists it as 3000 zero bytes.
        File notes = new File("target/box/home/13800000001/Docs/notes-chat.pdf");
        notes.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write(new byte[3000]);
        }
        AppDriver app = AppDriver.signIn();
        ChatSteps.openChatTab(app, 1);
        ChatSteps.tapRow(app, R.id.contact_recyclerView, 2, View.NO_ID);
        app.view(R.id.chat_friend_info_send_message).performClick();
        app.run(800);
        app.view(R.id.chat_detail_input_menu_more_btn).performClick();
        app.run(300);
        tap(app, "云盘文件");
        app.run(1500);
        Activity chooser = app.current();
        assertEquals(ChooseFileActivity.class, chooser.getClass());
        // A search for nothing but blanks is refused.
        app.view(R.id.rightBtn2).performClick();
        // The search field only shows after rightBtn2 is clicked. A query of two spaces counts as
        // blank and is refused with a toast, and the search is then cancelled so the file pages
        // are back.
        EditText keyword = app.view(R.id.search_view_edit);
        keyword.setText("  ");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        app.view(R.id.search_view_cancel_btn).performClick();
        ((android.support.v4.view.ViewPager) app.view(R.id.pager)).setCurrentItem(1);
        app.run(800);
        tap(app, "notes-chat.pdf");
        app.view(R.id.ok_fab).performClick();
        app.run(300);
        ChatSteps.returnResult(app, chooser);
        // A box file goes as a text message, not a file message. It is flagged ArsIsCloudFile and
        // carries the display name and the box id WLC0001A2B3C as attributes, and its text ends
        // with the URI-encoded path under home.
        Message link = sent().get(0);
        assertEquals(Message.Type.TXT, link.getType());
        assertTrue(link.getBooleanAttribute("ArsIsCloudFile", false));
        assertEquals("notes-chat.pdf", link.getStringAttribute("ArsFileDisplayName", null));
        assertEquals("WLC0001A2B3C", link.getStringAttribute("ArsFileDveid", null));
        assertTrue(((com.hyphenate.chat.EMTextMessageBody) link.getBody()).getMessage(),
                ((com.hyphenate.chat.EMTextMessageBody) link.getBody()).getMessage().endsWith(android.net.Uri.encode("/Docs/notes-chat.pdf")));
        // Taken only after all checks pass, so a failing run leaves no shot of this state.
        app.screenshot(new File("target/shots/sent-box-file.png"));
    }
}
