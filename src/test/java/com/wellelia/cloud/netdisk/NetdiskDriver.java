/*
 * Static helpers that the Netdisk tests use to reset the box folder, open the Netdisk tab, and
 * drive its lists and dialogs through AppDriver and Views. Every action clicks or presses a view,
 * then runs the app for a fixed number of milliseconds so the screen settles before the next step.
 * A lookup that finds nothing throws AssertionError, and hasItem turns that into false. Dialog
 * lookups read Robolectric's record of shown dialogs from newest to oldest.
 */
package com.wellelia.cloud.netdisk;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.Views;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.domain.netdisk.GetFileList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the netdisk tests: the box's folder and the Netdisk tab. */
class NetdiskDriver {

    /** Empties a folder. */
    static void clear(File dir) {
        // listFiles returns null for a plain file, which ends the recursion. Children are emptied
        // before each delete because File.delete fails on a non-empty folder. The folder passed in
        // is kept, only emptied.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                clear(file);
                file.delete();
            }
        }
    }

    /** Signs in and opens the Netdisk tab. */
    static AppDriver openNetdisk() {
        AppDriver app = AppDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        // The longer run gives the first file list time to load after the tab switch.
        return app.run(2500);
    }

    /** Whether a list shows an item with this text. */
    static boolean hasItem(AppDriver app, String text) {
        try {
            // Only the AssertionError that Views.item throws when no item shows the text is
            // caught. Any other failure still fails the test.
            Views.item(app, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Clicks a view of the dialog shown last. */
    static AppDriver clickInDialog(AppDriver app, int id) {
        dialogView(app, id).performClick();
        return app.run(500);
    }

    /** The view with this id in the dialog shown last that has one. */
    static View dialogView(AppDriver app, int id) {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        // Dismissed dialogs stay in Robolectric's list, so the isShowing check skips them. Walking
        // backward means the newest showing dialog that has the id wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        // getResourceName puts the id's resource name in the failure message rather than its
        // number.
        throw new AssertionError("no dialog shows " + app.current().getResources().getResourceName(id));
    }

    /** Taps the list item that shows this text. */
    static AppDriver tap(AppDriver app, String text) {
        Views.item(app, text).performClick();
        return app.run(1500);
    }

    /** Selects the list items that show these texts (a long press on the first). */
    static AppDriver select(AppDriver app, String... texts) {
        // A selection still open from before is closed first, with the selection bar's back button.
        View back = Views.shown(app.current().getWindow().getDecorView(), R.id.back_btn);
        // The back button exists only while a selection bar is shown. Without this step the long
        // press below would add to the old selection instead of starting a new one.
        if (back != null) {
            back.performClick();
            app.run(300);
        }
        // The long press opens selection mode with the first item. Later plain clicks add items,
        // and with a single text the loop never runs.
        Views.item(app, texts[0]).performLongClick();
        app.run(300);
        for (int i = 1; i < texts.length; i++) {
            Views.item(app, texts[i]).performClick();
            app.run(200);
        }
        return app;
    }

    /** The names of the files the Netdisk list holds, in their order. */
    static List<String> names(AppDriver app) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) Views.shown(app, R.id.list);
        // Names come from the adapter's list, not from the laid-out child views. The cast fails
        // with ClassCastException if the shown list uses another adapter.
        for (GetFileList.CloudFileBean file : ((NetdiskFileAdapter) list.getAdapter()).getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    /** Clicks the shown view with this id. */
    static AppDriver click(AppDriver app, int id) {
        Views.shown(app, id).performClick();
        return app.run(300);
    }
}
