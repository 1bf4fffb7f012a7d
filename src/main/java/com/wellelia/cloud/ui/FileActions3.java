/*
 * Static helpers that take a user's action on a listed file (open, play, rename, delete, share or
 * download) and turn it into the right dialog, activity launch or transfer job. Opening goes
 * through openCloudFile or openDiskFile, which pick a branch from the file's media type. Images
 * and audio are first batched on a background thread into a list of UrlBean entries, and that list
 * is handed over through PhotoViewActivity's static list or the PlayerManager singleton. Documents
 * are opened from a local cache file named by an MD5 key, and are downloaded first when no cached
 * copy exists. Downloads and document fetches only start on Wi-Fi or when the account allows
 * transfers without it; otherwise a confirmation dialog re-runs the same step on continue.
 */
package com.wellelia.cloud.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.FragmentManager;
import android.webkit.MimeTypeMap;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.ShareDialog;
import com.wellelia.cloud.dialog.SimpleAlertDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.dialog.alarm.BaseAlarmDialog;
import com.wellelia.cloud.dialog.netdisk.FileDeleteDialog;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.dialog.netdisk.NetDiskFilePropertyDialog;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.domain.sharecircle.FileList;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.event.TransferStartEvent;
import com.wellelia.cloud.ijkplayer.PlayerManager;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.download.manager.DownloadManager;
import com.wellelia.cloud.download.task2.TaskInfo;
import com.wellelia.cloud.transfer.listener.BatchListener;
import com.wellelia.cloud.transfer.model.CloudFileDownloadTask;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.transfer.model.TransferQueue;
import com.wellelia.cloud.util.Md5Util;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.widget.DownloadProgressDialog;
import com.arscloud.fileprovider.ArsFileProvider;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state: every member is static and works on the arguments it receives plus the
 * account, backup, transmitter, download-manager and player singletons.
 */
public class FileActions3
{
    /**
     * The confirmation cannot be dismissed by back or by an outside tap, so the user must press
     * confirm or cancel; the result goes to listener tagged with request code 4001.
     */
    public static void showDeleteDialog(FragmentManager fragmentManager, BaseAlarmDialog.OnBindListener listener)
    {
        SimpleAlertDialog.newInstance()
                .setTitle(R.string.tip)
                .setMessage("确定删除所选文件吗？")
                .setConfirmText(R.string.confirm)
                .setCancelText(R.string.cancel)
                .setShowDivider(false)
                .setDialogCancelable(false)
                .setCancelOutside(false)
                .setListener(listener, 4001)
                .show(fragmentManager, "dialog_delete");
    }

    public static void showFileProperty(FragmentManager fragmentManager, GetFileList.CloudFileBean fileBean)
    {
        NetDiskFilePropertyDialog.newInstance(fileBean)
                .show(fragmentManager, "dialog_file_property");
    }

    /**
     * Rename is only offered when hasPermission passes bit 2 for dataBean. The dialog gets the
     * bean in its arguments plus the category, old name and path of the cloud file being renamed.
     */
    public static void showRenameDialog(FragmentManager fragmentManager, GetFileList.CloudFileBean file, FileList.DataBean dataBean, FileRenameDialog.OnRenameListener listener)
    {
        // Owners always pass. For a non-owner with status 4, 4 & 2 is 0, so only the toast is
        // shown.
        if(!FileActions3.hasPermission(dataBean, 2))
        {
            UiUtil.showShortToast("没有文件修改权限");
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable("dataBean", dataBean);
            FileRenameDialog dialog = FileRenameDialog.newInstance(bundle);
            dialog.setFileCategory(file.getCategory());
            dialog.setOldFileName(file.getName());
            dialog.setPath(file.getPath());
            // A null listener is skipped, which leaves the dialog's own default listener in place.
            if(listener != null)
            {
                dialog.setListener(listener);
            }
            dialog.show(fragmentManager, "dialog_rename");
        }
    }

