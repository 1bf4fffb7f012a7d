/*
 * Adds a single file to the system media library on the worker thread of ArsIntentService. Each
 * intent's "path" extra is handled in three steps. A MediaScannerConnection is connected once, and
 * the thread blocks on a shared semaphore until the connection callback releases it. Then a scan
 * is requested, and the thread blocks again until onScanCompleted releases it. The connection is
 * kept across intents and disconnected in onDestroy.
 */
package com.wellelia.cloud.service;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.util.Logger2;

import java.util.concurrent.Semaphore;

/**
 * Media扫描服务，用于将个别文件加入到Media库中。
 */
public class MediaScannerService extends ArsIntentService
{

    private MediaScannerConnection scanner;
    /**
     * Starts with no permits. Each callback adds one, and onHandleIntent takes one after connect
     * and one after each scan, so callbacks and waits stay paired.
     */
    private Semaphore semaphore;

    public MediaScannerService()
    {
        super("MediaScannerService");
    }

    public MediaScannerService(String name)
    {
        super(name);
    }

    private void scanPath(String path) {
        if (path != null)
        {
            scanner.scanFile(path, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        String path = null;
        if (intent != null)
        {
            path = intent.getStringExtra("path");
        }
        
        if (semaphore == null)
        {
            semaphore = new Semaphore(0);
        }
        
        if (scanner == null)
        {
            scanner = new MediaScannerConnection(ArsCloudApplication.getInstance(),
                new MediaScannerConnection.MediaScannerConnectionClient()
                {

                    @Override
                    public void onMediaScannerConnected()
                    {
                        semaphore.release();
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri)
                    {
                        Logger2.info("MediaScannerService path:" + path);
                        Logger2.info("MediaScannerService uri:" + uri);
                        semaphore.release();
                    }
                });
        }
        
        // Connecting only when not already connected gives one pending permit per connect. A later
        // intent reuses the live connection and skips this wait.
        if (!scanner.isConnected())
        {
            scanner.connect();

            try
            {
                semaphore.acquire();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        // An intent without a path still opens the connection but requests no scan, so there is no
        // second wait.
        if (path == null)
        {
            return;
        }
        scanPath(path);
        
        try
            {
                semaphore.acquire();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scanner != null)
        {
            if (scanner.isConnected())
            {
                scanner.disconnect();
            }
        }
    }

}
