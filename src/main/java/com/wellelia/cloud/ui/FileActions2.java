/*
 * Static helpers that the cloud-disk screens call to act on remote files: dialogs for rename,
 * copy, move, delete, share, new folder and properties, the move/copy page, downloads, and opening
 * a file by its media category. Image and audio lists are filtered and mapped to UrlBean lists on
 * an RxJava io thread behind a blocking loading dialog, and the viewer or player is then started
 * on the main thread. Documents open from a local cache file named by an MD5 hash and are
 * downloaded first when that file is missing. Downloads and download-then-open go ahead only on
 * Wi-Fi or when the user allows transfers without it; otherwise they wait for a confirmation
 * dialog. State is held outside the class, in preference singletons, the Transmitter,
 * PlayerManager's playlist, PhotoViewActivity.urlList and events posted on RxBus.
 */
package com.wellelia.cloud.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.app.FragmentActivity;
import android.webkit.MimeTypeMap;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.DLNAControllerActivity;
import com.wellelia.cloud.activity.netdisk.MoveFileActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.arspipe.ArsPipeClient;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.OnDialogFragmentButtonClickListener;
import com.wellelia.cloud.dialog.ShareDialog;
import com.wellelia.cloud.dialog.TransWithoutWifiDialog;
import com.wellelia.cloud.dialog.netdisk.CreateFolderDialog;
import com.wellelia.cloud.dialog.netdisk.FileCopyDialog;
import com.wellelia.cloud.dialog.netdisk.FileDeleteDialog;
import com.wellelia.cloud.dialog.netdisk.FileMoveDialog;
import com.wellelia.cloud.dialog.netdisk.FileRenameDialog;
import com.wellelia.cloud.dialog.netdisk.FileShareToFamilyDialog;
import com.wellelia.cloud.dialog.netdisk.NetDiskFilePropertyDialog;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.domain.netdisk.GetFileList.CloudFileBean;
import com.wellelia.cloud.event.FileOperationEvent;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.event.RetryPolicy;
import com.wellelia.cloud.ijkplayer.PlayerManager;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.media.MediaTypes.MediaType;
import com.wellelia.cloud.service.ArsService;
import com.wellelia.cloud.settings.AccountPreferences;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.transfer.PathUtils;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.transfer.listener.ProgressListener;
import com.wellelia.cloud.transfer.model.RemoteFileItem;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.Md5Util;
import com.wellelia.cloud.util.NetworkUtils;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.widget.DownloadProgressDialog;
import com.arscloud.fileprovider.ArsFileProvider;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * Holds only static methods and no fields, so nothing is shared between calls except through the
 * singletons it reaches.
 */
public final class FileActions2 {
    /**
     * Keeps only bits 0x10 and 0x20 of the flags; for example 0x35 gives 0x30 and 0x05 gives 0.
     */
    public static int getModeBits(int flags) {
        return flags & 0x30;
    }

    /**
     * The complement of getModeBits: it clears bits 0x10 and 0x20 and keeps every other bit, so
     * 0x35 gives 0x05. getModeBits(f) | clearModeBits(f) always equals f.
     */
    public static int clearModeBits(int flags) {
        return flags & ~0x30;
    }

    /**
     * Plain int addition, used below to build the "spec" extra for the move/copy page; values that
     * large would overflow silently.
     */
    public static int add(int a, int b) {
        return a + b;
    }

    /**
     * Shares with useNewUrl set to false; the three-argument overload does the work.
     */
    public static void shareFiles(FragmentActivity activity, List<CloudFileBean> list) {
        shareFiles(activity, false, list);
    }

