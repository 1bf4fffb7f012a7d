package com.wellelia.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the app under Robolectric the way Android would: the launcher activity first, then every
 * activity and service that the running code starts, while the main looper runs.
 */
public class AppDriver {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final Set<String> held = new HashSet<>();
    /** Activities that rotate stopped, as a phone does with the screens under the current one. */
    private final Set<Activity> stopped = new HashSet<>();

    public AppDriver() {
        // A phone has an ANDROID_ID (the app's device id); Robolectric's has none until one is set.
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3c2b1a09f8e7d6");
        }
        // A new run has its own folders: the file provider reads its roots again.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public AppDriver grantAll() {
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Starts the launcher activity of the manifest. */
    public AppDriver launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Activities of this class are recorded when started (lastStarted) but not created. */
    public AppDriver hold(Class<? extends Activity> cls) {
        held.add(cls.getName());
        return this;
    }

    /** The intent of the activity started last, created or held. */
    public Intent lastStarted() {
        return started.get(started.size() - 1);
    }

    public AppDriver start(Intent intent) {
        started.add(intent);
        if (held.contains(intent.getComponent().getClassName())) {
            return this;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activities.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Runs the main looper for the given time, starting what the app starts on the way. */
    public AppDriver run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            followStarts();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return this;
            }
        } while (System.currentTimeMillis() < end);
        // A service that the last step started runs now, as on a phone, not in a later run.
        followServices();
        return this;
    }

    private void followStarts() {
        followServices();
        for (int i = 0; i < activities.size(); i++) {
            Intent next = shadowOf(activities.get(i).get()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                start(next);
            }
        }
    }

    private void followServices() {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
        }
    }

    private void startService(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            if (oneServiceEach && startAgain(cls, intent)) {
                return;
            }
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get();
            services.add(service);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the phone: the screens under the current one are stopped first (on a phone they are),
     * then Android recreates the current one in the other orientation.
     */
    public AppDriver rotate() {
        Activity top = current();
        ActivityController<? extends Activity> turned = null;
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == top) {
                turned = controller;
            } else if (stopped.add(controller.get())) {
                controller.pause().stop();
            }
        }
        Configuration turnedTo = new Configuration(top.getResources().getConfiguration());
        turnedTo.orientation = turnedTo.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        turned.configurationChange(turnedTo);
        return run(300);
    }

    /** The activity started last that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return activities.get(activities.size() - 1).get();
    }

    public <T extends View> T view(int id) {
        T view = current().findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + app.getResources().getResourceName(id) + " on " + current());
        }
        return view;
    }

    /** The texts of the visible text views of the current screen. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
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

    /** Draws the current screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View decor = current().getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private boolean oneServiceEach;
    private int startIds;

    /**
     * From here on a service that is started while it runs gets the new start in onStartCommand,
     * as on a phone, instead of a second instance.
     */
    public AppDriver oneServiceEach() {
        oneServiceEach = true;
        return this;
    }

    private boolean startAgain(Class<? extends Service> cls, Intent intent) {
        for (Service running : services) {
            if (running.getClass() == cls && !shadowOf(running).isStoppedBySelf()) {
                running.onStartCommand(intent, 0, services.size() + 1 + ++startIds);
                return true;
            }
        }
        return false;
    }

    /** The activity of this class created last, finishing or not (null if none was). */
    public <T extends Activity> T last(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (cls.isInstance(activity)) {
                return cls.cast(activity);
            }
        }
        return null;
    }

    /** A fresh install: the guide, then the login screen. */
    public static AppDriver toLogin() {
        return new AppDriver().grantAll().launch().run(1500).passGuide();
    }

    /** A fresh install signed in through the login screen with this account and password. */
    public static AppDriver signIn(String account, String password) {
        return toLogin().logIn(account, password);
    }

    /** A fresh install signed in as 13800000001, the admin of Family Box, on the main screen. */
    public static AppDriver signIn() {
        return signIn("13800000001", "wellelia01");
    }

    /** On the guide: its last page, then its button to the login screen. */
    public AppDriver passGuide() {
        android.support.v4.view.ViewPager pages = view(R.id.vp_guide);
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        view(R.id.btn_guide_start_experience).performClick();
        return run(300);
    }

    /** On the login screen: types the account and password, then signs in. */
    public AppDriver logIn(String account, String password) {
        ((android.widget.EditText) view(R.id.et_username)).setText(account);
        ((android.widget.EditText) view(R.id.et_pwd)).setText(password);
        view(R.id.btn_login).performClick();
        return run(3000);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public AppDriver runUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(200);
        }
        return this;
    }
}
