/*
 * Keeps one FileObserver per watched directory, keyed by path, and turns their events into backup
 * and upload work. startWatching and stopAll add and remove observers under the object's lock, and
 * each WatchObserver joins its directory to the event's relative name before calling onFileEvent.
 * Modify, create, attribute and moved-in events schedule a delayed start of the enabled backup
 * services, and a file moved into the preview folder is also submitted for upload.
 */
package com.wellelia.cloud.observer;

import android.content.Intent;
import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.service.BackupAlbumService;
import com.wellelia.cloud.service.BackupAudioService;
import com.wellelia.cloud.service.BackupFileService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UiUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class FileWatcher {

    private static final FileWatcher instance = new FileWatcher();

    /** The app's watcher: the backup services add the backed-up folders, ArsService the preview folders. */
    public static FileWatcher getInstance() {
        return instance;
    }

    /**
     * Holding the observers keeps them reachable; a FileObserver that is garbage-collected stops
     * delivering events.
     */
    private Map<String, FileWatcher.WatchObserver> observers = new HashMap<>();
    /**
     * ALL_EVENTS, so each observer reports every event kind and onFileEvent picks the ones it acts
     * on.
     */
    private int eventMask = FileObserver.ALL_EVENTS;

    /**
     * Does nothing unless the user is logged in and has a pcs id.
     */
    private void scheduleBackup(File file) {
        if (!AppPreferences.getInstance().isLoggedIn()) {
            Logger2.write("backup 未登录公有云：", "不处理监听事件");
            return;
        }
        if (!AccountPreferences.getInstance().hasPcsId()) {
            Logger2.write("backup 未登录私有云：", "不处理监听事件");
            return;
        }

        // Flags and hardware id are captured now, so a setting changed during the delay does not
        // affect this run.
        final String hardwareId = BackupPreferences.getInstance().getHardwareId();
        final boolean backupAudio = BackupPreferences.getInstance().isAutoBackupMusic();
        final boolean backupAlbum = BackupPreferences.getInstance().isAutoBackupAlbum();
        final boolean backupFile = BackupPreferences.getInstance().isAutoBackupFile();

        // Debounce: each event cancels everything pending on the shared main handler and restarts
        // the 3000 ms delay, so events at 0, 1000 and 2500 ms start the services once, at 5500 ms;
        // other work posted there is cancelled too.
        ArsCloudApplication.getMainHandler().removeCallbacksAndMessages(null);
        ArsCloudApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (backupAudio) {
                    Intent intent = new Intent(ArsCloudApplication.getInstance(), BackupAudioService.class);
                    intent.putExtra("extra_hardware_id", hardwareId);
                    ArsCloudApplication.getInstance().startService(intent);
                }
                if (backupAlbum) {
                    Intent intent = new Intent(ArsCloudApplication.getInstance(), BackupAlbumService.class);
                    intent.putExtra("extra_hardware_id", hardwareId);
                    ArsCloudApplication.getInstance().startService(intent);
                }
                if (backupFile) {
                    Intent intent = new Intent(ArsCloudApplication.getInstance(), BackupFileService.class);
                    intent.putExtra("extra_hardware_id", hardwareId);
                    ArsCloudApplication.getInstance().startService(intent);
                }
            }
        }, 3000);
    }

    /**
     * 停止监听
     */
    public synchronized void stopAll() {
        if (observers == null) {
            return;
        }
        for (String path : observers.keySet()) {
            observers.get(path).stopWatching();
            Log.i("FileObserver", "stop watching: " + path);
        }
        // Clearing lets a later startWatching recreate observers for these paths, since it only
        // skips keys still present.
        observers.clear();
    }

    /**
     * 文件事件处理回调方法
     */
    public void onFileEvent(int event, String path) {
        // Masking drops flag bits such as the directory flag, so creating a subdirectory still
        // matches CREATE.
        int action = event & FileObserver.ALL_EVENTS;
        File file = new File(path);
        // Only MODIFY, CREATE, ATTRIB and MOVED_TO lead to work; the other cases only log.
        switch (action) {
            // 数据被写入一个监视对象
            case FileObserver.MODIFY:
                scheduleBackup(file);
                Log.w("FileObserver", "MODIFY: " + path);
                Log.w("FileObserver", "MODIFY TIME: " + new File(path).lastModified());
                Logger2.write("FileObserver MODIFY:", path);
                break;
            // 文件删除事件
            case FileObserver.DELETE:
                Log.w("FileObserver", "DELETE: " + path);
                Logger2.write("FileObserver DELETE:", path);
                break;

            // 文件创建事件
            case FileObserver.CREATE:
                scheduleBackup(file);
                Log.w("FileObserver", "CREATE: " + path);
                Logger2.write("FileObserver CREATE:", path);
                break;

            // 删除作为监视对象的文件
            case FileObserver.DELETE_SELF:
                Log.w("FileObserver", "DELETE_SELF: " + path);
                break;

            // 文件属性被修改，如chmod、chown、touch等
            case FileObserver.ATTRIB:
                scheduleBackup(file);
                Log.i("FileObserver", "ATTRIB: " + path);
                Logger2.write("FileObserver ATTRIB:", path);
                break;

            // 重名命作为监听的文件
            case FileObserver.MOVE_SELF:
                Log.w("FileObserver", "MOVE_SELF: " + path);
                break;

            // 将文件移出监听目录
            case FileObserver.MOVED_FROM:
                Log.w("FileObserver", "MOVED_FROM: " + path);
                break;
            case FileObserver.MOVED_TO:
                Log.w("FileObserver", "MOVED_TO: " + path);
                Logger2.write("FileObserver MOVED_TO:", path);
                if (!AppPreferences.getInstance().isLoggedIn()) {
                    return;
                }
                if (!AccountPreferences.getInstance().hasPcsId()) {
                    return;
                }
                // Only an existing regular file counts; each such file also schedules a backup,
                // whether or not it lies in the preview folder.
                if (!file.isDirectory() && file.exists()) {
                    // Built from the current user id and backup device, so it is recomputed for
                    // each event.
                    String previewPath = PathUtils.getPreviewDir(AccountPreferences.getInstance().getUserId(),
                            BackupPreferences.getInstance().getDevice().id);
                    if (file.getAbsolutePath().startsWith(previewPath)) {
                        Log.i("FileObserver", "upload: " + path);
                        // The parent folder's name is looked up in the preview store, e.g. a file
                        // in folder X uses the id stored for X; no id means only a toast.
                        String dirName = file.getParentFile().getName();
                        String dirId = Transmitter.getInstance().getDataStore()
                                .getPreviewDao().findFolderPath(dirName);
                        if (!TextUtils.isEmpty(dirId)) {
                            LocalFileItem item = new LocalFileItem(dirId, file.getAbsolutePath());
                            Transmitter.getInstance().getDispatcher().submit(item);
                        } else {
                            UiUtil.showShortToast("未匹配到回传目录，不执行回传");
                        }
                    }
                    // 触发备份
                    scheduleBackup(file);
                }
                break;

            default:
                // just ignore
                break;
        }
    }

    /**
     * FileObserver 不会递归监听子目录，因此预先扫描整个目录树，并在发现的每个子目录上设置一个仅单级的 FileObserver。
     *
     * @param path      开始监听的目录
     * @param recursive 是否递归监听子目录
     */
    public synchronized void startWatching(String path, boolean recursive) {
        // Missing, non-directory or hidden roots are skipped, and nothing is watched.
        File root = new File(path);
        if (!root.exists() || !root.isDirectory()) {
            return;
        }
        if (root.isHidden()) {
            return;
        }
        // Breadth-first walk: each pass polls one directory and queues its visible subdirectories;
        // only hasNext is called, which for a LinkedList compares against the current size, so it
        // runs until the queue empties. For /a holding b and .c, with b holding d, /a, /a/b and
        // /a/b/d get observers and .c's subtree is skipped.
        if (recursive) {
            LinkedList<String> dirs = new LinkedList<String>();
            dirs.offer(path);
            for (Iterator<String> iterator = dirs.iterator(); iterator.hasNext(); ) {
                String dirPath = dirs.poll();
                File dir = new File(dirPath);
                final File[] files = dir.listFiles();
                // listFiles gives null for an unreadable directory, which is still watched but
                // adds no children.
                if (files != null) {
                    for (File file : files) {
                        if (!file.exists() || !file.isDirectory()) {
                            continue;
                        }
                        if (file.isHidden()) {
                            continue;
                        }
                        dirs.offer(file.getAbsolutePath());
                    }
                }
                // Paths already watched are left alone, so repeated calls add only new
                // directories; keys are exact strings, the root as passed and subdirectories as
                // absolute paths.
                if (!observers.containsKey(dirPath)) {
                    WatchObserver observer = new WatchObserver(dirPath, eventMask);
                    observer.startWatching();
                    observers.put(dirPath, observer);
                }
            }
        } else {
            if (!observers.containsKey(path)) {
                WatchObserver observer = new WatchObserver(path, eventMask);
                observer.startWatching();
                observers.put(path, observer);
            }
        }
    }

    public class WatchObserver extends FileObserver {

        /**
         * The watched directory, used to rebuild full paths from the relative names FileObserver
         * reports.
         */
        String path;

        public WatchObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Events without a relative name, such as some about the watched directory itself, are
            // dropped here.
            if (path == null) {
                return;
            }
            // E.g. /sdcard/DCIM with name a.jpg yields /sdcard/DCIM/a.jpg; onFileEvent then runs
            // on FileObserver's own thread, not the main thread.
            String fullPath = this.path + "/" + path;
            FileWatcher.this.onFileEvent(event, fullPath);
        }

        @Override
        public void startWatching() {
            super.startWatching();
            Logger2.debug("FileObserver startWatching--------" + path);
            Logger2.write("FileObserver startWatching:", path);
        }

        @Override
        public void stopWatching() {
            super.stopWatching();
            Logger2.debug("FileObserver stopWatching--------" + path);
            Logger2.write("FileObserver stopWatching:", path);
        }
    }
}
