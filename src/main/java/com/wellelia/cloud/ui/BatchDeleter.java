/*
 * Runs batch start, pause and delete actions over four transfer lists, each backed by its own pair
 * of controller and store: the upload manager with the local store, DownloadManager with the task
 * DAO, the sync controller with the task store, and the upload-package DownloadManager with the
 * upload DAO. Each public method shows a non-cancelable loading dialog, does the controller and
 * store work inside a Flowable map on the RxJava io scheduler, then switches to the main thread to
 * dismiss the dialog. Start and pause actions then always call Callback2.onComplete. Delete
 * actions call it only when the store reports success, and otherwise show the delete_failed toast.
 * Start actions, and most selected-item pause actions, change store flags between a pause call and
 * a resume call on the controller. Delete actions that take fileToo also remove local files
 * through deleteFile and deleteFileOrFallback.
 */
package com.wellelia.cloud.ui;

import android.support.v4.app.FragmentActivity;

import com.wellelia.cloud.R;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.cache.DownloadCacheManager;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.upload.cache.UploadDbManager;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so calls share no state here and only meet through the singletons they use.
 * Each method must be called on the main thread, because it shows the dialog through the
 * activity's fragment manager before any thread switch happens.
 */
public class BatchDeleter {

    /**
     * Clears the pause on every local-store record. The map always returns true, so the callback
     * fires once the work is done, whatever the store did.
     */
    public static void startAllTasks(FragmentActivity activity, Callback2 callback) {
        // Both cancel switches are off, so neither back nor a touch outside can close the dialog
        // while the work runs. The subscriber's dismiss is the only place it goes away.
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // The 0 only triggers the chain and is never read. The first observeOn moves the map onto
        // an io thread. The second brings the result back to the main thread, where the dialog and
        // callback can be used.
        Flowable.just(0)
            .observeOn(Schedulers.io())
            .map(new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer value) throws Exception {
                    // The store is changed only while the manager is paused, and resumeAll comes
                    // after every record has been cleared. The manager therefore resumes against
                    // the updated flags, not a half-changed store.
                    Transmitter.getInstance().getUploadManager().pauseAll();
                    Transmitter.getInstance().getLocalStore().setPaused(false);
                    Transmitter.getInstance().getUploadManager().resumeAll();

                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    // Runs on the main thread after the io work has finished. The dialog closes
                    // before the callback, so the callback starts with no loading dialog showing.
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Resumes only chosen local-store records. An empty list still runs the pauseAll and resumeAll
     * bracket and still fires the callback.
     */
    public static void startSelectedTasks(FragmentActivity activity,
                                           List<RemoteFileItem> selectedItems,
                                           Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // selectedItems must not be null, because RxJava's Flowable.just throws
        // NullPointerException for a null item.
        Flowable.just(selectedItems)
            .observeOn(Schedulers.io())
            .map(new Function<List<RemoteFileItem>, Boolean>() {
                @Override
                public Boolean apply(List<RemoteFileItem> remoteFileItems) throws Exception {
                    // Every upload is paused, not only the selection, so the per-item flag writes
                    // below happen with the manager idle.
                    Transmitter.getInstance().getUploadManager().pauseAll();

                    // delete selected if item is paused
                    for (RemoteFileItem  item : remoteFileItems) {
                        // Only items that are paused and whose state is not 1 get their flag
                        // cleared. For example, a paused item in state 2 is cleared, while a
                        // running item, or any item in state 1, is left as it is.
                        if(item.getState() != 1
                                && item.isPaused()) {
                            Transmitter.getInstance().getLocalStore().updateFlag(item.getId(), false);
                        }
                    }

                    // Resuming after the loop lets the manager pick up every cleared flag at once.
                    Transmitter.getInstance().getUploadManager().resumeAll();
                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Removes every local-store record after stopping the upload manager. The local files of the
     * records are removed first, in batches of 5000, and then the rows go in one removeAll call.
     * fileToo chooses how much of each item's files is removed.
     */
    public static void deleteAllItems(FragmentActivity activity, boolean fileToo, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        // The dialog is set up the same way as in the start methods, only with the two cancel
        // calls in the other order, which has no effect on the result.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(fileToo)
            .observeOn(Schedulers.io())
            .map(new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(Boolean param) throws Exception {
                    // stopAll, not pauseAll, is used here, and nothing is resumed afterwards,
                    // since the records are about to be removed.
                    Transmitter.getInstance().getUploadManager().stopAll();

                    // Counts the rows read so far, and is used as the start of the next batch.
                    int offset = 0;
                    List<RemoteFileItem> deleteList;
                    while (true) {
                        // No rows are removed inside the loop, so moving offset forward by each
                        // batch's size pages through an unchanged store. With 12,000 records the
                        // batches hold 5000, 5000 and 2000, and a fourth read at offset 12,000
                        // comes back empty and ends the loop.
                        deleteList = Transmitter.getInstance().getLocalStore()
                            .queryRange(offset, 5000);
                        offset += deleteList.size();

                        // When fileToo is true, deleteFileOrFallback removes the item's own file,
                        // or its derived path if that fails. When it is false, only the derived
                        // path from deleteFile is removed and the item's file is kept.
                        if (param) {
                            for (RemoteFileItem item: deleteList) {
                                // The boolean from each file removal is not used. Only removeAll's
                                // result decides what the user sees.
                                deleteFileOrFallback(item.getFile());
                            }
                        } else {
                            for (RemoteFileItem item: deleteList) {
                                deleteFile(item.getFile());
                            }
                        }

                        // The check comes after the file loops, so the last non-empty batch is
                        // fully handled. An empty batch has nothing to delete, so ending on it
                        // loses no work.
                        if (deleteList.size() <= 0) {
                            break;
                        }

                    }

                    // removeAll runs only after every batch has been walked. Its boolean becomes
                    // the param that the subscriber tests.
                    return Transmitter.getInstance().getLocalStore().removeAll();
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean param) throws Exception {
                    dialog.dismiss();
                    // On false the dialog is still dismissed, but the callback is not called and
                    // the delete_failed toast is shown instead.
                    if (param) {
                        callback.onComplete();
                    } else {
                        UiUtil.showShortToastRes(R.string.delete_failed);
                    }
                }
            });
    }

    /**
     * Removes only the chosen records, in this order: upload tasks, then files, then store rows.
     * fileToo has the same meaning as in deleteAllItems.
     */
    public static void deleteSelectedItems(FragmentActivity activity, boolean fileToo,
                                           List<RemoteFileItem> selectedItems,
                                           Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // A null selectedItems fails in Flowable.just. An empty list deletes nothing, and the
        // callback depends on what deleteRecords returns for it.
        Flowable.just(selectedItems)
            .observeOn(Schedulers.io())
            .map(new Function<List<RemoteFileItem>, Boolean>() {
                @Override
                public Boolean apply(List<RemoteFileItem> remoteFileItems) throws Exception {
                    // The manager's tasks for the selection are dropped before their files are
                    // removed. Nothing is paused or resumed around this call.
                    Transmitter.getInstance().getUploadManager().deleteTasks(remoteFileItems);

                    // delete file
                    if (fileToo) {
                        for (RemoteFileItem item: remoteFileItems) {
                            deleteFileOrFallback(item.getFile());
                        }
                    } else {
                        for (RemoteFileItem item: remoteFileItems) {
                            deleteFile(item.getFile());
                        }
                    }

                    // The store's answer for the whole selection decides between the callback and
                    // the toast.
                    return Transmitter.getInstance().getLocalStore().deleteRecords(remoteFileItems);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    if (aBoolean) {
                        callback.onComplete();
                    } else {
                        UiUtil.showShortToastRes(R.string.delete_failed);
                    }
                }
            });
    }

    /**
     * The download-side counterpart of startAllTasks, built on DownloadManager and the task DAO.
     * It ends with resumeIfAllowed, so whether downloads actually restart depends on that method's
     * own check, not on this code.
     */
    public static void startAllDownloads(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
            .observeOn(Schedulers.io())
            .map(new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer value) throws Exception {
                    DownloadManager.getInstance().pauseAll();
                    // Clears the pause on every task row while all downloads are paused.
                    DownloadCacheManager.getInstance().getTaskDao().updateAllPause(false);
                    DownloadManager.getInstance().resumeIfAllowed();

                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Only paused (isComplete holds the pause), non-state-1 downloads in the selection are started.
     * The others stay as they are, and the callback fires anyway.
     */
    public static void startSelectedDownloads(FragmentActivity activity, List<TaskInfo> selectedItems,
                                               Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
            .observeOn(Schedulers.io())
            .map(new Function<List<TaskInfo>, Boolean>() {
                @Override
                public Boolean apply(List<TaskInfo> list) throws Exception {
                    // Every download is paused here, not just the selection. This differs from
                    // pauseSelectedRecordItems, which pauses only the chosen tasks.
                    DownloadManager.getInstance().pauseAll();

                    for (TaskInfo  item : list) {
                        if(item.getState() != 1
                                && item.isComplete()) {
                            // The pause is cleared one row at a time by id, only for items that
                            // pass the filter above.
                            DownloadCacheManager.getInstance().getTaskDao().updatePause(item.getId(), false);
                        }
                    }

                    // Restart is left to resumeIfAllowed, as in startAllDownloads.
                    DownloadManager.getInstance().resumeIfAllowed();
                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Removes every download task row. Downloads are paused, not stopped, before the files are
     * removed in batches and the rows are dropped with deleteRows.
     */
    public static void deleteAllDownloadItems(FragmentActivity activity, boolean fileToo, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(fileToo)
            .observeOn(Schedulers.io())
            .map(new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(Boolean param) throws Exception {
                    // pauseAll is the only controller call, and nothing resumes afterwards.
                    DownloadManager.getInstance().pauseAll();

                    int offset = 0;
                    ArrayList<TaskInfo> deleteList;
                    while (true) {
                        // The third argument is built as text from the running offset, giving "0,
                        // 5000" on the first read and "5000, 5000" on the second. Because no rows
                        // are removed in the loop, the batches step through the table as in
                        // deleteAllItems.
                        deleteList = DownloadCacheManager.getInstance().getTaskDao()
                                .queryList(null, null, offset + ", 5000");
                        offset += deleteList.size();

                        // The same fileToo rule as deleteAllItems: true removes the item's file or
                        // its derived path, false removes only the derived path.
                        if (param) {
                            for (TaskInfo item: deleteList) {
                                deleteFileOrFallback(item.getFile());
                            }
                        } else {
                            for (TaskInfo item: deleteList) {
                                deleteFile(item.getFile());
                            }
                        }

                        // An empty batch is the only way out of the loop.
                        if (deleteList.size() <= 0) {
                            break;
                        }

                    }

                    // Success means at least one row was removed. An empty table gives 0 rows, so
                    // the user sees the delete_failed toast instead of the callback.
                    return  DownloadCacheManager.getInstance().getTaskDao().deleteRows(null, null) > 0;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean param) throws Exception {
                    dialog.dismiss();
                    if (param) {
                        callback.onComplete();
                    } else {
                        UiUtil.showShortToastRes(R.string.delete_failed);
                    }
                }
            });
    }

    /**
     * Removes only the chosen download tasks: they are paused, their files are removed, and then
     * their rows are deleted.
     */
    public static void deleteSelectedDownloadItems(FragmentActivity activity, boolean fileToo,
                                                   List<TaskInfo> selectedItems,
                                                   Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
            .observeOn(Schedulers.io())
            .map(new Function<List<TaskInfo>, Boolean>() {
                @Override
                public Boolean apply(List<TaskInfo> remoteFileItems) throws Exception {
                    // Only the selected downloads are paused. The rest keep running, and no resume
                    // follows.
                    DownloadManager.getInstance().pauseTasks(remoteFileItems);

                    // delete file
                    if (fileToo) {
                        for (TaskInfo item: remoteFileItems) {
                            deleteFileOrFallback(item.getFile());
                        }
                    } else {
                        for (TaskInfo item: remoteFileItems) {
                            deleteFile(item.getFile());
                        }
                    }

                    // The DAO's result for the selection decides between the callback and the
                    // toast.
                    return DownloadCacheManager.getInstance().getTaskDao().deleteTasks(remoteFileItems);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    if (aBoolean) {
                        callback.onComplete();
                    } else {
                        UiUtil.showShortToastRes(R.string.delete_failed);
                    }
                }
            });
    }

    /**
     * The sync-controller counterpart of startAllTasks. Every task-store entry has its flag
     * cleared while the controller is paused, then the controller resumes.
     */
    public static void startAllUploads(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
            .observeOn(Schedulers.io())
            .map(new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer value) throws Exception {
                    Transmitter.getInstance().getSyncController().pauseAll();
                    // setFlag(false) touches the whole task store, not a selection.
                    Transmitter.getInstance().getTaskStore().setFlag(false);
                    Transmitter.getInstance().getSyncController().resumeAll();

                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Starts selected uploads only when they are paused and not in state 1, inside a pause/resume
     * bracket on the sync controller.
     */
    public static void startSelectedUploads(FragmentActivity activity, List<LocalFileItem> selectedItems,
                                             Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // An empty list still pauses and resumes the controller and fires the callback.
        Flowable.just(selectedItems)
            .observeOn(Schedulers.io())
            .map(new Function<List<LocalFileItem>, Boolean>() {
                @Override
                public Boolean apply(List<LocalFileItem> list) throws Exception {
                    Transmitter.getInstance().getSyncController().pauseAll();

                    for (LocalFileItem  item : list) {
                        if(item.getState() != 1
                                && item.isPaused()) {
                            // Each matching entry is cleared by id with setBooleanValue(id,
                            // false).
                            Transmitter.getInstance().getTaskStore().setBooleanValue(item.getId(), false);
                        }
                    }

                    // Resumes the controller after every selected entry has been updated.
                    Transmitter.getInstance().getSyncController().resumeAll();
                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Carries out the same steps, on the same DAO, as deleteAllDownloadItems: pause all downloads,
     * remove files in batches of 5000, then delete every row. fileToo has the same meaning.
     */
    public static void deleteAllDownloads(FragmentActivity activity, boolean fileToo, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(fileToo)
            .observeOn(Schedulers.io())
            .map(new Function<Boolean, Boolean>() {
                @Override
                public Boolean apply(Boolean param) throws Exception {
                    DownloadManager.getInstance().pauseAll();

                    int offset = 0;
                    ArrayList<TaskInfo> deleteList;
                    while (true) {
                        // The text argument advances as "0, 5000", then "5000, 5000", and so on,
                        // until a read comes back empty.
                        deleteList = DownloadCacheManager.getInstance().getTaskDao()
                                .queryList(null, null, offset + ", 5000");
                        offset += deleteList.size();

                        if (param) {
                            for (TaskInfo item: deleteList) {
                                deleteFileOrFallback(item.getFile());
                            }
                        } else {
                            for (TaskInfo item: deleteList) {
                                deleteFile(item.getFile());
                            }
                        }

                        if (deleteList.size() <= 0) {
                            break;
                        }

                    }

                    // As in deleteAllDownloadItems, an empty table counts as a failure and brings
                    // up the toast.
                    return  DownloadCacheManager.getInstance().getTaskDao().deleteRows(null, null) > 0;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean param) throws Exception {
                    dialog.dismiss();
                    if (param) {
                        callback.onComplete();
                    } else {
                        UiUtil.showShortToastRes(R.string.delete_failed);
                    }
                }
            });
    }

    /**
     * Builds a second path by passing the absolute path through PathUtils.withTnmpSuffix and
     * removes only that path, never the given file itself. file must not be null. The result is
     * File.delete's: false when nothing exists at that path or it cannot be removed.
     */
    private static boolean deleteFile(File file) {
        String newFileName = PathUtils.withTnmpSuffix(file.getAbsolutePath());
        File tmpFile = new File(newFileName);
        return tmpFile.delete();
    }

    /**
     * Clears the pause on every upload-DAO row while the upload-package DownloadManager is paused,
     * then resumes it. The callback fires unconditionally.
     */
    public static void startAllCache(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
            .observeOn(Schedulers.io())
            .map(new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer value) throws Exception {
                    // The fully qualified name is needed because the imported DownloadManager is
                    // the download-package class.
                    com.wellelia.cloud.upload.DownloadManager.getInstance().pauseAll();
                    UploadDbManager.getInstance().getUploadDao().setAllPaused(false);
                    com.wellelia.cloud.upload.DownloadManager.getInstance().resumeAll();

                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    /**
     * Upload-store counterpart of startSelectedTasks: only paused, non-state-1 entries are
     * started.
     */
    public static void startSelectedCache(FragmentActivity activity, List<MediaItem> selectedItems,
                                           Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // A null list fails in Flowable.just. An empty list still runs the pause and resume and
        // fires the callback.
        Flowable.just(selectedItems)
            .observeOn(Schedulers.io())
            .map(new Function<List<MediaItem>, Boolean>() {
                @Override
                public Boolean apply(List<MediaItem> remoteFileItems) throws Exception {
                    // Every upload is paused, not only the selection.
                    com.wellelia.cloud.upload.DownloadManager.getInstance().pauseAll();

                    // start selected if item is paused
                    for (LocalFileItem  item : remoteFileItems) {
                        // The loop header reads each MediaItem as a LocalFileItem, which compiles
                        // only because MediaItem can be assigned to LocalFileItem. State and pause
                        // are read through that type.
                        if(item.getState() != 1
                                && item.isPaused()) {
                            // setPaused(id, false) clears the pause for each matching row.
                            UploadDbManager.getInstance().getUploadDao().setPaused(item.getId(), false);
                        }
                    }

                    // Resumes once, after every matching row is updated.
                    com.wellelia.cloud.upload.DownloadManager.getInstance().resumeAll();

                    return true;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    dialog.dismiss();
                    callback.onComplete();
                }
            });
    }

    // falls back to the derived path when the file itself can't be deleted
    private static boolean deleteFileOrFallback(File file) {
        // The || short-circuits. If the file itself is removed, the derived path is left
        // untouched. If file.delete() returns false, for example because the file is already gone,
        // deleteFile tries the derived path, and its result becomes the return value.
        return file.delete() || deleteFile(file);
    }

    /**
     * Pauses every local-store record (flag true). The watcher is paused here and not resumed
     * within this method.
     */
    public static void pauseAllRecords(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        // The manager is paused before the store-wide flag is set, so it is not
                        // running while every record changes.
                        Transmitter.getInstance().getUploadManager().pauseAll();
                        // setPaused(true) applies to the whole local store. Later, startAllTasks
                        // clears it again with setPaused(false).
                        Transmitter.getInstance().getLocalStore().setPaused(true);

                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        // Always called, because the map returns true.
                        callback.onComplete();
                    }
                });
    }

    /**
     * Complements startSelectedTasks: only entries that are not paused and not in state 1 are
     * paused. Their total size goes with each pause.
     */
    public static void pauseSelectedRecords(FragmentActivity activity,
                                             List<RemoteFileItem> selectedItems,
                                             Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
                .observeOn(Schedulers.io())
                .map(new Function<List<RemoteFileItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<RemoteFileItem> remoteFileItems) throws Exception {
                        // Pauses every upload first, although only the selected records change
                        // below.
                        Transmitter.getInstance().getUploadManager().pauseAll();

                        for (RemoteFileItem  item : remoteFileItems) {
                            if(item.getState() != 1
                                    && !item.isPaused()) {
                                // The item's total size is handed to updateFlagAt together with
                                // the paused flag.
                                Transmitter.getInstance().getLocalStore().updateFlagAt(item.getId(), true, item.getTotalSize());
                            }
                        }

                        // Unlike pauseAllRecords, this resumes the manager after the loop.
                        Transmitter.getInstance().getUploadManager().resumeAll();
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    /**
     * Pauses all downloads and marks every task row paused. Downloads are not resumed afterwards.
     */
    public static void pauseAllRecordItems(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        // Every download stops before the rows are marked.
                        DownloadManager.getInstance().pauseAll();
                        // updateAllPause(true) is the counterpart of the updateAllPause(false)
                        // call in startAllDownloads.
                        DownloadCacheManager.getInstance().getTaskDao().updateAllPause(true);
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    public static void pauseSelectedRecordItems(FragmentActivity activity,
                                                 List<TaskInfo> selectedItems,
                                                 Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        // selectedItems must not be null for Flowable.just. An empty list pauses nothing and still
        // fires the callback.
        Flowable.just(selectedItems)
                .observeOn(Schedulers.io())
                .map(new Function<List<TaskInfo>, Boolean>() {
                    @Override
                    public Boolean apply(List<TaskInfo> list) throws Exception {
                        // Only the selected downloads are paused, and there is no pauseAll or
                        // resume call around the loop.
                        DownloadManager.getInstance().pauseTasks(list);

                        for (TaskInfo  item : list) {
                            // Only entries that are not paused and not in state 1 are paused.
                            // The downloaded byte count is stored with each pause.
                            if(item.getState() != 1
                                    && !item.isComplete()) {
                                // Each row is marked with the item's current downloaded count,
                                // read from the TaskInfo passed in rather than from the database.
                                DownloadCacheManager.getInstance().getTaskDao().pauseWithProgress(item.getId(),
                                        item.getDownloaded());
                            }
                        }

                        // The result is always true, so the callback fires even when no item
                        // passes the filter.
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    /**
     * Sync-controller counterpart of pauseAllRecords: everything is paused (flag true), and the
     * controller is left paused.
     */
    public static void pauseAllMedia(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        // Pauses the whole sync controller, and it stays paused after this method
                        // returns.
                        Transmitter.getInstance().getSyncController().pauseAll();
                        // setFlag(true) marks the whole task store. startAllUploads clears it with
                        // setFlag(false).
                        Transmitter.getInstance().getTaskStore().setFlag(true);

                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    /**
     * Pauses selected entries that are not paused and not in state 1. The sync controller is
     * paused around the loop and resumed after it.
     */
    public static void pauseSelectedMedia(FragmentActivity activity,
                                           List<LocalFileItem> selectedItems,
                                           Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
                .observeOn(Schedulers.io())
                .map(new Function<List<LocalFileItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<LocalFileItem> localFileItems) throws Exception {
                        // Pauses the whole controller, even though only selected entries are
                        // marked below.
                        Transmitter.getInstance().getSyncController().pauseAll();

                        for (LocalFileItem  item : localFileItems) {
                            // Paused entries stay, which mirrors startSelectedUploads, where only
                            // paused ones go.
                            if(item.getState() != 1
                                    && !item.isPaused()) {
                                // saveBoolean stores the paused flag with the item's total size,
                                // for each item that passes the filter.
                                Transmitter.getInstance().getTaskStore().saveBoolean(item.getId(), true,
                                        item.getTotalSize());
                            }
                        }

                        // Resumes the controller after the loop. Only the marked entries are meant
                        // to stay paused.
                        Transmitter.getInstance().getSyncController().resumeAll();

                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    /**
     * Pauses uploads and marks every upload row paused, without resuming.
     */
    public static void pauseAllSyncItems(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        // Pauses every upload in the upload package before marking all rows.
                        com.wellelia.cloud.upload.DownloadManager.getInstance().pauseAll();
                        // setAllPaused(true) is the counterpart of the setAllPaused(false) call in
                        // startAllCache.
                        UploadDbManager.getInstance().getUploadDao().setAllPaused(true);
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    /**
     * Upload-store version of pauseSelectedMedia, with the same not-paused, not-state-1 filter.
     */
    public static void pauseSelectedSyncItems(FragmentActivity activity,
                                               List<MediaItem> selectedItems,
                                               Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
                .observeOn(Schedulers.io())
                .map(new Function<List<MediaItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<MediaItem> mediaItems) throws Exception {
                        // Pauses every upload, so the writes below happen with the uploads idle.
                        com.wellelia.cloud.upload.DownloadManager.getInstance().pauseAll();

                        for (MediaItem  item : mediaItems) {
                            // The total size is passed along with each pause.
                            if(item.getState() != 1
                                    && !item.isPaused()) {
                                // Each row that passes the filter is marked paused by id, together
                                // with the item's total size.
                                UploadDbManager.getInstance().getUploadDao().setPausedWithSize(item.getId(),
                                        true, item.getTotalSize());
                            }
                        }

                        // Resumes uploads once, after the loop.
                        com.wellelia.cloud.upload.DownloadManager.getInstance().resumeAll();

                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        callback.onComplete();
                    }
                });
    }

    /**
     * Clears every sync-controller task and every task-store entry. It takes no fileToo, and no
     * local files are removed.
     */
    public static void deleteAllUploadItems(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        // The controller is cleared before the store, so its tasks are gone before
                        // their entries are.
                        Transmitter.getInstance().getSyncController().clearAll();
                        // The store's clear result decides between the callback and the toast.
                        return Transmitter.getInstance().getTaskStore().clear();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        if (aBoolean) {
                            callback.onComplete();
                        } else {
                            UiUtil.showShortToastRes(R.string.delete_failed);
                        }
                    }
                });
    }

    /**
     * Removes only the chosen sync entries, with no file removal.
     */
    public static void deleteSelectedUploadItems(FragmentActivity activity,
                                                                List<LocalFileItem> selectedItems,
                                                                Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
                .observeOn(Schedulers.io())
                .map(new Function<List<LocalFileItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<LocalFileItem> localFileItems) throws Exception {
                        // The controller drops the selected tasks first, then the store deletes
                        // their entries. The store's result is what gets reported.
                        Transmitter.getInstance().getSyncController().deleteTasks(localFileItems);
                        return Transmitter.getInstance().getTaskStore().deleteItems(localFileItems);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        if (aBoolean) {
                            callback.onComplete();
                        } else {
                            UiUtil.showShortToastRes(R.string.delete_failed);
                        }
                    }
                });
    }

    /**
     * Stops every upload in the upload package and deletes every upload-DAO row, without touching
     * local files.
     */
    public static void deleteAllPending(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        com.wellelia.cloud.upload.DownloadManager.getInstance().stopAll();
                        // Success needs at least one removed row. If the table is already empty,
                        // the toast is shown instead of the callback.
                        return UploadDbManager.getInstance().getUploadDao().deleteRows(null, null) > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        if (aBoolean) {
                            callback.onComplete();
                        } else {
                            UiUtil.showShortToastRes(R.string.delete_failed);
                        }
                    }
                });
    }

    /**
     * Removes only the chosen upload rows. Their uploads are paused first, not stopped.
     */
    public static void deleteSelectedPending(FragmentActivity activity,
                                             List<MediaItem> selectedItems,
                                             Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(selectedItems)
                .observeOn(Schedulers.io())
                .map(new Function<List<MediaItem>, Boolean>() {
                    @Override
                    public Boolean apply(List<MediaItem> mediaItems) throws Exception {
                        // Only the selected uploads are paused, and nothing is resumed afterwards.
                        com.wellelia.cloud.upload.DownloadManager.getInstance().pauseTasks(mediaItems);
                        // The DAO's deleteAll result for the selection is what the subscriber
                        // tests.
                        return UploadDbManager.getInstance().getUploadDao().deleteAll(mediaItems);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        if (aBoolean) {
                            callback.onComplete();
                        } else {
                            UiUtil.showShortToastRes(R.string.delete_failed);
                        }
                    }
                });
    }

    /**
     * Carries out the same steps as deleteAllPending: stopAll, then deleteRows over the whole
     * upload DAO, with the same empty-table outcome.
     */
    public static void deleteAllRemaining(FragmentActivity activity, Callback2 callback) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.showLoading(activity.getSupportFragmentManager());

        Flowable.just(0)
                .observeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer value) throws Exception {
                        com.wellelia.cloud.upload.DownloadManager.getInstance().stopAll();
                        // Zero removed rows is reported as a failure, which shows the toast.
                        return UploadDbManager.getInstance().getUploadDao().deleteRows(null, null) > 0;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        dialog.dismiss();
                        if (aBoolean) {
                            callback.onComplete();
                        } else {
                            UiUtil.showShortToastRes(R.string.delete_failed);
                        }
                    }
                });
    }

    /**
     * The single hook a caller gets. It is invoked on the main thread after the dialog is
     * dismissed. Start and pause methods always call it. Delete methods call it only when their
     * store step returns true, and otherwise show the delete_failed toast without calling it.
     */
    public interface Callback2 {
        void onComplete();
    }
}
