/*
 * On each content change, posts a runnable that starts BackupMobileDataService with the SMS backup
 * action, as long as the user is logged in and has a pcs id.
 */
package com.wellelia.cloud.observer;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.service.BackupMobileDataService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.util.Logger2;

public class SmsObserver extends ContentObserver {

    private Handler handler;

    public SmsObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger2.debug("sms change-----------------");
        // Drops anything still pending on this handler, including unrelated messages, so several
        // quick SMS changes before the post runs end in one service start.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both conditions are evaluated when the runnable runs; if either fails, the
                // change is not retried.
                if (!AppPreferences.getInstance().isLoggedIn()) {
                    return;
                }
                if (!AccountPreferences.getInstance().hasPcsId()) {
                    return;
                }
                Intent intent = new Intent(ArsCloudApplication.getInstance().getApplicationContext(),
                        BackupMobileDataService.class);
                // The hardware id comes from backup preferences at run time and travels as the
                // extra_hardware_id extra.
                intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
                intent.setAction("com.wellelia.cloud.action.BACKUP_SMS");
                ArsCloudApplication.getInstance().getApplicationContext().startService(intent);
            }
        });
    }
}
