/*
 * Android service that owns the video file server thread on FILE_SERVER_PORT while the service
 * lives. onCreate and onStartCommand both call startServer, which only creates a thread when none
 * exists and holds the instance lock while doing so. The anonymous subclass clears the field when
 * the thread stops on its own, so a later start command builds a fresh server.
 */
package com.wellelia.cloud.fileserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FileService extends Service {

    private FileServerThread server;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
    }

    /**
     * Synchronized because the server thread calls it through onServerStopped, while start and
     * stop run on the main thread.
     */
    private synchronized void clearServer() {
        server = null;
    }

    public synchronized void startServer() {
        if (server == null) {
            server = new FileServerThread(3, FileServerUtil.FILE_SERVER_PORT) {
                @Override
                protected void onServerStopped() {
                    clearServer();
                }
            };
            server.start();
        }
    }

    public synchronized void stopServer() {
        if (server != null) {
            server.shutdown();
            clearServer();
        }
    }
}
