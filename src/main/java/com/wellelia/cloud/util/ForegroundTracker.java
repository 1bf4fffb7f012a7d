/*
 * Counts started and stopped activities through the application's lifecycle callbacks and notifies
 * listeners when the count leaves or reaches zero. One static instance, made by init, holds the
 * count. A stop made while the activity is changing configurations is not reported as background,
 * and the restart that follows is not reported as foreground. Listeners are kept in a
 * copy-on-write list, so a listener may add or remove listeners from inside a callback.
 */
package com.wellelia.cloud.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground (its first activity starts) and when
 * it goes to the background (its last started activity stops).
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForeground();

        void onBackground();
    }

    /**
     * Set once by init and never cleared.
     */
    private static ForegroundTracker instance;

    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /** Activities started and not yet stopped. */
    private int startedCount;
    /** Whether the last activity to stop did so to be recreated for a configuration change. */
    private boolean changingConfigurations;

    /** Creates the tracker and registers it with the application; later calls return it. */
    public static ForegroundTracker init(Application application) {
        // Registration happens only once, so calling init again does not double every callback and
        // count.
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundTracker getInstance(Application application) {
        return init(application);
    }


    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // On a rotation, A stops (the count goes from 1 to 0 and the flag turns true, with no
        // event), then its new instance starts (the count goes from 0 to 1 with the flag still
        // true, again with no event).
        if (startedCount == 1 && !changingConfigurations) {
            for (ForegroundListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before the tracker was registered stops without a counted start.
        if (startedCount == 0) {
            return;
        }
        startedCount--;
        // The flag is saved at every stop so that the next start can tell a recreation from a real
        // return to the foreground.
        changingConfigurations = activity.isChangingConfigurations();
        if (startedCount == 0 && !changingConfigurations) {
            for (ForegroundListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
