package com.wellelia.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wellelia.cloud.arscommonlib.ArsMQTTClient;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.Logger2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs beside the main screen while an account is signed in, so the app keeps its push channel:
 * every start (each time the main screen is created) brings the MQTT connection back if it was
 * lost.
 */
public class ArsService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppPreferences.getInstance().isLoggedIn()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("ArsService ==== MQTT reconnect");
                ArsMQTTClient.getInstance().reconnect();
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
