package com.wellelia.cloud.netdisk;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.netdisk.NetdiskFileAdapter;
import com.wellelia.cloud.domain.netdisk.GetFileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the netdisk tests: the box's folder and the sign-in. */
class NetdiskDriver {

    /** Empties a folder. */
    static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                clear(file);
                file.delete();
            }
        }
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A fresh install signed in as 13800000001, on the main screen. */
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

    /** Signs in and opens the Netdisk tab. */
    static AppDriver openNetdisk() {
        AppDriver app = signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        return app.run(2500);
    }

    /** The item view of the list (a RecyclerView) that shows this text. */
    static View item(AppDriver app, String text) {
        View item = find(app.current().getWindow().getDecorView(), text);
        List<RecyclerView> lists = new ArrayList<>();
        lists(app.current().getWindow().getDecorView(), lists);
        for (RecyclerView list : lists) {
            for (int p = 0; item == null && p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
                app.run(30);
                item = find(app.current().getWindow().getDecorView(), text);
            }
        }
        if (item == null) {
            throw new AssertionError("no item " + text + " in " + app.texts());
        }
        return item;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getParent() instanceof RecyclerView && has(view, text)) {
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

    static boolean has(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a list shows an item with this text. */
    static boolean hasItem(AppDriver app, String text) {
        try {
            item(app, text);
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
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View view = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no dialog shows " + app.current().getResources().getResourceName(id));
    }

    /** Taps the list item that shows this text. */
    static AppDriver tap(AppDriver app, String text) {
        item(app, text).performClick();
        return app.run(1500);
    }

    /** Selects the list items that show these texts (a long press on the first). */
    static AppDriver select(AppDriver app, String... texts) {
        // A selection still open from before is closed first, with the selection bar's back button.
        View back = shown(app.current().getWindow().getDecorView(), R.id.back_btn);
        if (back != null) {
            back.performClick();
            app.run(300);
        }
        item(app, texts[0]).performLongClick();
        app.run(300);
        for (int i = 1; i < texts.length; i++) {
            item(app, texts[i]).performClick();
            app.run(200);
        }
        return app;
    }

    /** The names of the files the Netdisk list holds, in their order. */
    static List<String> names(AppDriver app) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) shown(app, R.id.list);
        for (GetFileList.CloudFileBean file : ((NetdiskFileAdapter) list.getAdapter()).getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    /** The view with this id that is shown (tabs hide their own bars with the same ids). */
    static View shown(AppDriver app, int id) {
        View view = shown(app.current().getWindow().getDecorView(), id);
        if (view == null) {
            throw new AssertionError("no shown view " + app.current().getResources().getResourceName(id));
        }
        return view;
    }

    private static View shown(View view, int id) {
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

    /** Clicks the shown view with this id. */
    static AppDriver click(AppDriver app, int id) {
        shown(app, id).performClick();
        return app.run(300);
    }
}
