/*
 * Keeps a single process-wide DiskLruCache of image bytes, one value per entry, in an image folder
 * under the app's cache directory. getInstance creates it lazily and builds a new one whenever the
 * current cache failed to open, was closed, or was dropped by delete. put copies a file into an
 * entry and commits or aborts it, get opens a stream on a stored value, and contains looks up the
 * key derived through UrlFetcher. The static temp-directory helpers work on a separate tmp folder
 * that the cache entries do not use. Every IOException here is printed and swallowed, so callers
 * see null, false or nothing instead of an exception.
 */
package com.wellelia.cloud.image;

import android.content.Context;
import android.os.Environment;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.glide.UrlFetcher;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.util.FileUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageDiskCache {

    /**
     * Stays null when opening fails; isClosed then reports closed, so the next getInstance tries
     * again.
     */
    private DiskLruCache diskCache = null;

    private static ImageDiskCache instance;

    private ImageDiskCache(String dirName, long maxSize) {
        try {
            File dir = buildCacheDir(ArsCloudApplication.getInstance(), dirName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // App version 0 and one value per entry; with the Long.MAX_VALUE limit from
            // getInstance, size-based eviction effectively never happens.
            diskCache = DiskLruCache.open(dir, 0, 1, maxSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static ImageDiskCache getInstance() {
        // The outer test skips the lock on the usual path; the inner test stops two threads that
        // both saw no open cache from each building one.
        if (instance == null || instance.isClosed()) {
            synchronized (ImageDiskCache.class) {
                if (instance == null || instance.isClosed()) {
                    instance = new ImageDiskCache("image", Long.MAX_VALUE);
                }
            }
        }
        return instance;
    }

    private File buildCacheDir(Context context, String uniqueName) {
        // Mounted or non-removable storage uses the external cache dir, falling back to this user
        // dir when that is null; otherwise the internal cache dir is used.
        String cachePath = PathUtils.getCurrentUserDir();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                cachePath = context.getExternalCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    public static File getTempDir() {
        String cachePath = null;
        // Same storage test as buildCacheDir, but rooted in the app's files directory instead of
        // its cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            if (ArsCloudApplication.getInstance().getExternalFilesDir(null) != null) {
                cachePath = ArsCloudApplication.getInstance().getExternalFilesDir(null)
                        .getPath();
            }
        } else {
            cachePath = ArsCloudApplication.getInstance().getFilesDir().getPath();
        }
        return new File(cachePath + File.separator + "tmp");
    }

    /**
     * A null diskCache counts as closed, so getInstance rebuilds it.
     */
    private boolean isClosed() {
        return diskCache == null || diskCache.isClosed();
    }

    public synchronized void put(String url, File temp) {
        DiskLruCache.Editor snapshot = null;
        InputStream is = null;
        BufferedOutputStream os = null;
        boolean success = true;
        try {
            snapshot = diskCache.edit(url);
            is = new BufferedInputStream(new FileInputStream(temp));
            os = new BufferedOutputStream(snapshot.newOutputStream(0));
            int b = 0;
            // Copies one byte at a time; the buffered streams on both sides keep this from
            // touching the file for each byte.
            while ((b = is.read()) != -1) {
                os.write(b);
            }
            os.flush();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {

            // commit the entry, or abort it after an I/O error
            if (snapshot != null) {
                try {
                    // Commit only after the whole copy and flush succeeded; abort discards the
                    // partly written value so get does not return it.
                    if (success) {
                        snapshot.commit();
                    } else {
                        snapshot.abort();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean contains(String url) {
        try {
            // A non-null snapshot means an entry exists under the key that getKey derives from
            // url.
            return diskCache.get(getKey(url)) != null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized InputStream get(String url) {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(url);
            if (snapshot != null) {
                // Streams the entry's single value at index 0; closing it is left to the caller.
                return snapshot.getInputStream(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public synchronized void flush() {
        try {
            diskCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getSize() {
        // Bytes currently stored, as counted by DiskLruCache.
        return diskCache.size();
    }

    public String getKey(String url) {
        return UrlFetcher.buildCacheKey(url);
    }


    public long getDiskSize() {
        // Measures the tmp folder from getTempDir, not the DiskLruCache directory.
        return FileUtils.folderSize(getTempDir());
    }

    public void clearDiskDir() {
        FileUtils.deleteRecursively(getTempDir());
    }

    public synchronized boolean delete() {
        try {
            diskCache.delete();
            // Clearing the instance makes the next getInstance open a fresh cache in the same
            // folder.
            instance = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
