package com.wellelia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wellelia.cloud.activity.LoginActivity;

/** Steps the account tests share: the way to the login screen, forms, dialogs and results. */
class AccountFlows {

    /** A fresh install: the guide, then the login screen. */
    static AppDriver toLogin() {
        AppDriver app = AppDriver.toLogin();
        assertEquals(LoginActivity.class, app.current().getClass());
        return app;
    }

    static void type(AppDriver app, int id, String text) {
        ((EditText) app.view(id)).setText(text);
    }

    static String text(AppDriver app, int id) {
        return ((EditText) app.view(id)).getText().toString();
    }

    static AppDriver click(AppDriver app, int id, long millis) {
        app.view(id).performClick();
        return app.run(millis);
    }

    /** Signs in on the login screen with the account and password. */
    static AppDriver login(AppDriver app, String account, String password) {
        type(app, R.id.et_username, account);
        type(app, R.id.et_pwd, password);
        return click(app, R.id.btn_login, 2500);
    }

    /** Clicks a button of the dialog fragment shown under the tag on the current screen. */
    static AppDriver clickDialog(AppDriver app, String tag, int buttonId, long millis) {
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) app.current())
                .getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue("no dialog " + tag + " on " + app.current(), dialog != null && dialog.getDialog() != null);
        dialog.getDialog().findViewById(buttonId).performClick();
        return app.run(millis);
    }

    /** Types the digits on the number pad of a code screen, then its "complete" button. */
    static AppDriver enterCode(AppDriver app, String code) {
        ViewGroup keyboard = app.view(R.id.num_keyboard);
        for (char c : code.toCharArray()) {
            View key = keyboard.findViewWithTag(c - '0');
            key.performClick();
        }
        return click(app, R.id.complete_btn, 1500);
    }

    /** Hands the result of the finished child to the activity that started it, as Android does. */
    static void returnResult(Activity parent, Activity child) {
        assertTrue(child + " is still open", child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }
}
