/*
 * Lists the non-hidden entries of one directory on a background thread. loadInBackground calls
 * loadFiles, which passes the stored path to the static listFiles, and BaseLoader caches the list
 * between starts.
 */
package com.wellelia.cloud.loader;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 异步读取File列表
 * @ClassName: FileManagerFileListLoader
 */
public class FileManagerFileListLoader extends BaseLoader {

    private String path;

    public FileManagerFileListLoader(Context context, String dirPath) {
        super(context);
        this.path = dirPath;
    }

    @Override
    public Object loadInBackground() {
        return loadFiles();
    }

    /**
     * Static, so it can be called without a loader. A missing path or a plain file yields an empty
     * list, and entries come back in File.listFiles order, which is not sorted.
     */
    public static List<File> listFiles(String dirPath) {
        List<File> files = new ArrayList<>();
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] tempList = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden();
                }
            });
            // listFiles returns null when the directory cannot be read
            if (tempList != null) {
                for (File f : tempList) {
                    files.add(new File(f.getAbsolutePath()));
                }
            }
        }

        return files;
    }

    public List<File> loadFiles() {
        return listFiles(path);
    }
}
