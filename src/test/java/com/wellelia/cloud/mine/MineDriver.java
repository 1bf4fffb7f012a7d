/*
 * Static helpers that the Mine tests share for driving the app under Robolectric: signing in to
 * the Mine tab, typing into fields, clicking list rows and dialog buttons, picking popup menu
 * items, and passing activity results back. Views are found through AppDriver, and dialogs by tag
 * through the support fragment manager of an activity. The click and type helpers act at once and
 * leave the caller to run app.run afterwards; signInToMine and returnResult advance the app
 * themselves.
 */
package com.wellelia.cloud.mine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

import org.robolectric.shadows.ShadowActivity;

/** Steps that the Mine tests share: signing in to the Mine tab, results, dialogs. */
final class MineDriver {
    /**
     * Private, so the class is only used through its static methods.
     */
    private MineDriver() {
    }

    /** A fresh install: the guide, the login screen, then the Mine tab of Main. */
    static AppDriver signInToMine() {
        // Account 13800000001 is user 10001, the box's admin in the admin tests.
        return signInToMine("13800000001", "wellelia01");
    }

    static AppDriver signInToMine(String account, String password) {
        AppDriver app = AppDriver.signIn(account, password);
        // Clicks the Mine tab item and runs 800 ms so the tab's content has loaded before the
        // caller looks at it.
        app.view(R.id.tab_item_my_view).performClick();
        return app.run(800);
    }

    /**
     * Hands the result of the activity of childClass (finished by now) to the activity that
     * started it for a result, as Android does when it comes back.
     */
    static void returnResult(Activity parent, AppDriver app, Class<? extends Activity> childClass) {
        // app.last finds the latest instance of childClass even though it has finished; its shadow
        // kept the result code and intent that the child set.
        Activity child = app.last(childClass);
        ShadowActivity shadowChild = shadowOf(child);
        // receiveResult matches the child's starting intent against the requests the parent made
        // for a result, to find the request code it passes to onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
        // Lets the parent handle the result (requests, view updates) before the caller asserts.
        app.run(300);
    }

    /** Types text into the field of this id (a platform or a material-widget edit text). */
    static void type(AppDriver app, int id, CharSequence text) {
        android.view.View view = app.view(id);
        try {
            // Reflection on the runtime class reaches whichever public setText(CharSequence) that
            // widget has, inherited ones included, so one helper serves both kinds of edit text.
            view.getClass().getMethod("setText", CharSequence.class).invoke(view, text);
        } catch (ReflectiveOperationException e) {
            // A view without a public setText(CharSequence) ends the test here.
            throw new IllegalStateException(e);
        }
    }

    /** Draws a pattern through the dots (0-8, row by row) of a 3x3 pattern view. */
    static void drawPattern(android.view.View view, int... dots) {
        // One down time for the whole gesture; each later point comes 20 ms after the one before,
        // and the up comes 10 ms after the last point.
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot 5 is column 5 % 3 = 2 and row 5 / 3 = 1, so x is the left padding plus 2.5
            // thirds of the inner width and y is the top padding plus 1.5 thirds of the inner
            // height: the centre of that cell.
            float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
            float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
            // The first dot presses down and the rest move; the last also lifts, so a one-dot
            // pattern is a down followed by an up.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 20, action, x, y, 0));
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + i * 20 + 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Clicks the view of this id in the dialog shown last (a platform dialog or a bottom sheet). */
    static void clickInLatestDialog(int id) {
        // Uses Robolectric's latest shown dialog rather than a tag, so it also reaches dialogs
        // that were not shown through a DialogFragment.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Clicks the view of this id in the dialog fragment shown under this tag. */
    static void clickInDialog(AppDriver app, String tag, int id) {
        DialogFragment dialog = dialog(app, tag);
        if (dialog == null) {
            // Fails with the current activity named, rather than with a NullPointerException on
            // the missing dialog.
            throw new AssertionError("no dialog " + tag + " on " + app.current());
        }
        dialog.getDialog().findViewById(id).performClick();
    }

    /** Clicks the row of the list of this id with a text that contains the text. */
    static void clickRow(AppDriver app, int listId, String text) {
        android.support.v7.widget.RecyclerView list = app.view(listId);
        // Only rows the RecyclerView has laid out are its children, so a row outside the shown
        // area is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            java.util.List<String> texts = new java.util.ArrayList<>();
            collectTexts(row, texts);
            for (String t : texts) {
                // A substring match; the first matching row in child order is the one clicked.
                if (t.contains(text)) {
                    row.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    /**
     * Walks the row depth first and collects the text of every TextView, buttons and edit texts
     * included, since they extend TextView.
     */
    private static void collectTexts(android.view.View view, java.util.List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Picks the item of this id in the popup menu that the row at position opened (field popupMenu of its holder). */
    static void pickFromRowMenu(AppDriver app, int listId, int position, int itemId) {
        android.support.v7.widget.RecyclerView list = app.view(listId);
        // The row at this adapter position must be laid out; otherwise
        // findViewHolderForAdapterPosition gives null.
        Object holder = list.findViewHolderForAdapterPosition(position);
        try {
            // getDeclaredField looks only in the holder's own class, so popupMenu has to be
            // declared there and not in a superclass.
            java.lang.reflect.Field field = holder.getClass().getDeclaredField("popupMenu");
            field.setAccessible(true);
            android.support.v7.widget.PopupMenu menu = (android.support.v7.widget.PopupMenu) field.get(holder);
            // performIdentifierAction runs the item's action as a tap on it would.
            menu.getMenu().performIdentifierAction(itemId, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types the password into the password dialog shown under this tag and confirms. */
    static void confirmPassword(AppDriver app, String tag, String password) {
        // Every verify dialog has the same password_edit and confirm_btn ids; only the tag
        // differs.
        DialogFragment dialog = dialog(app, tag);
        if (dialog == null) {
            throw new AssertionError("no dialog " + tag + " on " + app.current());
        }
        ((android.widget.EditText) dialog.getDialog().findViewById(R.id.password_edit)).setText(password);
        dialog.getDialog().findViewById(R.id.confirm_btn).performClick();
    }

    /** The dialog fragment shown under this tag on the current screen, or null. */
    static DialogFragment dialog(AppDriver app, String tag) {
        return dialog(app.current(), tag);
    }

    /** The dialog fragment shown under this tag on this screen, or null. */
    static DialogFragment dialog(Activity activity, String tag) {
        // The cast needs a FragmentActivity, and only support-library fragments are found; a
        // fragment under this tag that is not a DialogFragment also gives null.
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof DialogFragment ? (DialogFragment) fragment : null;
    }
}
