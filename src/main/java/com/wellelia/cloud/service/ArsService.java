/*
 * A sticky service that, on each start while logged in, adds the current device's preview folder
 * to the FileWatcher singleton and queues an MQTT reconnect on its own single worker thread.
 * Stopping it stops every watch. When no one is logged in, it stops itself without touching
 * either.
 */
package com.wellelia.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.observer.FileWatcher;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.Logger2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs beside the main screen while an account is signed in, so the app keeps its push channel:
 * every start (each time the main screen is created) brings the MQTT connection back if it was
 * lost. It also keeps the file watcher on the box's preview folders, so that a copy a phone app
 * saves back into one goes up to the box; each start (also when a preview copy is opened) adds
 * the folders that came since.
 */
public class ArsService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final FileWatcher fileWatcher = FileWatcher.getInstance();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppPreferences.getInstance().isLoggedIn()) {
            // stopSelf(startId) stops the service only if no newer start has arrived since, so a
            // later start that finds the user logged in keeps it running.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The preview folder depends on the user id and the selected device, so it is watched only
        // once a PCS id exists.
        if (AccountPreferences.getInstance().hasPcsId()) {
            fileWatcher.startWatching(PathUtils.getPreviewDir(AccountPreferences.getInstance().getUserId(),
                    BackupPreferences.getInstance().getDevice().id), true);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("ArsService ==== MQTT reconnect");
                ArsMQTTClient.getInstance().reconnect();
            }
        });
        // A sticky restart comes with a null intent, which this method never reads, so the restart
        // behaves the same.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        fileWatcher.stopAll();
        executor.shutdown();
        super.onDestroy();
    }
}
