package com.wellelia.cloud.circles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.desktop.LocalFilesTest;
import com.wellelia.cloud.domain.DesktopBean;

import java.util.ArrayList;
import java.util.List;

/** The steps the circle tests share: opening the circles from the desktop, finding rows. */
public class CircleSteps {

    /**
     * Runs the app until the condition holds, for at most 20 seconds. The app tries a failed
     * request again after 2 seconds, so a step that waits on the servers waits this way.
     */
    public static void until(AppDriver app, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The loop counts app time, not wall time: it runs at most 100 rounds of 200 ms. It
        // doesn't fail when time runs out, so callers check the condition again with an assert.
        for (int waited = 0; waited < 20000 && !holds(condition); waited += 200) {
            app.run(200);
        }
    }

    private static boolean holds(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        try {
            // A RuntimeException or an AssertionError counts as "not yet", for example a cast made
            // before the expected screen is on top, or row() finding no match; a checked exception
            // still ends the wait.
            return condition.call();
        } catch (RuntimeException | AssertionError e) {
            return false;
        }
    }

    /** Desktop tab → the "分享圈" item: the circle list, loaded. */
    public static void openCircles(final AppDriver app) throws Exception {
        LocalFilesTest.openDesktopItem(app, "分享圈");
        // The list counts as loaded once its total text is no longer empty.
        until(app, () -> ((TextView) app.view(R.id.total_tv)).getText().length() > 0);
    }

    /** Taps the row of the list (R.id.list) that shows this text: a circle opens on its files. */
    public static void tapRow(final AppDriver app, String text) throws Exception {
        // The screen that was on top is kept, so the wait holds only for a new screen whose list
        // has rows; a row that opens no new screen waits the full 20 s.
        final android.app.Activity from = app.current();
        row(app, text).performClick();
        app.run(500);
        until(app, () -> app.current() != from && ((RecyclerView) app.view(R.id.list)).getChildCount() > 0);
    }

    /** Whether the list (R.id.list) shows a row with this text. */
    public static boolean shows(AppDriver app, String text) {
        RecyclerView list = app.view(R.id.list);
        // Only rows attached to the RecyclerView are searched, so rows scrolled out of view read
        // as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Views.textsOf(list.getChildAt(i)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The row of the list (R.id.list) that shows this text. */
    public static View row(AppDriver app, String text) {
        RecyclerView list = app.view(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Views.textsOf(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // On failure the message lists every text on the screen to show what was there instead.
        throw new AssertionError("no row " + text + " in " + app.texts());
    }

    /** Hands the result of the finished child screen back to the parent that started it, as Android does. */
    public static void returnResult(AppDriver app, Activity child, Activity parent) throws Exception {
        // Robolectric doesn't deliver the result by itself, so it is passed back here and then
        // given 1000 ms to be handled.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        app.run(1000);
    }

    /** Puts the phone on Wi-Fi, where transfers start without asking. */
    public static void wifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A connected network of type TYPE_WIFI becomes the active one.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** The files a circle's list (R.id.list) holds, in order. */
    public static List<String> fileNames(AppDriver app) {
        RecyclerView list = app.view(R.id.list);
        // Reads every item of the adapter, not only the visible rows, by file name.
        com.wellelia.cloud.adapter.sharecircle.FileListAdapter adapter =
                (com.wellelia.cloud.adapter.sharecircle.FileListAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getFile_name());
        }
        return names;
    }

    /**
     * Selects the row that shows this name in a circle's list: a long press starts the selection,
     * a tap adds to it.
     */
    public static void select(AppDriver app, String name) {
        com.wellelia.cloud.widget.recyclerview.MultiChoiceRecyclerView list = app.view(R.id.list);
        // In choice mode a tap is used, so calling this again on a selected row taps it once more,
        // which the files test uses to drop a row from the selection.
        if (list.isChoiceMode()) {
            row(app, name).performClick();
        } else {
            row(app, name).performLongClick();
        }
        app.run(300);
    }

    /** Ticks the check box of the row that shows this name. */
    public static void tick(AppDriver app, String name) {
        row(app, name).findViewById(R.id.file_check_box).performClick();
        app.run(300);
    }

    /** A button of the dialog fragment shown under this tag on the current screen. */
    public static void dialogButton(AppDriver app, String tag, int id) {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) app.current()).getSupportFragmentManager().findFragmentByTag(tag);
        // A missing dialog fails with its tag rather than a null pointer.
        if (dialog == null) {
            throw new AssertionError("no dialog " + tag);
        }
        dialog.getDialog().findViewById(id).performClick();
        app.run(1000);
    }

    /** Creates a file of the box's folder with this text. */
    public static java.io.File boxFile(String path, String text) throws java.io.IOException {
        // The path is relative to target/box; the text is written as UTF-8, so the file's length
        // is its byte count.
        java.io.File file = new java.io.File("target/box", path);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Empties the box folders of Alice (13800000001) and Carol (13800000003), which other tests fill too. */
    public static void clearHomes() {
        delete(new java.io.File("target/box/home/13800000001"));
        delete(new java.io.File("target/box/home/13800000003"));
    }

    /** Deletes the file or folder with all it holds. */
    public static void delete(java.io.File file) {
        // listFiles gives null for a plain or missing file, which ends the recursion; failed
        // deletes are ignored.
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
