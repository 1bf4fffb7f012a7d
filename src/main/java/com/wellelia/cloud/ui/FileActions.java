/*
 * Gathers static entry points that act on local files from the UI: opening them in this app's
 * viewers or in another app, casting them to a DLNA device, showing rename, delete, property,
 * share and upload dialogs, and queueing uploads. Media opening dispatches on MediaTypes and ends
 * in an Intent to an in-app image, audio or video activity that carries a file_from_type with the
 * 2 bit set. Uploads come in two families with one shape: a loading dialog is shown, the file list
 * becomes task records on an io thread, the records are stored, the matching transfer engine is
 * resumed, and a result code is reported back on the main thread. The class holds no state beyond
 * two public limits.
 */
package com.wellelia.cloud.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.DLNAControllerActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.bus.RxBus;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.dialog.ShareDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileDeleteDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FilePropertyDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.FileRenameDialog;
import com.wellelia.cloud.dialog.desktop.filemanager.UploadTargetDialog;
import com.wellelia.cloud.dlna.DlnaDeviceUtils;
import com.wellelia.cloud.dlna.DlnaManager;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.event.FileOperationEvent;
import com.wellelia.cloud.event.MediaCommand;
import com.wellelia.cloud.fileserver.FileServerUtil;
import com.wellelia.cloud.ijkplayer.PlayerManager;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.transfer.Transmitter;
import com.wellelia.cloud.upload.DownloadManager;
import com.wellelia.cloud.upload.cache.UploadDbManager;
import com.wellelia.cloud.transfer.model.LocalFileItem;
import com.wellelia.cloud.transfer.model.MediaItem;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.TextUtil;
import com.wellelia.cloud.util.UiUtil;
import com.arscloud.fileprovider.ArsFileProvider;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.model.meta.Device;

/**
 * 文件操作相关方法
 */
public final class FileActions {

    /**
     * Upper bound on how many paths shareLocalFiles accepts: a list of 9 passes and a list of 10
     * is refused with a toast. It is public and not final, so other code can change it at run
     * time.
     */
    public static long maxShareCount = 9;
    /**
     * 20 * 1024 * 1024 = 20,971,520 bytes, that is 20 MiB; public and mutable like maxShareCount.
     */
    public static long maxSizeBytes = 20 * 1024 * 1024;

