/*
 * Manages a queue of RemoteFileItem transfers held in a DownloadPool and reports their state to
 * StatsListeners. The public control methods run their work through the inherited execute,
 * changing flags in the host's local store and then the pool. The pool reports back through
 * uploadListener. That listener writes names, failures and finish times to the local store and
 * broadcasts each change on the main thread through CallbackBroadcaster. computeSpeed is called
 * repeatedly and compares successive progress snapshots to derive per-item rates.
 */
package com.wellelia.cloud.transfer2;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.download.listener.DownloadListener;
import com.wellelia.cloud.download.task.DownloadHandle;
import com.wellelia.cloud.transfer.listener.FileListener;
import com.wellelia.cloud.transfer.listener.StatsListener;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.download.queue.DownloadPool;
import com.wellelia.cloud.log.MediaStoreInserter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadManager extends AsyncExecutor<RemoteFileItem> {

    private final DownloadPool scheduler;

    private final CallbackBroadcaster broadcaster;

    private Transmitter host;

    private HashMap<String, Long> lastProgress;

    public UploadManager(Transmitter host) {

        this.host = host;
        // The pool receives this manager as a back-reference.
        this.scheduler = new DownloadPool(this, 5);
        this.broadcaster = new CallbackBroadcaster();
    }

    public Transmitter getHost() {

        return host;
    }

    @Override
    public void notifyListeners() {

        // Each StatsListener receives onReset.
        broadcaster.notifyReset();
    }

    /**
     * The item's flag is cleared before the pool refreshes. With mobile sync disallowed, the flag
     * stays cleared but nothing restarts.
     */
    public void resumeTask(final RemoteFileItem newItem) {

        execute(new Runnable() {

            @Override
            public void run() {

                getHost().getLocalStore().updateFlag(newItem.getId(), false);

                if (getHost().canSyncOnMobile()) {

                    scheduler.refresh();

                }
            }
        });
    }

    /**
     * The flag is set along with the given date before the pool stops the transfer by path.
     */
    public void pauseTask(final String path, final long date) {

        execute(new Runnable() {

            @Override
            public void run() {

                getHost().getLocalStore().updateFlagAt(path, true, date);
                scheduler.stopTask(path);
            }
        });
    }

    /**
     * Each item is removed from the pool by its id.
     */
    public void deleteTasks(final List<RemoteFileItem> orphanList) {
        execute(new Runnable() {

            @Override
            public void run() {
                List<String> idlist = new ArrayList<String>();
                for (RemoteFileItem item : orphanList) {

                    String id = item.getId();
                    idlist.add(id);

                    scheduler.deleteTask(id);

                }

            }
        });

    }

    public void addListener(StatsListener listener) {

        broadcaster.addListener(listener);
    }

    /**
     * The FileListener is handed to the pool, not to the broadcaster.
     */
    public void setTaskListener(FileListener listener) {
        scheduler.submit(listener);
    }

    /**
     * Rate = (now - previous) * 1000 / seconds for each key in both snapshots. For example, 1000
     * then 6000 with seconds 5 gives 5000 * 1000 / 5 = 1000000. A drop or no change gives 0. Keys
     * new in this snapshot are left out. A seconds value of 0 throws ArithmeticException once any
     * key matches.
     */
    public void computeSpeed(int seconds) {

        HashMap<String, Long> newMap = scheduler.getProgressMap();

        // The first call only stores a baseline, so nothing is broadcast until the second call.
        if (lastProgress != null) {
            HashMap<String, Long> speedMap = new HashMap<String, Long>();
            for (String key : newMap.keySet()) {
                if (lastProgress.containsKey(key)) {
                    long oldValue = newMap.get(key) > lastProgress.get(key) ? newMap.get(key) - lastProgress.get(key) : 0;
                    long speedValue = oldValue * 1000 / seconds;
                    speedMap.put(key, speedValue);
                }
            }
            broadcaster.notifySpeed(speedMap, newMap);
        }
        // The current snapshot becomes the baseline for the next call.
        lastProgress = newMap;
    }

    public DownloadListener getUploadListener() {

        return uploadListener;
    }

    public void removeListener(StatsListener listener) {

        broadcaster.removeListener(listener);
    }

    public boolean isRunning() {

        return scheduler.isStarted();
    }

    public int getActiveCount() {

        return scheduler.getTaskCount();
    }

    public void stopAll() {

        execute(new Runnable() {

            @Override
            public void run() {

                scheduler.stopAll();
            }
        });
    }

    public void resumeAll() {

        execute(new Runnable() {

            @Override
            public void run() {

                if (getHost().canSyncOnMobile()) {

                    scheduler.refresh();
                }
            }
        });
    }

    public void pauseAll() {

        execute(new Runnable() {

            @Override
            public void run() {

                scheduler.deleteAll();
            }
        });
    }

    private DownloadListener uploadListener = new DownloadListener() {

        @Override
        public void onRenamed(RemoteFileItem upload) {

            // When no host instance exists, the rename is neither stored nor broadcast.
            Transmitter host = Transmitter.peekInstance();

            if (host != null) {

                String unrawPath = upload.getId();
                String uploadTarget = upload.getPath();

                host.getLocalStore().updateName(unrawPath, uploadTarget);

                broadcaster.notifyPair(unrawPath, uploadTarget);
            }
        }

        @Override
        public void onStarted(RemoteFileItem item) {

            Transmitter host = Transmitter.peekInstance();

            if (host != null) {

                String unrawPath = item.getId();

                host.getLocalStore().updateName(unrawPath, item.getPath());

                broadcaster.notifyMessage(unrawPath);
            }
        }

        // Stores the log id, total size, message and current time for the item, then broadcasts
        // onEntry with the same values.
        private void reportFailure(RemoteFileItem fileItem, int logid, String message) {

            Transmitter host = Transmitter.peekInstance();

            if (host != null) {

                String localPath = fileItem.getId();

                host.getLocalStore().updateRecord(localPath, logid, fileItem.getTotalSize(), message, System.currentTimeMillis());

                broadcaster.notifyFailure(localPath, logid, message);
            }
        }

        @Override
        public void onHandleReleased(DownloadHandle dtHandle) {

            // Hands the released handle back to the pool.
            scheduler.onDownloadDone(dtHandle);
        }

        @Override
        public void onFinished(RemoteFileItem fileItem) {
            String path = fileItem.getFile().getAbsolutePath();
            // Image files are added to the media store before the host check, so this happens even
            // when no host exists.
            if (MediaTypes.getMediaType(path) == MediaTypes.MediaType.image) {
                MediaStoreInserter.insertIntoMediaStore(ArsCloudApplication.getInstance(), path);
            }
            Transmitter host = Transmitter.peekInstance();

            if (host != null) {

                String localPath = fileItem.getId();
                long date = System.currentTimeMillis();
                // The same timestamp is set on the item, stored by markFinished and broadcast, so
                // all three agree.
                fileItem.setTransferred(date);
                RemoteFileItem deleteStub = host.getLocalStore().markFinished(localPath, date);

                broadcaster.notifyChanged(localPath, date, fileItem, deleteStub);
            }
        }

        @Override
        public void onError(RemoteFileItem fileItem, String exception) {

            // Every error is recorded under log id -99, with the exception text as the message.
            reportFailure(fileItem, -99, exception);
        }
    };

}