    public static void openWithExternalApp(Activity activity, CloudFileBean bean) {
        // Picks the URL form from whether the current hardware id counts as a local device: if so,
        // a show URL on that device's local IP; if not, a device show URL built from the stored
        // device. Both are built from the file's full path.
        String url = ArsPipeClient.getInstance().isLocalDevice(BackupPreferences.getInstance().getHardwareId())
                ? UrlBuilder.buildShowUrl(ArsPipeClient.getInstance().getLocalIp(BackupPreferences.getInstance().getHardwareId()), bean.getFullPath())
                : UrlBuilder.buildDeviceShowUrl(BackupPreferences.getInstance().getDevice(), bean.getFullPath());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // 获取文件file的MIME类型
        String ext = TextUtil.getNameAfterLastDot(bean.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        // A missing MIME type, or no installed app that can handle the intent, each show the same
        // toast and start nothing.
        if (type == null) {
            UiUtil.showShortToastRes(R.string.not_support_to_view_with_phone);
            return;
        }
        // 设置intent的data和Type属性。
        intent.setDataAndType(Uri.parse(url), type);
        PackageManager packageManager = activity.getPackageManager();
        // Querying the resolvers first lets the user see a toast instead of a failed launch. The
        // catch below still covers an app that disappears between the query and startActivity.
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
        if (infoList == null || infoList.size() == 0) {
            UiUtil.showShortToastRes(R.string.not_support_to_view_with_phone);
            return;
        }
        // 跳转
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * The dialog gets the category, old name and parent path of the bean. The rename itself and
     * its result go through the listener the caller passes in.
     */
    public static void showRenameDialog(FragmentActivity activity, CloudFileBean bean, FileRenameDialog.OnRenameListener listener) {
        FileRenameDialog dialog = new FileRenameDialog();
        dialog.setFileCategory(bean.getCategory());
        dialog.setOldFileName(bean.getName());
        dialog.setPath(bean.getPath());
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_rename");
    }

    /**
     * 分享到家庭
     */
    public static void showShareToFamilyDialogForBean(FragmentActivity activity, String currentPath, CloudFileBean cloudFileBean, OnDialogFragmentButtonClickListener listener) {
        // Wraps the single file in a new list so that the one- and many-file entry points share
        // showShareToFamilyDialog.
        List<CloudFileBean> list = new ArrayList<>();
        list.add(cloudFileBean);
        showShareToFamilyDialog(activity, currentPath, list, listener);
    }

    /**
     * 拷贝文件
     */
    public static void showCopyDialog(FragmentActivity activity, String currentPath, String mSpPath, List<CloudFileBean> selected, OnDialogFragmentButtonClickListener listener) {
        // The source is the folder now shown and the target comes from the caller. The copy runs
        // only when the user confirms, through the listener.
        FileCopyDialog dialog = new FileCopyDialog();
        dialog.setSrcPath(currentPath);
        dialog.setTargetPath(mSpPath);
        dialog.setFileList(selected);
        dialog.setConfirmListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_copy");
    }

    /**
     * 拷贝文件
     */
    public static void openCopyPage(FragmentActivity activity, String currentPath, List<CloudFileBean> fileList) {
        // More than 1000 files are refused with a toast before any event is posted or page is
        // started. Exactly 1000 is allowed.
        if (fileList.size() > 1000) {
            UiUtil.showShortToastRes(R.string.copy_too_much_files);
            return;
        }
        // The event is posted only after the size check passes, before the page opens.
        RxBus.getInstance().post(new FileOperationEvent());
        Bundle bundle = new Bundle();
        bundle.putString("title", activity.getString(R.string.netdisk));
        // The destination picker always starts at the root. The source path is added only when it
        // is known, so the receiver must handle a missing "src_path".
        bundle.putString("currentpath", "/");
        if (currentPath != null) bundle.putString("src_path", currentPath);
        // The cast is unchecked: fileList must really be an ArrayList, or a ClassCastException is
        // thrown here at runtime.
        bundle.putParcelableArrayList("movefilelist", (ArrayList<? extends Parcelable>) fileList);
        // For copy the spec is always 2 + 16 = 18, whatever the source path. openMovePage derives
        // its value from the path instead.
        bundle.putInt("spec", add(2, 16));
        Intent intent = new Intent(activity, MoveFileActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 删除文件
     */
    public static void showDeleteDialog(FragmentActivity activity, String currentPath, List<CloudFileBean> selected, OnDialogFragmentButtonClickListener listener) {
        // The dialog gets the folder now shown and the selected files. Deletion is driven by the
        // confirm listener.
        FileDeleteDialog dialog = new FileDeleteDialog();
        dialog.setSrcPath(currentPath);
        dialog.setFileList(selected);
        dialog.setConfirmListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_delete");
    }

    /**
     * 删除文件
     */
    public static void showDeleteDialogWithDismiss(FragmentActivity activity, String currentPath, List<CloudFileBean> selected, OnDialogFragmentButtonClickListener canceldialog, OnDialogFragmentButtonClickListener listener) {
        // Same as showDeleteDialog, with a second listener called when the dialog is dismissed
        // without confirming, so the caller can reset its own state.
        FileDeleteDialog dialog = new FileDeleteDialog();
        dialog.setSrcPath(currentPath);
        dialog.setFileList(selected);
        dialog.setDismissListener(canceldialog);
        dialog.setConfirmListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_delete");
    }


    public static void downloadFiles(FragmentActivity activity, List<CloudFileBean> list) {

        //判断是否有文件夹
        for (CloudFileBean cloudFileBean : list) {
            MediaType mediaType = MediaTypes.fromCategory(cloudFileBean.getCategory());
            if (mediaType == MediaType.folder) {
                UiUtil.showShortToast("不支持文件夹下载");
                return;
            }
        }

        // The download starts at once on Wi-Fi or when the account allows transfers over mobile
        // data. Otherwise TransWithoutWifiDialog asks first, and startDownloadTasks runs only if
        // the user picks continue.
        boolean enableDownload = NetworkUtils.isWifiConnected(activity)
                || AccountPreferences.getInstance().isTransWithoutWifi();
        if (enableDownload) {
            startDownloadTasks(activity, list);
        } else {
            new TransWithoutWifiDialog()
                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                        @Override
                        public void onContinue() {
                            startDownloadTasks(activity, list);
                        }
                    }).showIn(activity.getSupportFragmentManager());
        }
    }

    public static void shareFiles(FragmentActivity activity, boolean useNewUrl, List<CloudFileBean> list) {
        // The event is posted before the count check, so it is sent even when the share is then
        // refused.
        RxBus.getInstance().post(new FileOperationEvent());
        // The limit comes from FileActions.maxShareCount. A list longer than that shows a toast
        // and opens no dialog.
        if (list.size() > FileActions.maxShareCount) {
            UiUtil.showShortToastRes(R.string.share_file_max_count);
            return;
        }
        ShareDialog.newCloudInstance(list, useNewUrl).show(activity.getSupportFragmentManager(), "share");
    }

    public static void playAudioBean(BaseActivity activity, UrlBean item, int fromType) {

        // Makes a one-item playlist and selects index 0, replacing whatever PlayerManager held
        // before.
        List<UrlBean> files = new ArrayList<>();
        files.add(item);
        PlayerManager.getInstance().setPlaylist(files, 0);

        Intent intent = new Intent(activity, AudioPlayerActivity.class);
        intent.putExtra("currentbean", item);
        // OR-ing with 1 sets the lowest bit and keeps the others: fromType 4 sends 5, and 1 stays
        // 1. Every launcher in this class does the same.
        intent.putExtra("file_from_type", fromType | 1);
        activity.startActivity(intent);
    }

    public static void openFile(BaseActivity activity, CloudFileBean bean) {
        String ext = TextUtil.getNameAfterLastDot(bean.getName());
        // Without a MIME type for the extension there is no way to choose a viewer app, so the
        // file is neither downloaded nor opened.
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        if (type == null) {
            UiUtil.showShortToastRes(R.string.not_support_to_view);
            return;
        }
        // The cache key joins path, name, mtime and size into one string before hashing. If the
        // remote file changes in size or mtime, the key changes and a stale copy is not reused.
        final String hash = Md5Util.getMd5(bean.getPath() + bean.getName() + bean.getMtime() + bean.getSize());
        // The cache location is built from user id, device id, hash and name. downloadAndOpen uses
        // the same user, device and hash as its target, so a finished download is found here the
        // next time.
        File file = PathUtils.getFile(AccountPreferences.getInstance().getUserId(), BackupPreferences.getInstance().getDevice().id, hash, bean.getName());
        if (file.exists()) {
            openLocalFile(activity, file, type);
            return;
        }
        // Same network rule as downloadFiles: on Wi-Fi or with the setting, download now;
        // otherwise only after the user confirms in the dialog.
        boolean enableDownload = NetworkUtils.isWifiConnected(activity) || AccountPreferences.getInstance().isTransWithoutWifi();
        if (enableDownload) {
            downloadAndOpen(activity, bean, hash, type);
        } else {
            new TransWithoutWifiDialog()
                    .setContinueListener(new TransWithoutWifiDialog.ContinueListener() {
                        @Override
                        public void onContinue() {
                            downloadAndOpen(activity, bean, hash, type);
                        }
                    }).showIn(activity.getSupportFragmentManager());
        }

    }


    public static void playVideo(BaseActivity activity, CloudFileBean cloudFileBean, int fromType) {
        // Turns the cloud bean into a video UrlBean, whose URL, title, paths and size feed the
        // player extras.
        UrlBean item = UrlBean.newInstanceTypeVideo(cloudFileBean);
        startVideoPlayer(activity, item, fromType);
    }

    public static void startVideoPlayer(BaseActivity activity, UrlBean item, int formType) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("uri", item.getUrl());
        intent.putExtra("title", item.getTitle());
        intent.putExtra("path", item.getPath());
        intent.putExtra("parent_path", item.getParent());
        intent.putExtra("size", item.getFileSize());
        // The player receives the URL, paths and size as separate extras rather than the UrlBean
        // itself.
        intent.putExtra("file_from_type", formType | 1);
        activity.startActivity(intent);

    }

    public static void openByCategory(BaseActivity activity, CloudFileBean bean, List<CloudFileBean> fileList, int fromType) {
        // Dispatches on the category mapped to a MediaType. Images and audio also take the
        // surrounding list so the viewer can page through it.
        MediaType mediaType = MediaTypes.fromCategory(bean.getCategory());
        switch (mediaType) {
            case image:
                viewImages(activity, bean, fileList, fromType);
                break;
            case audio:
                playAudioList(activity, bean, fileList, fromType);
                break;
            case video:
                // The video branch passes no fromType; openVideo always plays with fromType 0, so
                // the player gets file_from_type 1.
                openVideo(activity, bean);
                break;
            case doc:
            case ppt:
            case word:
            case excel:
            case pdf:
            case txt:
                // Every document type goes through openFile, which still needs a MIME type from
                // the name's extension.
                FileActions2.openFile(activity, bean);
                break;
            default:
                // Folders and any category not listed end here with a toast.
                UiUtil.showShortToastRes(R.string.not_support_to_view);
                break;
        }
    }

    public static void playAudioList(BaseActivity activity, CloudFileBean bean, List<CloudFileBean> fileList, int fromType) {
        // The loading dialog cannot be cancelled by the user; only the success or error callback
        // below dismisses it.
        ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // The first subscribeOn(io) runs the source on the io scheduler, while the later
        // subscribeOn(mainThread) makes doOnSubscribe show the dialog on the main thread.
        // observeOn(mainThread) delivers the list there, so UI work is safe in the callbacks.
        io.reactivex.Flowable.fromIterable(fileList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<CloudFileBean>() {
                    @Override
                    public boolean test(CloudFileBean cloudFileBean) throws Exception {
                        MediaType mediaType = MediaTypes.fromCategory(cloudFileBean.getCategory());
                        return mediaType == MediaType.audio;
                    }
                }).map(new io.reactivex.functions.Function<CloudFileBean, UrlBean>() {
            @Override
            public UrlBean apply(CloudFileBean cloudFileBean) throws Exception {
                return UrlBean.newInstanceTypeAudio(cloudFileBean);
            }
        }).toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>() {
                    @Override
                    public void accept(List<UrlBean> list) throws Exception {
                        loadingDialog.dismiss();

                        // The tapped file is converted again here. indexOf finds it only if
                        // UrlBean equality matches the copy in the list; if not, -1 is passed as
                        // the start index.
                        UrlBean currentUrl = UrlBean.newInstanceTypeAudio(bean);
                        PlayerManager.getInstance().setPlaylist(list, list.indexOf(currentUrl));

                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", currentUrl);
                        intent.putExtra("file_from_type", fromType | 1);
                        activity.startActivity(intent);

                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable thr) throws Exception {
                        // On error the dialog is dismissed and nothing is started. The stack trace
                        // is only printed.
                        ThrowableExtension.printStackTrace(thr);
                        loadingDialog.dismiss();
                    }
                });
    }


