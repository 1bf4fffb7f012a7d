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
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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
            throw new AssertionError("no text " + text + " in " + app.texts());
        }
        return found;
    }

    /** Taps the shown view of the current screen holding exactly this text, or its nearest clickable parent. */
    public static void tap(AppDriver app, String text) {
        View view = text(app, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The texts of the text views in a view, shown or not. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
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
        View item = item(app.current().getWindow().getDecorView(), text);
        List<RecyclerView> lists = new ArrayList<>();
        lists(app.current().getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            for (int p = 0; item == null && p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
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
            throw new AssertionError("no shown view " + app.current().getResources().getResourceName(id));
        }
        return view;
    }
}