    /**
     * Unlike the other dialogs here, this one has no permission check. The hardware bean, the
     * source path and the files to delete are all passed into the dialog, which carries out the
     * deletion.
     */
    public static void showDeleteFileDialog(FragmentManager fragmentManager, FileList.DataBean hardwareDataBean, List<GetFileList.CloudFileBean> list, String path, OnDialogFragmentButtonClickListener confirmListener, OnDialogFragmentButtonClickListener cancelListener)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("dataBean", hardwareDataBean);
        // The dialog receives the origin tag 2 under "bundle_key_from" so it can tell which caller
        // opened it.
        bundle.putInt("bundle_key_from", 2);
        FileDeleteDialog dialog = FileDeleteDialog.newInstance(bundle);
        dialog.setSrcPath(path);
        dialog.setFileList(list);
        if(confirmListener != null)
        {
            dialog.setConfirmListener(confirmListener);
        }
        if(cancelListener != null)
        {
            dialog.setCancelListener(cancelListener);
        }
        dialog.show(fragmentManager, "deleteAction");
    }

    /**
     * Shares a set of disk entries. The whole request is refused if the set is too large or if any
     * single entry lacks bit 8.
     */
    public static void showShareDialog(FragmentManager fragmentManager, List<FileList.DataBean> list)
    {
        // The check is strictly greater-than, so exactly maxShareCount items are still allowed. An
        // empty list passes both checks and opens the dialog with nothing in it.
        if(list.size() > FileActions.maxShareCount)
        {
            UiUtil.showShortToastRes(R.string.share_file_max_count);
            return;
        }
        // The first entry without bit 8 aborts the whole share, so no partial share is ever
        // opened.
        for(FileList.DataBean dataBean : list)
        {
            if(!FileActions3.hasPermission(dataBean, 8))
            {
                UiUtil.showShortToast("没有文件下载权限");
                return;
            }
        }
        ShareDialog.newCircleInstance(list, true)
                .show(fragmentManager, "share");
    }

    /**
     * Unlike showShareDialog, bit 8 is checked once on the owning hardware bean instead of per
     * file, because every cloud file in list shares that one bean.
     */
    public static void showShareCloudFileDialog(FragmentManager fragmentManager, List<GetFileList.CloudFileBean> list, FileList.DataBean hardwareBean)
    {
        if(list.size() > FileActions.maxShareCount)
        {
            UiUtil.showShortToastRes(R.string.share_file_max_count );
            return;
        }
        if(!FileActions3.hasPermission(hardwareBean, 8))
        {
            UiUtil.showShortToast("没有文件下载权限");
            return;
        }
        // Only the first hardware id entry is used. An empty hardware id list makes get(0) throw
        // IndexOutOfBoundsException.
        ShareDialog.newHardwareCloudInstance(hardwareBean.getHardware_id().get(0).getHardware_id(), list, true)
                .show(fragmentManager, "share");
    }

    /**
     * Launches the video player with every field of urlBean unpacked into separate extras. The
     * "fileBean" extra is only added when fileItem is non-null, which is the case for cloud files
     * but not for disk files.
     */
    private static void startVideoPlayer(BaseActivity activity, int fileGroupId, FileList.DataBean root, GetFileList.CloudFileBean fileItem, UrlBean urlBean, int fileFromType)
    {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("uri", urlBean.getUrl());
        intent.putExtra("title", urlBean.getTitle());
        intent.putExtra("path", urlBean.getPath());
        intent.putExtra("parent_path", urlBean.getParent());
        intent.putExtra("size", urlBean.getFileSize());
        // Bit 1 is always set on the origin type. For example, openDiskFile passes 2048, so the
        // player receives 2049. Every launcher in this class applies the same OR.
        intent.putExtra("file_from_type", fileFromType | 1);
        intent.putExtra("groupId", fileGroupId);
        intent.putExtra("rootBean", root);
        if(fileItem != null)
        {
            intent.putExtra("fileBean", fileItem);
        }
        activity.startActivity(intent);
    }

    /**
     * Builds a playlist from the audio files of the directory, registers it with the PlayerManager
     * singleton, and then starts the audio player on the tapped file.
     */
    public static void playCloudAudioList(BaseActivity activity, int fileGroupId, FileList.DataBean root, final GetFileList.CloudFileBean currentFileBean, List<GetFileList.CloudFileBean> allFilesOfDirectory, int fileFromType)
    {
        // Read once here so that the background mapper and the result callback both build their
        // URL beans from the same hardware id.
        final String hid = root.getHardware_id().get(0).getHardware_id();
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // The bottom subscribeOn(mainThread) makes the doOnSubscribe hook run on the main thread,
        // where the loading dialog may be shown. The upper subscribeOn(io) moves iteration,
        // filtering and mapping onto an io thread. The final observeOn brings the collected list
        // back to the main thread for the UI work.
        Flowable.fromIterable(allFilesOfDirectory)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<GetFileList.CloudFileBean>()
                {
                    @Override
                    public boolean test(GetFileList.CloudFileBean bean) throws Exception
                    {
                        return MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.audio;
                    }
                })
                .map(new io.reactivex.functions.Function<GetFileList.CloudFileBean, UrlBean>()
                {
                    @Override
                    public UrlBean apply(GetFileList.CloudFileBean bean) throws Exception
                    {
                        return UrlBean.newInstanceTypeShowFile(hid, bean);
                    }
                })
                .toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>()
                {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception
                    {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>()
                {
                    @Override
                    public void accept(List<UrlBean> strings) throws Exception
                    {
                        // The loading dialog is dismissed on both the success and the error path,
                        // because it was made non-cancelable and would otherwise stay on screen.
                        loadingDialog.dismiss();
                        // The current entry is rebuilt instead of taken from the list, so that
                        // currentFileBean is still found when it is itself filtered out or
                        // produces a new object.
                        UrlBean currentUrlBean = UrlBean.newInstanceTypeShowFile(hid, currentFileBean);
                        // indexOf relies on UrlBean.equals. When no entry matches, the playlist
                        // receives -1 as its start index.
                        PlayerManager.getInstance().setPlaylist(strings, strings.indexOf(currentUrlBean));
                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", currentUrlBean);
                        intent.putExtra("file_from_type", fileFromType | 1);
                        intent.putExtra("groupId", fileGroupId);
                        intent.putExtra("rootBean", root);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        // On any failure the stack trace is printed and nothing is launched. The
                        // user sees only the loading dialog close.
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Dispatches a tapped cloud file by the media type of its category. Images and audio get a
     * browsable list built from allFilesOfDirectory, video and documents open on their own, and
     * any other type shows a toast that viewing is not supported.
     */
    public static void openCloudFile(BaseActivity activity, int fileGroupId, FileList.DataBean root, String currentPath, GetFileList.CloudFileBean fileBean, List<GetFileList.CloudFileBean> allFilesOfDirectory, int fileFromType)
    {
        MediaTypes.MediaType mediaType = MediaTypes.fromCategory(fileBean.getCategory());
        switch(mediaType)
        {
            case image:
                FileActions3.openCloudImages(activity, fileGroupId, root, currentPath, fileBean, allFilesOfDirectory, fileFromType);
                break;
            case audio:
                FileActions3.playCloudAudioList(activity, fileGroupId, root, fileBean, allFilesOfDirectory, fileFromType);
                break;
            case video:
                // Video needs no list, so the URL bean is built straight away and the cloud file
                // is passed as fileItem, which causes the "fileBean" extra to be sent.
                FileActions3.startVideoPlayer(activity, fileGroupId, root, fileBean, UrlBean.newInstanceTypeShowFile(root.getHardware_id().get(0).getHardware_id(), fileBean), fileFromType);
                break;
            case doc:
            case txt:
            case word:
            case ppt:
            case excel:
            case pdf:
                // The six document types all share one path that downloads the file if needed and
                // then hands it to an external app.
                FileActions3.openCloudDocument(activity, root.getHardware_id().get(0).getHardware_id(), fileBean);
                break;
            default:
                UiUtil.showShortToastRes(R.string.not_support_to_view);
                break;
        }
    }

    /**
     * Same dispatch as openCloudFile, but for disk entries. The type is taken from getType, and
     * each branch uses the fixed origin type 2048.
     */
    public static void openDiskFile(BaseActivity activity, int fileGroupId, String currentPath, FileList.DataBean fileBean, List<FileList.DataBean> allFilesOfDirectory)
    {
        MediaTypes.MediaType mediaType = MediaTypes.fromCategory(fileBean.getType());
        switch(mediaType)
        {
            case image:
                FileActions3.showImageGallery(activity, fileGroupId, currentPath, fileBean, allFilesOfDirectory, 2048);
                break;
            case audio:
                FileActions3.playAudioDataBeans(activity, fileGroupId, currentPath, fileBean, allFilesOfDirectory, 2048);
                break;
            case video:
                // The disk entry itself is passed as root and fileItem is null, so the video
                // player gets a "rootBean" extra but no "fileBean" extra.
                FileActions3.startVideoPlayer(activity, fileGroupId, fileBean, null, UrlBean.newInstanceTypeVideo(currentPath, fileBean), 2048);
                break;
            case txt:
            case doc:
            case ppt:
            case excel:
            case word:
            case pdf:
                FileActions3.openDocumentFile(activity, fileBean);
                break;
            default:
                UiUtil.showShortToastRes(R.string.not_support_to_view);
                break;
        }
    }

    /**
     * Collects the image entries of the current path into PhotoViewActivity's static list and then
     * opens the viewer on the tapped image. The scheduling is the same as in playCloudAudioList:
     * the dialog is shown on the main thread and the filter and map run on io.
     */
    public static void showImageGallery(BaseActivity activity, int fileGroupId, String currentPath, final FileList.DataBean currentFile, List<FileList.DataBean> allFilesOfCurrentPath, int fileFromType)
    {
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        Flowable.fromIterable(allFilesOfCurrentPath)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<FileList.DataBean>()
                {
                    @Override
                    public boolean test(FileList.DataBean bean) throws Exception
                    {
                        return MediaTypes.fromCategory(bean.getType()) == MediaTypes.MediaType.image;
                    }
                })
                .map(new io.reactivex.functions.Function<FileList.DataBean, UrlBean>()
                {
                    @Override
                    public UrlBean apply(FileList.DataBean bean) throws Exception
                    {
                        return UrlBean.newInstanceTypeImage(currentPath, bean);
                    }
                })
                .toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>()
                {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception
                    {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>()
                {
                    @Override
                    public void accept(List<UrlBean> strings) throws Exception
                    {
                        loadingDialog.dismiss();
                        // The list is passed through a static field instead of the intent, and it
                        // must be set before startActivity so the viewer finds it on creation. Any
                        // later call replaces the list for every viewer.
                        PhotoViewActivity.urlList = strings;
                        // Only the clicked entry goes into the intent, and the viewer locates it
                        // within urlList.
                        UrlBean clicked = UrlBean.newInstanceTypeImage(currentPath, currentFile);
                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        intent.putExtra("groupId", fileGroupId);
                        intent.putExtra("currentbean", clicked);
                        intent.putExtra("file_from_type", fileFromType | 1);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Opens a disk document, using a cached local copy when one exists and otherwise downloading
     * it first behind the Wi-Fi gate.
     */
    public static void openDocumentFile(BaseActivity activity, FileList.DataBean fileBean)
    {
        boolean shouldStartTransfer = false;
        // For a name such as "report.PDF", the extension "PDF" is lower-cased to "pdf" before the
        // MIME lookup. A type that MimeTypeMap does not know ends the call with a toast before any
        // file or network work.
        String extension = TextUtil.getNameAfterLastDot(fileBean.getFile_name());
        // The cache key combines the full path, the name and the edit time. An edited file
        // therefore gets a new key and a new cache file, instead of reopening the old copy.
        String mockFileName = Md5Util.md5(fileBean.getFullPath() + fileBean.getFile_name() + fileBean.getEdit_time());
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        if(type == null)
        {
            UiUtil.showShortToastRes(R.string.not_support_to_view);
            return;
        }
        // The cache location depends on the user id, the backup device id and the hashed key,
        // while the original file name is kept for the extension.
        File targetFile = PathUtils.getFile(AccountPreferences.getInstance().getUserId(), BackupPreferences.getInstance().getDevice().id, mockFileName, fileBean.getFile_name());
        if(targetFile.exists())
        {
            FileActions3.openFileWithApp(activity, targetFile, type);
            return;
        }
        // A transfer starts right away on Wi-Fi or when the user allows transfers without Wi-Fi.
        // Otherwise the dialog's continue button runs the same download, and cancelling it does
        // nothing.
        if(NetworkUtils.isWifiConnected(activity) || AccountPreferences.getInstance().isTransWithoutWifi())
        {
            shouldStartTransfer = true;
        }
        if(shouldStartTransfer)
        {
            downloadAndOpenDocument(activity, fileBean, mockFileName, type);
        }
        else
        {
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener()
            {
                @Override
                public void onContinue()
                {
                    downloadAndOpenDocument(activity, fileBean, mockFileName, type);
                }
            }).showIn(activity.getSupportFragmentManager());
        }
    }

    /**
     * Enqueues cloud files for background download. The check on bit 8 of the hardware bean comes
     * first, and the same Wi-Fi gate as the document openers follows.
     */
    public static void downloadCloudFiles(BaseActivity activity, FileList.DataBean hardwareDataBean, List<GetFileList.CloudFileBean> cloudItems)
    {
        if(!FileActions3.hasPermission(hardwareDataBean, 8))
        {
            UiUtil.showShortToast("没有文件下载权限");
            return;
        }
        // Taken before the gate so that both the immediate path and the dialog callback enqueue
        // with the same hardware id.
        final String hid = hardwareDataBean.getHardware_id().get(0).getHardware_id();
        boolean shouldStartTransfer = false;
        if(NetworkUtils.isWifiConnected(activity) || AccountPreferences.getInstance().isTransWithoutWifi())
        {
            shouldStartTransfer = true;
        }
        if(shouldStartTransfer)
        {
            FileActions3.enqueueCloudDownloads(activity, hid, cloudItems);
        }
        else
        {
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener()
            {
                @Override
                public void onContinue()
                {
                    FileActions3.enqueueCloudDownloads(activity, hid, cloudItems);
                }
            }).showIn(activity.getSupportFragmentManager());
        }
    }

    /**
     * Hands a local file to whichever external app can view mimeType.
     */
    public static void openFileWithApp(BaseActivity activity, File targetFile, String mimeType)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The provider helper fills in the intent's data and type for targetFile. The final true
        // is passed through to it unchanged.
        ArsFileProvider.setIntentDataAndType(activity, intent, mimeType, targetFile, true);
        PackageManager packageManager = activity.getPackageManager();
        // The query is made before launching so that a device with no matching viewer gets a toast
        // instead of an exception.
        List<ResolveInfo> info = packageManager.queryIntentActivities(intent, 0);
        if(info == null || info.size() == 0)
        {
            UiUtil.showShortToastRes(R.string.not_support_to_view_with_phone);
        }
        else
        {
            // The catch still covers the case where a viewer was listed but cannot be started when
            // the intent is sent.
            try
            {
                activity.startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Cloud counterpart of openDocumentFile. It has the same MIME check, cache lookup and Wi-Fi
     * gate, but downloads through the cloud-file transfer path.
     */
    public static void openCloudDocument(final BaseActivity activity, final String hid, GetFileList.CloudFileBean file)
    {
        boolean shouldStartTransfer = false;
        String extension = TextUtil.getNameAfterLastDot(file.getName());
        // Unlike the disk key, the file size is also hashed, so a change in size alone also
        // produces a new cache file.
        final String mockFileName = Md5Util.md5(file.getPath() + file.getName() + file.getMtime() + file.getSize());
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        final GetFileList.CloudFileBean finalFile = file;
        if(type == null)
        {
            UiUtil.showShortToastRes(R.string.not_support_to_view);
            return;
        }
        // The cache lookup uses the backup device id, the same way openDocumentFile does, and not
        // the hid passed in.
        File targetFile = PathUtils.getFile(AccountPreferences.getInstance().getUserId(), BackupPreferences.getInstance().getDevice().id, mockFileName, file.getName());
        if(targetFile.exists())
        {
            FileActions3.openFileWithApp(activity, targetFile, type);
            return;
        }
        if(NetworkUtils.isWifiConnected(activity) || AccountPreferences.getInstance().isTransWithoutWifi())
        {
            shouldStartTransfer = true;
        }
        if(shouldStartTransfer)
        {
            downloadAndOpenCloudDocument(activity, hid, file, mockFileName, type);
        }
        else
        {
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener()
            {
                @Override
                public void onContinue()
                {
                    FileActions3.downloadAndOpenCloudDocument(activity, hid, finalFile, mockFileName, type);
                }
            }).showIn(activity.getSupportFragmentManager());
        }
    }

    /**
     * Applies the Wi-Fi gate to a batch of disk entries before handing them to enqueueDownloads.
     */
    public static void addDownloadTasks(BaseActivity activity, final List<FileList.DataBean> fileBeanList)
    {
        boolean shouldStartTransfer = false;
        if(NetworkUtils.isWifiConnected(activity) || AccountPreferences.getInstance().isTransWithoutWifi())
        {
            shouldStartTransfer = true;
        }
        if(shouldStartTransfer)
        {
            FileActions3.enqueueDownloads(activity, fileBeanList);
        }
        else
        {
            new TransWithoutWifiDialog().setContinueListener(new TransWithoutWifiDialog.ContinueListener()
            {
                @Override
                public void onContinue()
                {
                    FileActions3.enqueueDownloads(activity, fileBeanList);
                }
            }).showIn(activity.getSupportFragmentManager());
        }
    }

    /**
     * Downloads one disk document into the cache with a progress dialog and opens it when the
     * transfer lists its finished files. The job is submitted before the dialog is shown.
     */
    private static void downloadAndOpenDocument(BaseActivity activity, FileList.DataBean fileBean, String mockFileName, String type)
    {
        String userId = AccountPreferences.getInstance().getUserId();
        // The file's own first hardware id is used both for the download target and for finding
        // the finished file.
        final String hid = fileBean.getHardware_id().get(0).getHardware_id();
        final DownloadProgressDialog progressDialog = new DownloadProgressDialog(activity, R.style.dialog);
        progressDialog.setTitle(R.string.file_openning_tip);

        // Cancelling the progress dialog cancels the whole transmitter job, not just this file.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Transmitter.getInstance().getUploader().cancel();
            }
        });

        // The task is keyed by the cache hash and writes under user id, hid and hash. The size
        // argument is 0 because a disk entry here provides no size.
        CloudFileDownloadTask task = new CloudFileDownloadTask(
                mockFileName,
                fileBean.getFullPath(),
                fileBean.getFile_name(),
                fileBean.getEdit_time(),
                PathUtils.joinPath(userId, hid, mockFileName),
                0L
        );
        task.setFileName(fileBean.getFile_name());
        List<RemoteFileItem> taskList = new ArrayList<>();
        taskList.add(task);

        final String finalType = type;
        final String finalMockFileName = mockFileName;
        final FileList.DataBean finalFileBean = fileBean;
        // The queue holds just this single task, so the batch callbacks all refer to this one
        // document.
        TransferQueue transferQueue = new TransferQueue(taskList, new BatchListener()
        {
            @Override
            public void onStart()
            {
                progressDialog.dismiss();
                UiUtil.showShortToastRes(R.string.open_failure);
            }

            @Override
            public void onProgress(long currentSize, long totalSize)
            {
                // The ratio is computed in float and then scaled: 512 of 2048 bytes gives 0.25 ×
                // 100 = 25. When totalSize is 0, the division gives NaN or Infinity, which the int
                // cast turns into 0 or Integer.MAX_VALUE.
                progressDialog.setProgress((int)((currentSize * 1.0f / totalSize) * 100));
            }

            @Override
            public void onList(List<String> fileNames)
            {
                // A RetryPolicy(1, false) event is broadcast on the RxBus before the file is
                // opened.
                RxBus.getInstance().post(new RetryPolicy(1, false));
                File targetFile = PathUtils.getFile(AccountPreferences.getInstance().getUserId(), hid, finalMockFileName, finalFileBean.getFile_name());
                // Only open the file if the user has not cancelled the progress dialog
                if(progressDialog.isShowing())
                {
                    FileActions3.openFileWithApp(activity, targetFile, finalType);
                    progressDialog.dismiss();
                }
            }
        });
        // The queue is submitted to the transmitter's uploader, which is the same object that the
        // cancel listener above cancels.
        Transmitter.getInstance().getUploader().submit(transferQueue);
        progressDialog.show();
    }

    /**
     * Same flow as downloadAndOpenDocument, but the hid comes from the caller and the task carries
     * the cloud file's modification time and real size.
     */
    private static void downloadAndOpenCloudDocument(BaseActivity activity, String hid, GetFileList.CloudFileBean file, String mockFileName, String type)
    {
        String userId = AccountPreferences.getInstance().getUserId();
        final DownloadProgressDialog progressDialog = new DownloadProgressDialog(activity, R.style.dialog);
        progressDialog.setTitle(R.string.file_openning_tip);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Transmitter.getInstance().getUploader().cancel();
            }
        });

        // Unlike the disk variant, the task gets file.getSize(), so the total is known when the
        // task is created.
        CloudFileDownloadTask task = new CloudFileDownloadTask(
                mockFileName,
                file.getFullPath(),
                file.getName(),
                file.getMtime(),
                PathUtils.joinPath(userId, hid, mockFileName),
                file.getSize()
        );
        task.setFileName(file.getName());
        List<RemoteFileItem> taskList = new ArrayList<>();
        taskList.add(task);

        final String finalType = type;
        final String finalMockFileName = mockFileName;
        final GetFileList.CloudFileBean finalFileBean = file;
        TransferQueue transferQueue = new TransferQueue(taskList, new BatchListener()
        {
            @Override
            public void onStart()
            {
                progressDialog.dismiss();
                UiUtil.showShortToastRes(R.string.open_failure);
            }

            @Override
            public void onProgress(long currentSize, long totalSize)
            {
                // Same percentage formula as in the disk variant. For example, 300 of 1200 gives
                // 25.
                progressDialog.setProgress((int)((currentSize * 1.0f / totalSize) * 100));
            }

            @Override
            public void onList(List<String> fileNames)
            {
                // The finished file is looked up under hid, which is the same directory the task's
                // target path was built from.
                RxBus.getInstance().post(new RetryPolicy(1, false));
                File targetFile = PathUtils.getFile(AccountPreferences.getInstance().getUserId(), hid, finalMockFileName, finalFileBean.getName());
                // Only open the file if the user has not cancelled the progress dialog
                if(progressDialog.isShowing())
                {
                    FileActions3.openFileWithApp(activity, targetFile, finalType);
                    progressDialog.dismiss();
                }
            }
        });
        // Submitted before show(), so progress callbacks may arrive while the dialog is still
        // opening.
        Transmitter.getInstance().getUploader().submit(transferQueue);
        progressDialog.show();
    }

    // The owner may do anything; anyone else needs every requested bit set in the status.
    public static boolean hasPermission(FileList.DataBean dataBean, int... bitStates)
    {
        // Only written on the owner path; a non-owner returns directly from inside the branch.
        boolean result;
        // A null user id on dataBean makes this equals call throw NullPointerException.
        if(!dataBean.getUser_id().equals(AccountPreferences.getInstance().getUserId()))
        {
            // Every requested bit must be present. With status 10 (8|2), a request for (2, 8)
            // passes, but a request for (2, 4) fails on 4 because 4 & 10 is 0.
            for(int state : bitStates)
            {
                if((state & dataBean.getStatus()) == 0)
                {
                    return false;
                }
            }
            // A non-owner who asks for no bits at all passes, because the loop has nothing to
            // reject.
            return true;
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * Builds the image list for a cloud directory and opens the viewer. Compared with
     * showImageGallery, it also sends the root bean and the current path.
     */
    public static void openCloudImages(BaseActivity activity, int fileGroupId, FileList.DataBean root, String currentPath, final GetFileList.CloudFileBean currentFile, List<GetFileList.CloudFileBean> allFilesOfCurrentPath, int fileFromType)
    {
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        Flowable.fromIterable(allFilesOfCurrentPath)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<GetFileList.CloudFileBean>()
                {
                    @Override
                    public boolean test(GetFileList.CloudFileBean bean) throws Exception
                    {
                        return MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.image;
                    }
                })
                .map(new io.reactivex.functions.Function<GetFileList.CloudFileBean, UrlBean>()
                {
                    @Override
                    public UrlBean apply(GetFileList.CloudFileBean bean) throws Exception
                    {
                        // The hardware id is read from root for every element on the io thread, so
                        // root must have at least one hardware id entry.
                        return UrlBean.newInstanceTypeImage(root.getHardware_id().get(0).getHardware_id(), bean);
                    }
                })
                .toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>()
                {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception
                    {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>()
                {
                    @Override
                    public void accept(List<UrlBean> strings) throws Exception
                    {
                        loadingDialog.dismiss();
                        // As in showImageGallery, the list must be in the static field before the
                        // viewer starts.
                        PhotoViewActivity.urlList = strings;
                        UrlBean clicked = UrlBean.newInstanceTypeImage(root.getHardware_id().get(0).getHardware_id(), currentFile);
                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        // The viewer receives the current path under "file_from_path", which the
                        // disk gallery does not send.
                        intent.putExtra("file_from_path", currentPath);
                        intent.putExtra("groupId", fileGroupId);
                        intent.putExtra("rootBean", root);
                        intent.putExtra("currentbean", clicked);
                        intent.putExtra("file_from_type", fileFromType | 1);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Disk-entry version of playCloudAudioList. It does not send a "rootBean" extra.
     */
    public static void playAudioDataBeans(BaseActivity activity, int fileGroupId, String currentPath, final FileList.DataBean currentAudio, List<FileList.DataBean> allAudioFilesOfCurrentPath, int fileFromType)
    {
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        Flowable.fromIterable(allAudioFilesOfCurrentPath)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<FileList.DataBean>()
                {
                    @Override
                    public boolean test(FileList.DataBean bean) throws Exception
                    {
                        // Entries are filtered again even though the list is named for audio
                        // files, so any non-audio entry is dropped before the playlist is built.
                        return MediaTypes.fromCategory(bean.getType()) == MediaTypes.MediaType.audio;
                    }
                })
                .map(new io.reactivex.functions.Function<FileList.DataBean, UrlBean>()
                {
                    @Override
                    public UrlBean apply(FileList.DataBean bean) throws Exception
                    {
                        return UrlBean.newInstanceTypeAudio(currentPath, bean);
                    }
                })
                .toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>()
                {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception
                    {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>()
                {
                    @Override
                    public void accept(List<UrlBean> strings) throws Exception
                    {
                        loadingDialog.dismiss();
                        UrlBean currentUrlBean = UrlBean.newInstanceTypeAudio(currentPath, currentAudio);
                        // As in the cloud variant, the start index comes from indexOf on a rebuilt
                        // bean and is -1 when nothing matches.
                        PlayerManager.getInstance().setPlaylist(strings, strings.indexOf(currentUrlBean));
                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", currentUrlBean);
                        intent.putExtra("file_from_type", fileFromType | 1);
                        intent.putExtra("groupId", fileGroupId);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Turns cloud files into download tasks on an io thread and reports the outcome as an integer
     * code that is shown as a toast on the main thread.
     */
    private static void enqueueCloudDownloads(final BaseActivity activity, final String hid, List<GetFileList.CloudFileBean> fileList)
    {
        // A TransferStartEvent is posted before any validation, so listeners are told even when
        // the batch is later rejected.
        RxBus.getInstance().post(new TransferStartEvent());
        final ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog blocks the UI until the result or error callback dismisses it. It can't be
        // cancelled.
        dialog.showLoading(activity.getSupportFragmentManager());
        // Flowable.just emits the whole list as one item, and observeOn(io) moves the map,
        // including the storage check, off the main thread.
        Flowable.just(fileList)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<List<GetFileList.CloudFileBean>, Integer>()
                {
                    // Result codes: 0 added, -2 contains a folder, -99 not enough storage
                    @Override
                    public Integer apply(List<GetFileList.CloudFileBean> dataBeans) throws Exception
                    {
                        // Tasks are collected first and added in a single call only after every
                        // check passes, so a rejected batch never enqueues any task.
                        List<TaskInfo> taskInfoList = new ArrayList<>();
                        long totalSize = 0;
                        for(GetFileList.CloudFileBean bean : dataBeans)
                        {
                            // Category 1 stops the whole batch with -2 at the first such entry,
                            // even when the other entries are valid.
                            if(bean.getCategory() != 1)
                            {
                                TaskInfo taskInfo = new TaskInfo(bean.getFullPath(),
                                        bean.getName(),
                                        hid,
                                        bean.getCategory());
                                totalSize += bean.getSize();
                                taskInfoList.add(taskInfo);
                            }
                            else
                            {
                                return -2;
                            }
                        }
                        // The sum of all file sizes is compared with the free space: three files
                        // of 100 MB against 250 MB free gives -99. When availableStorageBytes
                        // returns 0, any batch whose total is above 0 is rejected.
                        if(totalSize > availableStorageBytes())
                        {
                            return -99;
                        }
                        DownloadManager.getInstance().addTasks(taskInfoList);
                        return 0;
                    }

                    @SuppressWarnings("deprecation")
                    private long availableStorageBytes()
                    {
                        // The current user's directory is created if it is missing, because StatFs
                        // needs an existing path to measure.
                        String targetPath = PathUtils.getCurrentUserDir();
                        File file = new File(targetPath);
                        if(!file.exists())
                        {
                            // When the directory cannot be created, 0 is returned, which makes the
                            // caller report a lack of storage for any non-empty download.
                            if(!file.mkdirs())
                            {
                                UiUtil.showShortToast("创建路径失败，无法下载");
                                return 0;
                            }
                        }
                        StatFs stat = new StatFs(targetPath);
                        // From API 18, StatFs gives free bytes directly. Older devices multiply
                        // free blocks by the block size, so 1000 blocks of 4096 bytes give
                        // 4,096,000.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        {
                            return stat.getAvailableBytes();
                        }
                        else
                        {
                            long blockSize = stat.getBlockSize();
                            long availableBlocks = stat.getAvailableBlocks();
                            return availableBlocks * blockSize;
                        }
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Integer>()
                {
                    @Override
                    public void accept(Integer integer) throws Exception
                    {
                        dialog.dismiss();
                        // A code with no matching case falls through without any toast.
                        switch(integer)
                        {
                            case -99:
                                UiUtil.showShortToast("储存空间不足，无法下载");
                                break;
                            case -2:
                                UiUtil.showShortToast("无法下载文件夹");
                                break;
                            case -1:
                                UiUtil.showShortToast("添加下载任务失败");
                                break;
                            case 0:
                                UiUtil.showShortToast("添加下载任务成功");
                                break;
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Disk-entry version of enqueueCloudDownloads. It skips the storage check, so only 0 and -2
     * are returned here.
     */
    private static void enqueueDownloads(final BaseActivity activity, List<FileList.DataBean> dataBeanList)
    {
        RxBus.getInstance().post(new TransferStartEvent());
        final ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());
        // The single emitted list is processed on an io thread, and the result returns to the main
        // thread for the toast.
        Flowable.just(dataBeanList)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<List<FileList.DataBean>, Integer>()
                {
                    @Override
                    public Integer apply(List<FileList.DataBean> dataBeans) throws Exception
                    {
                        List<TaskInfo> taskInfoList = new ArrayList<>();
                        for(FileList.DataBean dataBean : dataBeans)
                        {
                            // As in the cloud variant, a type-1 entry rejects the whole batch with
                            // -2 before anything is added.
                            if(dataBean.getType() != 1)
                            {
                                // Entries without a hardware id are skipped without any message,
                                // so the success toast can appear even when some files were not
                                // queued.
                                if(dataBean.getHardware_id() != null && dataBean.getHardware_id().size() > 0)
                                {
                                    TaskInfo taskInfo = new TaskInfo(dataBean.getFullPath(), dataBean.getFile_name(), dataBean.getHardware_id().get(0).getHardware_id(), dataBean.getType());
                                    taskInfoList.add(taskInfo);
                                }
                            }
                            else
                            {
                                return -2;
                            }
                        }
                        // All collected tasks are handed over in one call. An empty or fully
                        // skipped input still adds an empty list and reports success.
                        DownloadManager.getInstance().addTasks(taskInfoList);
                        return 0;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Integer>()
                {
                    @Override
                    public void accept(Integer integer) throws Exception
                    {
                        dialog.dismiss();
                        // The same code table as in the cloud variant, where 0 means added and -2
                        // means the batch was rejected by the type check.
                        switch(integer)
                        {
                            case -99:
                                UiUtil.showShortToast("储存空间不足，无法下载");
                                break;
                            case -2:
                                UiUtil.showShortToast("无法下载文件夹");
                                break;
                            case -1:
                                UiUtil.showShortToast("添加下载任务失败");
                                break;
                            case 0:
                                UiUtil.showShortToast("添加下载任务成功");
                                break;
                        }
                    }
                });
    }
}
