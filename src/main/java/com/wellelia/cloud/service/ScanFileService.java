/*
 * Walks every storage volume on the worker thread of ArsIntentService, collects files by media
 * type and hands them to MediaRepository in one batch. onHandleIntent makes a fresh result list,
 * and scanStorages works out the cutoff time and the volumes. For each existing volume root,
 * scanDirectory then fills the list breadth first. After saving, a ScanCompleteEvent is posted on
 * RxBus so listeners know the scan ended. The results field is shared between these calls, so
 * scanDirectory must only run after onHandleIntent has set it.
 */
package com.wellelia.cloud.service;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.cache.db.dao.MediaRepository;
import com.wellelia.cloud.domain.StorageInfo;
import com.wellelia.cloud.event.ScanCompleteEvent;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.service.ars.ArsIntentService;
import com.wellelia.cloud.util.FileUtils;
import com.wellelia.cloud.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 扫描所有存储卷中文件的Service
 *
 */
public class ScanFileService extends ArsIntentService
{
    private MediaRepository indexer;
    private String tag = ScanFileService.class.getSimpleName();
    private List<File> results;

    public ScanFileService()
    {
        super("ScanFileService");
    }

    public ScanFileService(String name)
    {
        super(name);
    }

    private void scanStorages()
    {
        long index_time = 0;
        ContentResolver cr = getContentResolver();

        // Asks the media store for the newest DATE_MODIFIED among external files with MIME type
        // text/plain. That column holds seconds, hence the multiplication by 1000 to compare with
        // File.lastModified milliseconds.
        Cursor cursor = cr.query(MediaStore.Files.getContentUri("external"),
                new String[] { "MAX(" + MediaStore.Files.FileColumns.DATE_MODIFIED + ")" },
                MediaStore.Files.FileColumns.MIME_TYPE + " = ? ",
                new String[] { "text/plain" },
                null);
        
        if (null != cursor && cursor.moveToNext()) 
        {
            long time = cursor.getLong(cursor.getColumnIndex("MAX(" + MediaStore.Files.FileColumns.DATE_MODIFIED + ")"));
            index_time = time * 1000; 
            cursor.close();
        }
        // With no such row, or a maximum of 0, the cutoff falls back to the current time, so only
        // files modified after this moment would pass the lastModified test.
        if (index_time == 0)
        {
            index_time = System.currentTimeMillis();
        }
        
        // Volumes whose root path does not exist are skipped.
        for (StorageInfo storageInfo : FileUtils.getStorageVolumes(this))
        {
            File dir = new File(storageInfo.getPath());
            if (dir.exists())
            {
                scanDirectory(dir, index_time);
            }
        }
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        long beginTime = System.currentTimeMillis();

        if (indexer == null)
        {
            indexer = new MediaRepository();
        }
        // A fresh list for each intent, so files found by an earlier run are never passed to
        // saveFiles again.
        results = new ArrayList<File>(); 
        
        scanStorages();

        Logger2.debug("--------------扫描耗时：" + (System.currentTimeMillis() - beginTime));

        // Everything gathered is saved in one call after the whole walk, so nothing is stored if
        // scanStorages throws.
        indexer.saveFiles(results);
        
        RxBus.getInstance().post(new ScanCompleteEvent());
    }

    public void scanDirectory(File d, long startTime) 
    {
        // Only the starting directory is checked for being hidden or dot-prefixed. Subdirectories
        // met later are queued whatever their names.
        if (!d.exists() || d.isHidden() || d.getName().startsWith("."))
        {
            return;
        }
        
        // Queue of directories still to list. Taking from the front and adding at the back gives a
        // breadth-first walk, and a directory whose listFiles returns null is simply skipped.
        LinkedList<File> toBeScan = new LinkedList<File>();
        File[] fileList = d.listFiles();
        if (fileList == null)
        {
            return;
        }
        MediaTypes.MediaType mediaType;
        
        // first ,add all files in root path
        for (int i = 0; i < fileList.length; i++) {
            
            if (fileList[i].isDirectory()) {
                
                toBeScan.add(fileList[i]);
                
            } else {
                
                mediaType = MediaTypes.getMediaType(fileList[i].getAbsolutePath());
                
                // Files typed doc, rar or unknow are collected whatever their modification time,
                // except paths ending in .log. For example, notes.txt is added if MediaTypes types
                // it doc, while app.log never is.
                if (mediaType == MediaTypes.MediaType.doc || mediaType == MediaTypes.MediaType.rar || mediaType == MediaTypes.MediaType.unknow)
                {
                    if (!fileList[i].getAbsolutePath().endsWith(".log"))
                    {
                        results.add(fileList[i]);
                    }
                }
                else if (fileList[i].lastModified() > startTime)
                {
                    switch (mediaType)
                    {
                        default:
                            break;
                    }
                }
            }
        }

        // second,add all files in sub path
        while (!toBeScan.isEmpty()) 
        {
            File folder = toBeScan.removeFirst();
            File[] files = folder.listFiles();
            if (files == null)
            {
                continue;
            }
            for (int i = 0; i < files.length; i++) {

                if (files[i].isDirectory()) {
                    toBeScan.add(files[i]);
                } else {
                    mediaType = MediaTypes.getMediaType(files[i].getAbsolutePath());

                    if (mediaType == MediaTypes.MediaType.doc || mediaType == MediaTypes.MediaType.rar || mediaType == MediaTypes.MediaType.unknow)
                    {
                        if (!files[i].getAbsolutePath().endsWith(".log"))
                        {
                            results.add(files[i]);
                        }
                    }
                    else if (files[i].lastModified() > startTime)
                    {
                        switch (mediaType)
                        {
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger2.info("ScanFileService destroy");
    }

}
