/*
 * Finds what a test screen shows by walking the view tree depth first from a root, usually the
 * current screen's decor view, and drives it with clicks, taps or dispatched touch events. The
 * searches by text, list item and id skip views that are not VISIBLE along with everything under
 * them, while textsOf and find do not. The AppDriver forms search the current screen and throw an
 * AssertionError naming the screen's texts when nothing matches. The list search scrolls each
 * list, letting the app run so new rows get laid out.
 */
package com.wellelia.cloud;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The search of the tests for what a screen shows: a text, a list item showing a text, a view by id. */
public class Views {

    /** The shown text view under a view that shows exactly this text; null without one. */
    public static TextView text(View view, String text) {
        // A view that is not VISIBLE prunes its whole subtree, so a VISIBLE child of a GONE parent
        // is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and whole, and the first match in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view of the current screen that shows exactly this text. */
    public static TextView text(AppDriver app, String text) {
        TextView found = text(app.current().getWindow().getDecorView(), text);
        if (found == null) {
            // The message lists app.texts() so a failing test shows what the screen held instead.
            throw new AssertionError("no text " + text + " in " + app.texts());
        }
        return found;
    }

    /** Taps the shown view of the current screen holding exactly this text, or its nearest clickable parent. */
    public static void tap(AppDriver app, String text) {
        View view = text(app, text);
        // Climbs until a clickable view or the top of the hierarchy, where the parent is no longer
        // a View; performClick then goes to that last view either way.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The texts of the text views in a view, shown or not. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        // Visibility is not checked here, so hidden texts are included, in depth-first order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The shown item of a list (a RecyclerView) under a view that shows this text; null without one. */
    public static View item(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only a direct child of a RecyclerView counts as an item, and it matches when any text
        // view anywhere inside it shows exactly this text.
        if (view.getParent() instanceof RecyclerView && textsOf(view).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = item(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The item of a list of the current screen that shows this text, scrolling the lists to it. */
    public static View item(AppDriver app, String text) {
        // The first try is without scrolling, for an item already on screen.
        View item = item(app.current().getWindow().getDecorView(), text);
        List<RecyclerView> lists = new ArrayList<>();
        lists(app.current().getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            // The lists are gathered once, before any scrolling, and each is stepped position by
            // position until the item appears; once it is found, later lists are not scrolled.
            for (int p = 0; item == null && p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
                // Running the app lets the list lay out and bind the rows the scroll brings in.
                app.run(30);
                item = item(app.current().getWindow().getDecorView(), text);
            }
        }
        if (item == null) {
            throw new AssertionError("no item " + text + " in " + app.texts());
        }
        return item;
    }

    private static void lists(View view, List<RecyclerView> lists) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Lists without an adapter are left out, since the scrolling loop reads
        // getAdapter().getItemCount().
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            lists.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** The shown view with this id under a view (tabs hide their own bars with the same ids); null without one. */
    public static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view is checked before its children, so an outer view with the id wins over an inner
        // one.
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view with this id on the current screen. */
    public static View shown(AppDriver app, int id) {
        View view = shown(app.current().getWindow().getDecorView(), id);
        if (view == null) {
            // The resource name makes the failure readable instead of a bare int.
            throw new AssertionError("no shown view " + app.current().getResources().getResourceName(id));
        }
        return view;
    }

    /** A tap on the middle of the view, as a finger gives it (a switch reads its touches). */
    public static void tap(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // Coordinates are relative to the view itself, since the events go to it directly and
        // views drawn over it are bypassed.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the down time, and the lift comes 50 ms after it.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger on the window that shows the view: down at the first point, through the others, up
     * at the last (x, y pairs in the window's coordinates); what the lift starts runs.
     */
    public static void finger(View view, float... xy) {
        View window = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        // Event times grow by 10 ms per array index: for six values the down is at now, the moves
        // at now+20 and now+40, and the lift at now+60.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10 * i, android.view.MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10 * xy.length, android.view.MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        // A lift's click is posted to the main looper.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A finger's tap where the window shows the middle of the view: it reaches what lies on top there. */
    public static void tapOnScreen(View view) {
        int[] at = new int[2];
        // Window coordinates of the top-left corner plus half the size: a view at (100, 200) sized
        // 80 by 40 gets the finger at (140, 220).
        view.getLocationInWindow(at);
        finger(view, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Clicks the nearest view that takes clicks around this one. */
    public static void click(View view) {
        // Climbs the parents until one has a click listener, relying on such an ancestor existing.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view with this id of the dialog shown under this tag on the current screen: in its own view, else its dialog's. */
    public static View dialogView(AppDriver app, String tag, int id) {
        android.support.v4.app.DialogFragment dialog = com.wellelia.cloud.desktop.LocalFilesTest.dialogFragment(app, tag);
        // A dialog built without a fragment view has its views only in the dialog's window, hence
        // the second lookup.
        View view = dialog.getView() != null ? dialog.getView().findViewById(id) : null;
        return view != null ? view : dialog.getDialog().findViewById(id);
    }

    /** The text view under a view, shown or not, that shows exactly this text; null without one. */
    public static TextView find(View view, String text) {
        // Unlike text, this finds hidden views too, for checking that a text exists but is not
        // shown.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