    /**
     * Hands the file to whichever installed app handles ACTION_VIEW for its MIME type, with
     * ArsFileProvider filling in the intent's data URI and type.
     */
    public static void openFileExternally(Context context, File file) {
        // Get extension of file
        String name = file.getName();
        String extension = TextUtil.getNameAfterLastDot(name);

        // Get mime type for this extension
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Lowercasing lets an extension such as JPG find the same entry as jpg; an extension the
        // map does not know yields a null type, which is passed on unchanged.
        String fileType = mime.getMimeTypeFromExtension(extension.toLowerCase());

        // Create new intent for this browsing
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ArsFileProvider.setIntentDataAndType(context, intent, fileType, file, true);

        // When no app can handle the intent, the exception is only logged: nothing opens and the
        // user sees no message.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Validates the paths before opening the local share dialog; each failed check shows a toast
     * and returns without a dialog.
     */
    public static void shareLocalFiles(FragmentActivity activity, int tag, List<String> paths) {
        // The operation event goes out first, so it is posted even when the share is then refused.
        RxBus.getInstance().post(new FileOperationEvent());

        if (paths.size() > maxShareCount) {
            UiUtil.showShortToastRes(R.string.share_file_max_count);
            return;
        }
        // One directory anywhere in the list refuses the whole share, even if every other path is
        // a regular file.
        for (String path : paths) {
            File file = new File(path);
            if (file.isDirectory()) {
                UiUtil.showShortToastRes(R.string.share_folder_illegality);
                return;
            }
        }
        ShareDialog shareDialog = ShareDialog.newLocalInstance(paths);
        shareDialog.show(activity.getSupportFragmentManager(), "shareLocal");
    }

    public static void showRenameDialog(
            FragmentActivity activity, File file, FileRenameDialog.RenameListener listener) {
        FileRenameDialog dialog = new FileRenameDialog();
        dialog.setOldName(file.getName());
        dialog.setParentPath(file.getParent());
        dialog.setListener(listener);
        String tag = "dialog_rename";
        final FragmentManager fm;
        // When the listener is a Fragment the dialog goes on that fragment's child manager, so it
        // belongs to the fragment rather than the activity; any other listener falls back to the
        // activity's manager.
        if (listener instanceof Fragment) {
            fm = ((Fragment) listener).getChildFragmentManager();
        } else {
            fm = activity.getSupportFragmentManager();
        }
        dialog.show(fm, tag);
    }

    public static void showUploadConfirmDialog(FragmentActivity activity, String path, List<File> files) {
        UploadTargetDialog uploadConfirmDialog = new UploadTargetDialog();
        uploadConfirmDialog.setPath(path);
        uploadConfirmDialog.setFiles(files);
        uploadConfirmDialog.show(activity.getSupportFragmentManager(), "dialog_upload_confirm");
    }

    /**
     * Shows a blocking loading dialog and queues the files into the Transmitter task store under
     * the fixed remote path string, with the share flag set so the toasts use the sharing texts;
     * the activity stays open.
     */
    public static void uploadFiles(FragmentActivity activity, List<File> files) {
        uploadFilesWithProgressAndFlag(activity, false, "/*public*/", files, true);
    }

    public static void showDeleteDialog(
            FragmentActivity activity, List<File> files, FileDeleteDialog.Callback listener) {
        FileDeleteDialog dialog = new FileDeleteDialog();
        dialog.setFiles(files);
        dialog.setCallback(listener);
        String tag = "dialog_delete";
        final FragmentManager fm;
        // Same manager choice as showRenameDialog: a Fragment callback hosts the dialog among its
        // own children.
        if (listener instanceof Fragment) {
            fm = ((Fragment) listener).getChildFragmentManager();
        } else {
            fm = activity.getSupportFragmentManager();
        }
        dialog.show(fm, tag);
    }

    public static void showPropertyDialog(FragmentActivity activity, List<File> files, boolean isLocal) {
        // A null or empty list shows nothing.
        if (files == null || files.isEmpty()) {
            return;
        }
        FilePropertyDialog dialog = new FilePropertyDialog();
        dialog.setCategory(isLocal);
        dialog.setFiles(files);
        dialog.show(activity.getSupportFragmentManager(), "dialog_file_property");
    }

    /**
     * Entry for the MediaItem upload path with a caller-supplied dialog; extra, LocalDir and
     * remoteDir go into every MediaItem unchanged.
     */
    public static void uploadFilesToPath(FragmentActivity activity, boolean closeOnFinish, ArsLoadingDialog loadingDialog,
                                         String extra, String LocalDir, String remoteDir, List<File> files) {
        uploadFilesWithDialogAndPaths(activity, closeOnFinish, loadingDialog, extra, LocalDir, remoteDir, files);
    }

    /**
     * The dialog is only dismissed later, never shown here, so showing it is left to the caller;
     * the share flag is off.
     */
    public static void uploadFilesWithDialog(FragmentActivity activity, boolean backToRoot,
                                             ArsLoadingDialog dialog, String remotePath, List<File> files) {
        uploadFilesWithDialogAndFlag(activity, backToRoot, dialog, remotePath, files, false);
    }

    /**
     * Like uploadFilesToPath, but creates and shows its own non-cancelable loading dialog first.
     */
    public static void uploadFilesWithPathsProgress(FragmentActivity activity, boolean backToRoot,
                                                    String extra, String LocalDir, String remoteDir, List<File> files) {
        uploadFilesWithPaths(activity, backToRoot, extra, LocalDir, remoteDir, files);
    }

    /**
     * Shows its own loading dialog and uploads through the Transmitter path with the share flag
     * off.
     */
    public static void uploadFilesWithProgress(FragmentActivity activity, boolean backToRoot,
                                               String remotePath, List<File> files) {
        uploadFilesWithProgressAndFlag(activity, backToRoot, remotePath, files, false);
    }

    /**
     * The loading dialog cannot be cancelled and is shown before the work starts. Only the result
     * and error handlers in uploadFilesWithDialogAndFlag dismiss it.
     */
    private static void uploadFilesWithProgressAndFlag(
            FragmentActivity activity, boolean backToRoot,
            String remotePath, List<File> files, boolean share) {
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());
        uploadFilesWithDialogAndFlag(activity, backToRoot, dialog, remotePath, files, share);
    }

