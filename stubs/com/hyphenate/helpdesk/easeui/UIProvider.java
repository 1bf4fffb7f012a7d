/*
 * Stand-in for the helpdesk EaseUI library's UIProvider, which no registry serves: keeps the
 * activities in the foreground, the settings provider and the notifier.
 */
package com.hyphenate.helpdesk.easeui;

import android.app.Activity;
import android.content.Context;

import com.hyphenate.chat.Message;

import java.util.ArrayList;
import java.util.List;

public class UIProvider {

    private static final UIProvider instance = new UIProvider();

    private final List<Activity> activities = new ArrayList<>();
    private Context context;
    private Notifier notifier;
    private SettingsProvider settingsProvider;

    public static UIProvider getInstance() {
        return instance;
    }

    private UIProvider() {
    }

    /** At the start of the app's process: no activity of an earlier process is in the foreground. */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        activities.clear();
        notifier = new Notifier(this.context, this);
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public void setSettingsProvider(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    SettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public synchronized void pushActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(0, activity);
        }
    }

    public synchronized void popActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized boolean hasForegroundActivies() {
        return !activities.isEmpty();
    }

    public interface SettingsProvider {
        boolean isMsgNotifyAllowed(Message message);

        boolean isMsgSoundAllowed(Message message);

        boolean isMsgVibrateAllowed(Message message);

        boolean isSpeakerOpened();
    }
}
