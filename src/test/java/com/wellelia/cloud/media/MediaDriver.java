/*
 * Shared helpers for the media tests. They prepare files under the box directory, start the app
 * signed in on the Netdisk tab with the UPnP service bindable, and look up views across windows,
 * view trees and dialogs. bindUpnp must run before the app signs in, since the app binds the
 * service when it starts. The lookups read what is currently shown, so callers run the app first
 * to let screens settle.
 */
package com.wellelia.cloud.media;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.cloud.AppDriver;
import com.wellelia.cloud.R;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Helpers of the media tests: files on the box and the phone, the sign-in, windows and dialogs. */
class MediaDriver {

    /**
     * BOX is the directory the tests start StandIns on; HOME is the signed-in account's folder in
     * it, which is the path that appears in the media URLs the tests check.
     */
    static final File BOX = new File("target/box");
    static final File HOME = new File(BOX, "home/13800000001");

    /** Empties a folder. */
    static void clear(File dir) {
        // Removes everything below dir depth first but keeps dir itself; a missing folder or a
        // plain file gives null from listFiles and leaves nothing to do.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                clear(file);
                file.delete();
            }
        }
    }

    /** A JPEG of one colour. */
    static void writeImage(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        // A small solid-colour picture is enough for the colour checks; JPEG at quality 90 shifts
        // the colour slightly, which the tests allow through their per-channel tolerance.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Writes raw bytes, used for files whose content is not a real picture or media stream.
     */
    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    /** A fresh install signed in as 13800000001, on the Netdisk tab. */
    static AppDriver openNetdisk() {
        // The binder is registered before sign-in so the app's bind to the UPnP service gets a
        // working service.
        bindUpnp();
        AppDriver app = AppDriver.signIn();
        app.view(R.id.tab_item_netdisk_view).performClick();
        // The wait lets the Netdisk list load before callers look for items in it.
        return app.run(2500);
    }

    /** A bind to the UPnP service gets its binder, as on a phone (Robolectric answers binds with null otherwise). */
    static void bindUpnp() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, AndroidUpnpServiceImpl.class);
        // The service is built and created, and its onBind result is registered for that
        // component, so a later bindService for it hands back this binder.
        IBinder binder = Robolectric.buildService(AndroidUpnpServiceImpl.class, intent).create().get().onBind(intent);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AndroidUpnpServiceImpl.class), binder);
    }

    /** The view of this class under a view, depth first; null without one. */
    static <T extends View> T findOf(View view, Class<T> cls) {
        // The view itself is checked before its children, so the first match in depth-first child
        // order wins.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findOf(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown text views under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Anything not VISIBLE, whether INVISIBLE or GONE, is skipped with its whole subtree, and
        // empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The view with this id in any window of the app (popups included); null without one. */
    static View windowView(AppDriver app, int id) {
        // Every window is searched and a later match replaces an earlier one, so the last shown
        // view in window order is returned; isShown also needs every ancestor visible.
        View found = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(
                app.current().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                found = view;
            }
        }
        return found;
    }

    /** Taps the item at this position of the list of the latest dialog. */
    static void pickInDialog(int position) {
        // The latest dialog must hold a ListView; getView builds a fresh row with no recycled view
        // just so the click has a row to pass along.
        ListView list = findOf(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }
}