    /**
     * Documents opened from here go straight to an external app; this path has no in-app viewer.
     */
    public static void openFile(BaseActivity activity, File file) {
        openFileExternally(activity, file);
    }

    /**
     * The file name serves as the player title.
     */
    public static void openVideo(BaseActivity activity, File file, int fromType) {
        playVideo(activity, file, fromType, file.getName());
    }

    public static void openMediaFile(
            BaseActivity activity, File file, int remoteDownloadGuidingFrom, String from_path) {
        openMediaFileByType(activity, file, remoteDownloadGuidingFrom, from_path, "");
    }

    /**
     * Chooses a viewer from the file name through MediaTypes: images, audio and video open in-app
     * with the given origin; doc, rar, unknow and other go to an external app; any other type
     * falls to default and does nothing. Only image and audio receive from_path and from_keyword,
     * while video gets neither.
     */
    public static void openMediaFileByType(
            BaseActivity activity, File file, int fromType, String from_path, String from_keyword) {
        MediaTypes.MediaType type = MediaTypes.getMediaType(file.getName());
        switch (type) {
            case image:
                viewImageWithKeyword(activity, file, fromType, from_path, from_keyword);
                break;
            case audio:
                playAudio(activity, file, fromType, from_path, from_keyword);
                break;
            case video:
                openVideo(activity, file, fromType);
                break;
            case doc:
                openFile(activity, file);
                break;
            case rar:
            case unknow:
            case other:
                openFileExternally(activity, file);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the audio player with the whole playlist queued and file as the starting track,
     * building one UrlBean per playlist entry before the player starts.
     */
    public static void playAudioPlaylist(
            BaseActivity activity, File file, List<File> playlist, int fromType, String from_path) {
        final ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The first subscribeOn keeps the iteration and mapping on an io thread; the later
        // subscribeOn(main thread) makes the subscription, and so the doOnSubscribe that shows the
        // dialog, happen on the main thread. Results and errors come back on the main thread.
        Flowable.fromIterable(playlist)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<File, UrlBean>() {
                    @Override
                    public UrlBean apply(File file) throws Exception {
                        return UrlBean.newInstanceTypeAudio(file);
                    }
                })
                .toList()
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        dialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<UrlBean>>() {
                    @Override
                    public void accept(List<UrlBean> urlBeans) throws Exception {
                        dialog.dismiss();
                        UrlBean audioBean = UrlBean.newInstanceTypeAudio(file);
                        // indexOf depends on UrlBean equality: the freshly built bean finds its
                        // place only if it equals the one mapped from the same file, and a file
                        // not in the playlist gives -1 as the start index.
                        PlayerManager.getInstance().setPlaylist(urlBeans, urlBeans.indexOf(audioBean));
                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", audioBean);
                        intent.putExtra("has_playlist", true);
                        // OR-ing sets the 2 bit whatever the caller passed: 0 becomes 2, 1 becomes
                        // 3 and 2 stays 2.
                        intent.putExtra("file_from_type", fromType | 2);
                        intent.putExtra("file_from_path", from_path);
                        activity.startActivity(intent);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // On failure the dialog is dismissed after logging and no player opens.
                        ThrowableExtension.printStackTrace(e);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Casts a local file to the DLNA device already chosen in DlnaManager; with no device chosen
     * the call returns silently.
     */
    public static void castToDlna(BaseActivity activity, File file, boolean isVideo) {
        Device selectedDevice = DlnaManager.getInstance().getSelectedDevice();
        if (null == selectedDevice) {
            return;
        }

        // The device command is posted before the URI command, so listeners get the target before
        // the media; both carry VIDEO or AUDIO according to isVideo.
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_DEVICE,
                isVideo ? MediaCommand.MediaType.VIDEO : MediaCommand.MediaType.AUDIO,
                selectedDevice));
        // The local file server is started before the URL is built, so the URL handed to the
        // device points at a running server.
        FileServerUtil.startFileService();

        // The same URL builder serves audio as well as video.
        String url = FileServerUtil.buildVideoUrl(file.getAbsolutePath());
        Logger2.i("video dlna url -- > " + url);
        final UrlBean bean = new UrlBean(file.getName(), url, "");
        RxBus.getInstance().post(new MediaCommand(MediaCommand.CommandType.SET_URI,
                isVideo ? MediaCommand.MediaType.VIDEO : MediaCommand.MediaType.AUDIO, bean));
        // The controller screen gets the URL, the file name as title and a device description
        // converted from the cling Device.
        Intent intent = new Intent(activity, DLNAControllerActivity.class);
        intent.putExtra("uri", url);
        intent.putExtra("title", file.getName());
        intent.putExtra("device", DlnaDeviceUtils.toDeviceInfo(selectedDevice));
        activity.startActivity(intent);
    }

    // region Internal

    @SuppressLint("CheckResult")
    private static void uploadFilesWithDialogAndPaths(FragmentActivity activity, boolean backToRoot,
                                                      ArsLoadingDialog dialog, String extra, String LocalDir, String remoteDir, List<File> files) {
        // Builds one MediaItem per file, stores them through the upload DAO and resumes
        // DownloadManager; the map step returns 0 on success, -1 when insertAll reports failure
        // and -2 when a directory is met. The operation event and start toast are issued on the
        // calling thread before any work begins.
        RxBus.getInstance().post(new FileOperationEvent());
        UiUtil.showShortToastRes(R.string.add_upload_start);
        // Flowable.just captures the list on the calling thread; observeOn moves the map, and so
        // the file checks and database writes, onto an io thread.
        Flowable.just(files)
                .observeOn(Schedulers.io())
                .map(new Function<List<File>, Integer>() {
                    @Override
                    public Integer apply(List<File> files) throws Exception {
                        List<MediaItem> list = new ArrayList<>();
                        long start = System.currentTimeMillis();
                        Logger2.d("*************************** Upload start at " + start);
                        for (File file : files) {
                            String localFullName = file.getAbsolutePath();
                            Logger2.d("*************************** Add:" + localFullName);
                            // A directory aborts at once with -2 before anything is stored, so
                            // files listed before it are not uploaded either.
                            if (file.isDirectory()) {
                                // 不支持文件夹
                                return -2;
                            } else {
                                list.add(new MediaItem(extra, LocalDir, remoteDir, localFullName));
                            }
                        }
                        long end1 = System.currentTimeMillis();
                        Logger2.d("*************************** Upload build cost " + (end1 - start));
                        long start2 = System.currentTimeMillis();
                        Logger2.d("*************************** Upload insert at " + start2);
                        // An empty list still reaches insertAll, so its return value alone decides
                        // the code.
                        boolean insertSucceed = UploadDbManager.getInstance().getUploadDao().insertAll(list);
                        long end2 = System.currentTimeMillis();
                        Logger2.d("*************************** Upload insert cost " + (end2 - start2));
                        int code = insertSucceed ? 0 : -1;
                        // Queued tasks are resumed only after a successful insert.
                        if (insertSucceed) {
                            DownloadManager.getInstance().resumeAll();
                        }
                        return code;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer code) throws Exception {
                        // Dismissed first for every result code; with backToRoot the activity is
                        // finished before the toast is shown.
                        dialog.dismiss();
                        String toast = null;
                        if (backToRoot) {
                            activity.finish();
                        }
                        // Only -2 uses the fixed literal toast; the other codes use string
                        // resources and leave toast null, so the check below skips it.
                        switch (code) {
                            case -1:
                                UiUtil.showShortToastRes(R.string.add_upload_failed);
                                break;
                            case 0:
                                UiUtil.showShortToastRes(R.string.add_upload_succeed);
                                break;
                            case -2:
                                toast = "不支持上传文件夹";
                                break;
                        }
                        if (!TextUtils.isEmpty(toast)) {
                            UiUtil.showShortToast(toast);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // An exception from the io step, such as a DAO failure, ends up here
                        // instead; it shows the same failure toast as -1 but does not finish the
                        // activity.
                        ThrowableExtension.printStackTrace(e);
                        dialog.dismiss();
                        UiUtil.showShortToastRes(R.string.add_upload_failed);
                    }
                });
    }
    // endregion

    private static void uploadFilesWithPaths(FragmentActivity activity, boolean backToRoot,
                                             String extra, String LocalDir, String remoteDir, List<File> files) {
        // Mirror of uploadFilesWithProgressAndFlag for the MediaItem path: a non-cancelable
        // loading dialog is shown before the work begins.
        ArsLoadingDialog dialog = new ArsLoadingDialog();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.showLoading(activity.getSupportFragmentManager());
        uploadFilesWithDialogAndPaths(activity, backToRoot, dialog, extra, LocalDir, remoteDir, files);
    }

    private static void uploadFilesWithDialogAndFlag(
            FragmentActivity activity, boolean backToRoot,
            ArsLoadingDialog dialog, String remotePath, List<File> files, boolean share) {
        // Same flow as uploadFilesWithDialogAndPaths, but each file becomes a LocalFileItem saved
        // in the Transmitter task store and the sync controller is resumed. share only switches
        // the start and success texts, e.g. share true shows sharing_to_family_start, then
        // sharing_to_family; failures use add_upload_failed either way.
        RxBus.getInstance().post(new FileOperationEvent());
        final int startTipRes = share ? R.string.sharing_to_family_start : R.string.add_upload_start;
        UiUtil.showShortToastRes(startTipRes);
        Flowable.just(files)
                .observeOn(Schedulers.io())
                .map(new Function<List<File>, Integer>() {
                    @Override
                    public Integer apply(List<File> files) throws Exception {
                        List<LocalFileItem> list = new ArrayList<>();
                        long start = System.currentTimeMillis();
                        Logger2.d("*************************** Upload start at " + start);
                        for (File file : files) {
                            String localFullName = file.getAbsolutePath();
                            Logger2.d("*************************** Add:" + localFullName);
                            // As in the other path, one directory returns -2 before saveAll, so
                            // nothing in the batch is stored.
                            if (file.isDirectory()) {
                                // 不支持文件夹
                                return -2;
                            } else {
                                list.add(new LocalFileItem(remotePath, localFullName));
                            }
                        }
                        long end1 = System.currentTimeMillis();
                        Logger2.d("*************************** Upload build cost " + (end1 - start));
                        long start2 = System.currentTimeMillis();
                        Logger2.d("*************************** Upload insert at " + start2);
                        boolean insertSucceed = Transmitter.getInstance().getTaskStore().saveAll(list);
                        long end2 = System.currentTimeMillis();
                        Logger2.d("*************************** Upload insert cost " + (end2 - start2));
                        int code = insertSucceed ? 0 : -1;
                        // Resuming waits for a successful save.
                        if (insertSucceed) {
                            Transmitter.getInstance().getSyncController().resumeAll();
                        }
                        return code;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer code) throws Exception {
                        dialog.dismiss();
                        String toast = null;
                        if (backToRoot) {
                            activity.finish();
                        }
                        switch (code) {
                            case -1:
                                UiUtil.showShortToastRes(R.string.add_upload_failed);
                                break;
                            case 0:
                                final int succeedTipRes = share ? R.string.sharing_to_family : R.string.add_upload_succeed;
                                UiUtil.showShortToastRes(succeedTipRes);
                                break;
                            case -2:
                                toast = "不支持上传文件夹";
                                break;
                        }
                        if (!TextUtils.isEmpty(toast)) {
                            UiUtil.showShortToast(toast);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Errors skip the backToRoot finish and show the generic failure toast.
                        ThrowableExtension.printStackTrace(e);
                        dialog.dismiss();
                        UiUtil.showShortToastRes(R.string.add_upload_failed);
                    }
                });
    }

    /**
     * Routes any file to the video player with origin 0, which reaches the player as
     * file_from_type 2, without checking its media type.
     */
    public static void playMedia(BaseActivity activity, File file) {
        openVideo(activity, file, 0);
    }

    public static void viewImage(
            BaseActivity activity, File file, int remoteDownloadGuidingFrom, String from_path) {
        // The empty keyword means no file_from_keyword extra is added.
        viewImageWithKeyword(activity, file, remoteDownloadGuidingFrom, from_path, "");
    }

    /**
     * Opens the in-app photo viewer on a single image bean; from_keyword is attached only when
     * non-empty, so the viewer sees no keyword extra for null or "".
     */
    public static void viewImageWithKeyword(
            BaseActivity activity, File file, int fromType, String from_path, String from_keyword) {
        UrlBean bean = UrlBean.newInstanceTypeImage(file);
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        intent.putExtra("currentbean", bean);
        intent.putExtra("file_from_type", fromType | 2);
        intent.putExtra("file_from_path", from_path);
        if (!TextUtils.isEmpty(from_keyword)) {
            intent.putExtra("file_from_keyword", from_keyword);
        }
        activity.startActivity(intent);
    }

    public static void playAudioSimple(
            BaseActivity activity, File file, int fromType, String from_path) {
        // Empty keyword, so the audio player gets no keyword extra and no playlist flag.
        playAudio(activity, file, fromType, from_path, "");
    }

    /**
     * Same extras as viewImageWithKeyword, plus auto_dlna set to true.
     */
    public static void viewImageAutoDlna(
            BaseActivity activity, File file, int fromType, String from_path, String from_keyword) {
        UrlBean bean = UrlBean.newInstanceTypeImage(file);
        Intent intent = new Intent(activity, PhotoViewActivity.class);
        intent.putExtra("currentbean", bean);
        intent.putExtra("file_from_type", fromType | 2);
        intent.putExtra("file_from_path", from_path);
        if (!TextUtils.isEmpty(from_keyword)) {
            intent.putExtra("file_from_keyword", from_keyword);
        }
        intent.putExtra("auto_dlna", true);
        activity.startActivity(intent);
    }

    /**
     * uri and path both carry the absolute path, and parent_path is null for a file with no
     * parent; unlike the image and audio viewers, no from_path or keyword is sent.
     */
    public static void playVideo(BaseActivity activity, File file, int fromType, String title) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("uri", file.getAbsolutePath());
        intent.putExtra("path", file.getAbsolutePath());
        intent.putExtra("parent_path", file.getParent());
        intent.putExtra("file_from_type", fromType | 2);
        activity.startActivity(intent);
    }

    /**
     * Single-track audio: no playlist is set on PlayerManager and no has_playlist extra is added,
     * unlike playAudioPlaylist.
     */
    public static void playAudio(
            BaseActivity activity, File file, int fromType, String from_path, String from_keyword) {
        UrlBean bean = UrlBean.newInstanceTypeAudio(file);
        Intent intent = new Intent(activity, AudioPlayerActivity.class);
        intent.putExtra("currentbean", bean);
        intent.putExtra("file_from_type", fromType | 2);
        intent.putExtra("file_from_path", from_path);
        if (!TextUtils.isEmpty(from_keyword)) {
            intent.putExtra("file_from_keyword", from_keyword);
        }
        activity.startActivity(intent);
    }

}
