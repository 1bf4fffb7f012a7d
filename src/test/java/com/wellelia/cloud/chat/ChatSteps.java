package com.wellelia.cloud.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMMessageBody;
import com.hyphenate.chat.Message;
import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

import org.robolectric.shadows.ShadowDialog;

/** Steps the chat tests share: signing in, tapping what the screen shows, messages arriving. */
class ChatSteps {
    /** Bob's and Carol's chat accounts (StandInData's my_username). */
    static final String BOB = "u10002";
    static final String CAROL = "u10003";

    /** A fresh install, signed in as Alice. */
    static AppDriver signIn() {
        AppDriver app = new AppDriver().grantAll().launch().run(1500);
        ViewPager pages = app.view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        app.view(R.id.btn_guide_start_experience).performClick();
        app.run(300);
        ((EditText) app.view(R.id.et_username)).setText("13800000001");
        ((EditText) app.view(R.id.et_pwd)).setText("wellelia01");
        app.view(R.id.btn_login).performClick();
        return app.run(3000);
    }

    /** Opens the Chat tab on the page given (0 conversations, 1 friends). */
    static void openChatTab(AppDriver app, int page) {
        app.view(R.id.tab_item_chat_view).performClick();
        app.run(500);
        ((ViewPager) app.view(R.id.vp_chat)).setCurrentItem(page);
        app.run(800);
    }

    /** Taps the shown view holding exactly this text, or its nearest clickable parent. */
    static void tap(AppDriver app, String text) {
        View view = find(app.current().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + app.texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a button of the dialog shown last. */
    static void dialogClick(AppDriver app, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        app.run(300);
    }

    /** Taps a view of one row of a list of the current screen. */
    static void tapRow(AppDriver app, int listId, int position, int viewId) {
        RecyclerView list = app.view(listId);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " shown in " + app.texts());
        }
        holder.itemView.findViewById(viewId).performClick();
        app.run(800);
    }

    /** The row count of a list of the current screen. */
    static int rows(AppDriver app, int id) {
        RecyclerView list = app.view(id);
        return list.getAdapter().getItemCount();
    }

    /** A message from another chat account arriving, as the chat service delivers it. */
    static Message arrive(AppDriver app, String from, Message.Type type, EMMessageBody body) {
        Message message = Message.createReceiveMessage(type);
        message.setFrom(from);
        message.addBody(body);
        ChatClient.getInstance().chatManager().deliver(message);
        app.run(500);
        return message;
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
