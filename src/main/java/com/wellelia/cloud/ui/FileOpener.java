/*
 * Routes a cloud file to a viewer by the media type derived from its category. Images and audio
 * open with a list built from the sibling files of the same type, documents go to FileActions2,
 * videos start VideoPlayerActivity, and any other type shows a not-supported toast. The image and
 * audio paths filter and convert the sibling list on an io thread while a non-cancelable loading
 * dialog shows, then dismiss it on the main thread and start the player. Every launched activity
 * gets file_from_type as the caller's value with bit value 4 set.
 */
package com.wellelia.cloud.ui;

import android.content.Intent;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.netdisk.AudioPlayerActivity;
import com.wellelia.cloud.activity.netdisk.PhotoViewActivity;
import com.wellelia.cloud.activity.netdisk.VideoPlayerActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.dialog.ArsLoadingDialog;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.domain.netdisk.GetFileList;
import com.wellelia.cloud.ijkplayer.PlayerManager;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.util.UiUtil;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.util.List;

public class FileOpener {

    /**
     * Copies the bean's url, title, path, parent and size into extras. file_from_type is ORed with
     * 4, so a caller's 1 becomes 5 and 4 stays 4.
     */
    public static void startVideoPlayer(BaseActivity activity, UrlBean bean, int fileFromType) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra("uri", bean.getUrl());
        intent.putExtra("title", bean.getTitle());
        intent.putExtra("path", bean.getPath());
        intent.putExtra("parent_path", bean.getParent());
        intent.putExtra("size", bean.getFileSize());
        intent.putExtra("file_from_type", fileFromType | 4);
        activity.startActivity(intent);
    }

    public static void openDocument(BaseActivity activity, GetFileList.CloudFileBean bean) {
        FileActions2.openFile(activity, bean);
    }

    public static void openVideo(BaseActivity activity, GetFileList.CloudFileBean bean, int fileFromType) {
        startVideoPlayer(activity, UrlBean.newInstanceTypeVideo(bean), fileFromType);
    }

    public static void openFile(BaseActivity activity, GetFileList.CloudFileBean file,
                                List<GetFileList.CloudFileBean> files, int fileFromType) {
        // The switch covers image, six document kinds, audio and video; any other media type
        // reaches default and only shows a toast.
        MediaTypes.MediaType mediaType = MediaTypes.fromCategory(file.getCategory());
        switch (mediaType) {
            case image:
                showImageViewer(activity, file, files, fileFromType);
                break;

            case doc:
            case word:
            case excel:
            case pdf:
            case ppt:
            case txt:
                openDocument(activity, file);
                break;

            case audio:
                playAudioList(activity, file, files, fileFromType);
                break;

            case video:
                openVideo(activity, file, fileFromType);
                break;

            default:
                UiUtil.showShortToastRes(R.string.not_support_to_view);
                break;
        }
    }

    /**
     * Passes 0 as the file-from type, so the player receives 4.
     */
    public static void openVideoDefault(BaseActivity activity, GetFileList.CloudFileBean bean) {
        openVideo(activity, bean, 0);
    }

    public static void showImageViewer(final BaseActivity activity, final GetFileList.CloudFileBean currentFile,
                                       final List<GetFileList.CloudFileBean> files, final int fileFromType) {
        // Neither touch nor back can cancel it while the list is built; it is dismissed in both
        // the success and error consumers.
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        // The first subscribeOn(io) runs iteration, filtering and mapping on an io thread. The
        // later subscribeOn(mainThread) makes doOnSubscribe, and so showLoading, run on the main
        // thread. The final observeOn(mainThread) delivers the finished list there.
        Flowable.fromIterable(files)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<GetFileList.CloudFileBean>() {
                    @Override
                    public boolean test(GetFileList.CloudFileBean bean) throws Exception {
                        // Only siblings whose category maps to image enter the viewer list, so
                        // three images and two documents give a list of three.
                        return MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.image;
                    }
                })
                .map(new io.reactivex.functions.Function<GetFileList.CloudFileBean, UrlBean>() {
                    @Override
                    public UrlBean apply(GetFileList.CloudFileBean bean) throws Exception {
                        return UrlBean.newInstanceTypeImage(bean);
                    }
                })
                .toList()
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
                    public void accept(List<UrlBean> urlImageList) throws Exception {
                        loadingDialog.dismiss();
                        // The list reaches PhotoViewActivity through its static field, set before
                        // startActivity so it is in place when that activity reads it; the clicked
                        // file travels separately as the currentbean extra.
                        PhotoViewActivity.urlList = urlImageList;

                        UrlBean bean = UrlBean.newInstanceTypeImage(currentFile);

                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        intent.putExtra("currentbean", bean);
                        intent.putExtra("file_from_type", fileFromType | 4);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the loading dialog is dismissed and no activity starts.
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Follows the same pipeline as showImageViewer but keeps audio files and hands the list to
     * PlayerManager instead of a static field.
     */
    public static void playAudioList(final BaseActivity activity, final GetFileList.CloudFileBean bean,
                                     List<GetFileList.CloudFileBean> files, final int fileFromType) {
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);
        Flowable.fromIterable(files)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<GetFileList.CloudFileBean>() {
                    @Override
                    public boolean test(GetFileList.CloudFileBean bean) throws Exception {
                        return MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.audio;
                    }
                })
                .map(new io.reactivex.functions.Function<GetFileList.CloudFileBean, UrlBean>() {
                    @Override
                    public UrlBean apply(GetFileList.CloudFileBean bean) throws Exception {
                        return UrlBean.newInstanceTypeAudio(bean);
                    }
                })
                .toList()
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
                    public void accept(List<UrlBean> urlList) throws Exception {
                        loadingDialog.dismiss();

                        UrlBean urlBean = UrlBean.newInstanceTypeAudio(bean);
                        // indexOf matches by UrlBean equality, so the freshly built bean is found
                        // only if equals compares content; otherwise the index is -1.
                        PlayerManager.getInstance().setPlaylist(urlList, urlList.indexOf(urlBean));
                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", urlBean);
                        // Same OR with 4 as the other launches.
                        intent.putExtra("file_from_type", fileFromType | 4);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }
}