    /**
     * Like playAudioList but with no filter: every entry in fileList becomes an audio UrlBean, so
     * the caller must pass only audio files.
     */
    public static void playAudioPlaylist(BaseActivity activity, CloudFileBean bean, List<CloudFileBean> fileList, int fromType, String playlistName) {
        ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        io.reactivex.Flowable.fromIterable(fileList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<CloudFileBean, UrlBean>() {
                    @Override
                    public UrlBean apply(CloudFileBean cloudFileBean) throws Exception {
                        return UrlBean.newInstanceTypeAudio(cloudFileBean);
                    }
                }).toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>() {
                    @Override
                    public void accept(List<UrlBean> list) throws Exception {
                        loadingDialog.dismiss();
                        UrlBean currentUrl = UrlBean.newInstanceTypeAudio(bean);
                        PlayerManager.getInstance().setPlaylist(list, list.indexOf(currentUrl));

                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", currentUrl);
                        // These two extras tell the player that a named playlist is playing, with
                        // the name under "file_from_path".
                        intent.putExtra("has_playlist", true);
                        intent.putExtra("file_from_type", fromType | 1);
                        intent.putExtra("file_from_path", playlistName);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable thr) throws Exception {
                        ThrowableExtension.printStackTrace(thr);
                        loadingDialog.dismiss();
                    }
                });
    }

    public static void castToDlna(BaseActivity activity, CloudFileBean bean, boolean isVideo) {
        // Nothing happens, not even a toast, when no DLNA device has been picked.
        Device device = DlnaManager.getInstance().getSelectedDevice();
        if (device == null) {
            return;
        }
        //获取投放媒体url
        String ip = ArsPipeClient.getInstance().getLocalIp(BackupPreferences.getInstance().getHardwareId());
        // SET_DEVICE is posted before SET_URI, so listeners know the target device before they get
        // the media to play on it.
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_DEVICE, isVideo ? MediaCommand.MediaType.VIDEO : MediaCommand.MediaType.AUDIO, device));
        String url = UrlBuilder.buildShowUrl(ip, bean.getFullPath());
        Logger2.debug("video dlna url -- > " + url);
        // The third UrlBean argument is passed as an empty string.
        UrlBean item = new UrlBean(bean.getName(), url, "");
        RxBus.getInstance()
                .post(new MediaCommand(MediaCommand.CommandType.SET_URI, isVideo ? MediaCommand.MediaType.VIDEO : MediaCommand.MediaType.AUDIO, item));
        Intent intent = new Intent(activity, DLNAControllerActivity.class);
        intent.putExtra("uri", url);
        intent.putExtra("title", bean.getName());
        // The device goes into the intent in the form DlnaDeviceUtils.toDeviceInfo gives, not as
        // the Device object.
        intent.putExtra("device", DlnaDeviceUtils.toDeviceInfo(device));
        activity.startActivity(intent);
    }

    public static void openLocalFile(BaseActivity activity, File file, String type) {
        Intent localIntent = new Intent(Intent.ACTION_VIEW);
        // ArsFileProvider fills in the intent's data and type for the local file. The final true
        // is passed to it as is.
        ArsFileProvider.setIntentDataAndType(activity, localIntent, type, file, true);
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> infoList = packageManager.queryIntentActivities(localIntent, 0);
        // If no app resolves the intent, the toast is shown and neither the service nor the viewer
        // is started.
        if (infoList == null || infoList.size() == 0) {
            UiUtil.showShortToastRes(R.string.not_support_to_view_with_phone);
            return;
        }
        // The service's file watcher takes in the copy's folder, so a copy the phone app saves
        // back goes up to the box.
        activity.startService(new Intent(activity, ArsService.class));
        try {
            activity.startActivity(localIntent);
        } catch (ActivityNotFoundException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Same as createFolderDialog: both only call showCreateFolderDialog.
     */
    public static void createFolder(BaseActivity activity, String currentPath, CreateFolderDialog.OnCreateFolderListener listener) {
        showCreateFolderDialog(activity, currentPath, listener);
    }

    public static void viewImages(BaseActivity activity, CloudFileBean currentBean, List<CloudFileBean> fileList, int fromType) {
        ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        io.reactivex.Flowable.fromIterable(fileList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<CloudFileBean>() {
                    @Override
                    public boolean test(CloudFileBean cloudFileBean) throws Exception {
                        MediaType mediaType = MediaTypes.fromCategory(cloudFileBean.getCategory());
                        if (mediaType == MediaType.image) {
                            return true;
                        }
                        return false;
                    }
                }).map(new io.reactivex.functions.Function<CloudFileBean, UrlBean>() {
            @Override
            public UrlBean apply(CloudFileBean cloudFileBean) throws Exception {
                return UrlBean.newInstanceTypeImage(cloudFileBean);
            }
        }).toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>() {
                    @Override
                    public void accept(List<UrlBean> urlBeans) throws Exception {
                        loadingDialog.dismiss();
                        // The list goes to the viewer through a static field, not the intent. It
                        // must be set before startActivity and is replaced on every call.
                        PhotoViewActivity.urlList = urlBeans;
                        // The tapped image is passed as its own UrlBean; the viewer receives it
                        // under "currentbean".
                        UrlBean currentUrl = UrlBean.newInstanceTypeImage(currentBean);
                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        intent.putExtra("currentbean", currentUrl);
                        intent.putExtra("file_from_type", fromType | 1);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable thr) throws Exception {
                        ThrowableExtension.printStackTrace(thr);
                        loadingDialog.dismiss();
                    }
                });
    }

    public static void createFolderDialog(BaseActivity activity, String currentPath, CreateFolderDialog.OnCreateFolderListener listener) {
        showCreateFolderDialog(activity, currentPath, listener);
    }


    /**
     * Always uses fromType 0, whatever screen opened the video.
     */
    public static void openVideo(BaseActivity activity, CloudFileBean cloudFileBean) {
        playVideo(activity, cloudFileBean, 0);
    }

    /**
     * Same pipeline as viewImages, with an extra "auto_dlna" flag set to true.
     */
    public static void viewImagesAutoDlna(BaseActivity activity, CloudFileBean currentBean, List<CloudFileBean> fileList, int fromType) {
        ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        io.reactivex.Flowable.fromIterable(fileList)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<CloudFileBean>() {
                    @Override
                    public boolean test(CloudFileBean cloudFileBean) throws Exception {
                        MediaType mediaType = MediaTypes.fromCategory(cloudFileBean.getCategory());
                        if (mediaType == MediaType.image) {
                            return true;
                        }
                        return false;
                    }
                }).map(new io.reactivex.functions.Function<CloudFileBean, UrlBean>() {
            @Override
            public UrlBean apply(CloudFileBean cloudFileBean) throws Exception {
                return UrlBean.newInstanceTypeImage(cloudFileBean);
            }
        }).toList()
                .doOnSubscribe(new io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>() {
                    @Override
                    public void accept(io.reactivex.disposables.Disposable disposable) throws Exception {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<List<UrlBean>>() {
                    @Override
                    public void accept(List<UrlBean> urlBeans) throws Exception {
                        loadingDialog.dismiss();
                        PhotoViewActivity.urlList = urlBeans;
                        UrlBean currentUrl = UrlBean.newInstanceTypeImage(currentBean);
                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        intent.putExtra("currentbean", currentUrl);
                        intent.putExtra("file_from_type", fromType | 1);
                        // This one extra is the only difference from viewImages.
                        intent.putExtra("auto_dlna", true);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable thr) throws Exception {
                        ThrowableExtension.printStackTrace(thr);
                        loadingDialog.dismiss();
                    }
                });
    }


    /**
     * The dialog is told which folder to create in. Creation and its outcome are left to the
     * listener.
     */
    private static void showCreateFolderDialog(BaseActivity activity, String currentPath, CreateFolderDialog.OnCreateFolderListener listener) {
        CreateFolderDialog dialog = new CreateFolderDialog();
        dialog.setPath(currentPath);
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_create_folder");
    }

    /**
     * The event is posted and the blocking dialog shown before the work starts. The dialog is
     * dismissed in the result and error callbacks below.
     */
    private static void startDownloadTasks(FragmentActivity activity, List<CloudFileBean> list) {
        RxBus.getInstance().post(new FileOperationEvent());
        // The dialog is shown before the pipeline subscribes. The variable is final so the
        // callbacks below can dismiss it.
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.showLoading(activity.getSupportFragmentManager());
        // just(list) emits the whole list as one item, and observeOn(io) moves the map step, with
        // its storage check and queueing, off the main thread.
        io.reactivex.Flowable.just(list)
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<List<CloudFileBean>, Integer>() {
                    // Creates the per-user download directory if missing. If that fails it returns
                    // 0, so any batch with a positive total size is then refused with -99.
                    private long availableStorageBytes() {
                        // 返回空间大小
                        String dir = PathUtils.getCurrentUserDir();
                        File storageDir = new File(dir);
                        if (!storageDir.exists()) {
                            if (!storageDir.mkdirs()) {
                                UiUtil.showShortToast("创建路径失败，无法下载");
                                return 0;
                            }
                        }
                        StatFs statFs = new StatFs(dir);
                        long bytes;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            bytes = statFs.getAvailableBytes();
                        } else {
                            // On API levels below 18, block size times free blocks is computed in
                            // long because int would overflow: 4096 bytes × 1,000,000 blocks is
                            // 4,096,000,000, above Integer.MAX_VALUE of 2,147,483,647.
                            bytes = (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
                        }
                        return bytes;
                    }

                    @Override
                    public Integer apply(List<CloudFileBean> srcs) throws Exception {
                        List<RemoteFileItem> list = new ArrayList<>();
                        long need = 0;
                        // Each file goes to a local folder chosen by its media category. The sizes
                        // are summed to get the total needed.
                        for (CloudFileBean src : srcs) {
                            MediaType type = MediaTypes.fromCategory(src.getCategory());
                            String targetPath = PathUtils.getCategoryPath(type);
                            RemoteFileItem item = new RemoteFileItem(src.getFullPath(), src.getName(), src.getMtime(), targetPath, src.getSize());
                            need += item.getSize();
                            list.add(item);
                        }
                        // The whole batch is checked at once: 3 GB needed against 2 GB free
                        // returns -99 and queues none of the files. An empty list needs 0 and
                        // always passes.
                        if (need > availableStorageBytes()) {
                            return -99;
                        }

                        // Everything is queued in the local store in one call. Transfers are
                        // resumed only when that succeeds, and the result is 0; otherwise it is
                        // -1.
                        if (Transmitter.getInstance().getLocalStore().addAll(list)) {
                            Transmitter.getInstance().getUploadManager().resumeAll();
                            return 0;
                        }
                        return -1;
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Integer>() {
                    @Override
                    public void accept(Integer s) throws Exception {
                        loadingDialog.dismiss();
                        String result = null;
                        // Turns the result code from apply into a toast. Only -99, -1 and 0 are
                        // produced, and any other value would show nothing.
                        switch (s) {
                            case -99:
                                result = "储存空间不足，无法下载";
                                break;
                            case -1:
                                result = "添加下载任务失败";
                                break;
                            case 0:
                                result = "添加下载任务成功";
                                break;
                        }
                        if (result != null) {
                            UiUtil.showShortToast(result);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable thr) throws Exception {
                        // An exception in the map step ends here. The dialog is dismissed with no
                        // toast.
                        ThrowableExtension.printStackTrace(thr);
                        loadingDialog.dismiss();
                    }
                });
    }

    private static void downloadAndOpen(BaseActivity activity, CloudFileBean bean, String hash, String type) {
        // A native progress dialog is used here instead of the RxJava loading dialog. Cancelling
        // it cancels the scanner's work.
        final DownloadProgressDialog dialog = new DownloadProgressDialog(activity, R.style.dialog);
        dialog.setTitle(R.string.file_openning_tip);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Transmitter.getInstance().getScanner().cancel();
            }
        });
        String user = AccountPreferences.getInstance().getUserId();
        String hardWareId = BackupPreferences.getInstance().getDevice().id;
        // The item's target folder is joined from user id, device id and hash, the same values
        // openFile uses to look up the cached copy.
        RemoteFileItem item = new RemoteFileItem(hash, bean.getFullPath(), bean.getName(), bean.getMtime(),
                PathUtils.joinPath(user, hardWareId, hash), bean.getSize());
        item.setFileName(bean.getName());

        // The preview row is written before submit, so it exists when the scanner starts on the
        // item.
        Transmitter.getInstance().getDataStore().getPreviewDao().insertPreview(item);
        Transmitter.getInstance().getScanner().submit(item, new ProgressListener() {
            @Override
            public void onProgress(long current, long total) {
                // Multiplying by 1.0f first makes this float division: 512 of 2048 bytes gives
                // 0.25, shown as 25. With 0 of 0 the quotient is NaN, which the int cast turns
                // into 0.
                float result = 1.0f * current / total;
                dialog.setProgress((int) (result * 100));
            }

            @Override
            public void onStart() {
                // The file is opened in onStart. It opens only while the progress dialog is still
                // showing, so a user who cancelled does not get a viewer popping up later.
                RxBus.getInstance().post(new RetryPolicy(1, false));
                // The file is rebuilt with the same arguments openFile used, so it points at the
                // path being filled by this download.
                File file = PathUtils.getFile(
                        AccountPreferences.getInstance().getUserId(),
                        BackupPreferences.getInstance().getDevice().id,
                        hash, bean.getName());
                if (dialog.isShowing()) {
                    openLocalFile(activity, file, type);
                    dialog.dismiss();
                }
            }

            @Override
            public void onFinish() {
                // onFinish always dismisses the dialog and shows the open-failure toast.
                dialog.dismiss();
                UiUtil.showShortToastRes(R.string.open_failure);
            }
        });
        // The dialog is shown only after submit has been called.
        dialog.show();
    }

    public static void showMoveDialog(FragmentActivity activity, String currentPath, String mSpPath, List<CloudFileBean> selected, OnDialogFragmentButtonClickListener listener) {
        // Mirrors showCopyDialog, but uses a FileMoveDialog under the "dialog_move" tag.
        FileMoveDialog dialog = new FileMoveDialog();
        dialog.setSrcPath(currentPath);
        dialog.setTargetPath(mSpPath);
        dialog.setFileList(selected);
        dialog.setConfirmListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_move");
    }


    /**
     * Same 1000-file limit, event, bundle and unchecked ArrayList cast as openCopyPage. Only the
     * "spec" value is different.
     */
    public static void openMovePage(FragmentActivity activity, String currentPath, List<CloudFileBean> fileList) {
        if (fileList.size() > 1000) {
            UiUtil.showShortToastRes(R.string.copy_too_much_files);
            return;
        }
        RxBus.getInstance().post(new FileOperationEvent());
        Bundle bundle = new Bundle();
        bundle.putString("title", activity.getString(R.string.netdisk));
        bundle.putString("currentpath", "/");
        if (currentPath != null) bundle.putString("src_path", currentPath);
        bundle.putParcelableArrayList("movefilelist", (ArrayList<? extends Parcelable>) fileList);
        if (currentPath != null) {
            int src = currentPath.startsWith("/*usb") ? 2 : 3;
            bundle.putInt("spec", add(src, 32));
        } else {
            bundle.putInt("spec", add(1, 32));
        }
        Intent intent = new Intent(activity, MoveFileActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    public static void showShareToFamilyDialog(FragmentActivity activity, String currentPath, List<CloudFileBean> selected, OnDialogFragmentButtonClickListener listener) {
        FileShareToFamilyDialog dialog = new FileShareToFamilyDialog();
        dialog.setSrcPath(currentPath);
        dialog.setTargetPath("/*public*/");
        dialog.setFileList(selected);
        dialog.setConfirmListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "dialog_share");
    }


    //文件属性
    public static void showFileProperty(BaseActivity activity, CloudFileBean bean) {
        // Shows the property dialog for one bean; the dialog builds itself from that bean.
        NetDiskFilePropertyDialog.newInstance(bean).show(activity.getSupportFragmentManager(), "dialog_file_property");
    }

}
