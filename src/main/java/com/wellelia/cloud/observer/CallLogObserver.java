/*
 * Reacts to content change notifications by starting BackupMobileDataService with the call-log
 * backup action, but only when the user is logged in and has a pcs id. The service is started
 * directly inside onChange, not posted through the handler.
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

public class CallLogObserver extends ContentObserver {

    private Handler handler;

    public CallLogObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger2.debug("calllog change-----------------");
        // Checked per notification; when either fails the change is dropped, not kept for later.
        if (!AppPreferences.getInstance().isLoggedIn()) {
            return;
        }
        if (!AccountPreferences.getInstance().hasPcsId()) {
            return;
        }
        Intent intent = new Intent(ArsCloudApplication.getInstance().getApplicationContext(),
                BackupMobileDataService.class);
        // The hardware id is read from backup preferences at the moment of the change.
        intent.putExtra("extra_hardware_id", BackupPreferences.getInstance().getHardwareId());
        intent.setAction("com.wellelia.cloud.action.BACKUP_CALLLOG");
        ArsCloudApplication.getInstance().getApplicationContext().startService(intent);
    }
}
