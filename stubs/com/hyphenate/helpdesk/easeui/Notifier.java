/*
 * Stand-in for the helpdesk EaseUI library's Notifier, which no registry serves: keeps the app's
 * notification info provider, and vibrates and plays the default notification tone as the app's
 * settings provider allows, at most once every two seconds.
 */
package com.hyphenate.helpdesk.easeui;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.hyphenate.chat.Message;

public class Notifier {

    private static final long QUIET_MILLIS = 2000;

    private final Context context;
    private final UIProvider uiProvider;
    private NotificationInfoProvider notificationInfoProvider;
    private long lastNotifyTime;

    Notifier(Context context, UIProvider uiProvider) {
        this.context = context;
        this.uiProvider = uiProvider;
    }

    public void setNotificationInfoProvider(NotificationInfoProvider provider) {
        this.notificationInfoProvider = provider;
    }

    public synchronized void viberateAndPlayTone(Message message) {
        long now = System.currentTimeMillis();
        if (now - lastNotifyTime < QUIET_MILLIS) {
            return;
        }
        UIProvider.SettingsProvider settings = uiProvider.getSettingsProvider();
        if (settings != null && !settings.isMsgNotifyAllowed(message)) {
            return;
        }
        lastNotifyTime = now;
        if (settings == null || settings.isMsgVibrateAllowed(message)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
            }
        }
        if (settings == null || settings.isMsgSoundAllowed(message)) {
            Ringtone ringtone = RingtoneManager.getRingtone(context,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    public interface NotificationInfoProvider {
        String getDisplayedText(Message message);

        String getLatestText(Message message, int fromUsersNum, int messageNum);

        String getTitle(Message message);

        int getSmallIcon(Message message);

        Intent getLaunchIntent(Message message);
    }
}
