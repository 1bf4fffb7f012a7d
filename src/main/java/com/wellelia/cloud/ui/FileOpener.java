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

import io.reactivex.c.i;
import io.reactivex.c_2;

import java.util.List;

public class FileOpener {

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
        FileActions2.openDocument(activity, bean);
    }

    public static void openVideo(BaseActivity activity, GetFileList.CloudFileBean bean, int fileFromType) {
        startVideoPlayer(activity, UrlBean.newInstanceTypeVideo(bean), fileFromType);
    }

    public static void openFile(BaseActivity activity, GetFileList.CloudFileBean file,
                                List<GetFileList.CloudFileBean> files, int fileFromType) {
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
                openVideoDefault(activity, file);
                break;

            default:
                UiUtil.showShortToastRes(R.string.not_support_to_view);
                break;
        }
    }

    public static void openVideoDefault(BaseActivity activity, GetFileList.CloudFileBean bean) {
        openVideo(activity, bean, 0);
    }

    public static void showImageViewer(final BaseActivity activity, final GetFileList.CloudFileBean currentFile,
                                       final List<GetFileList.CloudFileBean> files, final int fileFromType) {
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside2(false);
        loadingDialog.setCancelable(false);
        c_2.a(files)
                .b(io.reactivex.h.a_2.b())
                .a(io.reactivex.h.a_2.b())
                .a(new i<GetFileList.CloudFileBean>() {
                    @Override
                    public boolean a(GetFileList.CloudFileBean bean) throws Exception {
                        return MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.image;
                    }
                })
                .b(new io.reactivex.c.g<GetFileList.CloudFileBean, UrlBean>() {
                    @Override
                    public UrlBean a(GetFileList.CloudFileBean bean) throws Exception {
                        return UrlBean.newInstanceTypeImage(bean);
                    }
                })
                .i()
                .a(new io.reactivex.c.f<io.reactivex.a.b_2>() {
                    @Override
                    public void a(io.reactivex.a.b_2 disposable) throws Exception {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .b(io.reactivex.android.b.a_2.a())
                .a(io.reactivex.android.b.a_2.a())
                .a(new io.reactivex.c.f<List<UrlBean>>() {
                    @Override
                    public void a(List<UrlBean> urlImageList) throws Exception {
                        loadingDialog.dismiss();
                        PhotoViewActivity.urlList = urlImageList;

                        UrlBean bean = UrlBean.newInstanceTypeImage(currentFile);

                        Intent intent = new Intent(activity, PhotoViewActivity.class);
                        intent.putExtra("currentbean", bean);
                        intent.putExtra("file_from_type", fileFromType | 4);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.c.f<Throwable>() {
                    @Override
                    public void a(Throwable throwable) throws Exception {
                        com.google.a.a.a.a.a.a_2.a(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }

    public static void playAudioList(final BaseActivity activity, final GetFileList.CloudFileBean bean,
                                     List<GetFileList.CloudFileBean> files, final int fileFromType) {
        final ArsLoadingDialog loadingDialog = new ArsLoadingDialog();
        loadingDialog.setCanceledOnTouchOutside2(false);
        loadingDialog.setCancelable(false);
        c_2.a(files)
                .b(io.reactivex.h.a_2.b())
                .a(io.reactivex.h.a_2.b())
                .a(new i<GetFileList.CloudFileBean>() {
                    @Override
                    public boolean a(GetFileList.CloudFileBean bean) throws Exception {
                        return MediaTypes.fromCategory(bean.getCategory()) == MediaTypes.MediaType.audio;
                    }
                })
                .b(new io.reactivex.c.g<GetFileList.CloudFileBean, UrlBean>() {
                    @Override
                    public UrlBean a(GetFileList.CloudFileBean bean) throws Exception {
                        return UrlBean.newInstanceTypeAudio(bean);
                    }
                })
                .i()
                .a(new io.reactivex.c.f<io.reactivex.a.b_2>() {
                    @Override
                    public void a(io.reactivex.a.b_2 disposable) throws Exception {
                        loadingDialog.showLoading(activity.getSupportFragmentManager());
                    }
                })
                .b(io.reactivex.android.b.a_2.a())
                .a(io.reactivex.android.b.a_2.a())
                .a(new io.reactivex.c.f<List<UrlBean>>() {
                    @Override
                    public void a(List<UrlBean> urlList) throws Exception {
                        loadingDialog.dismiss();

                        UrlBean urlBean = UrlBean.newInstanceTypeAudio(bean);
                        PlayerManager.getInstance().setPlaylist(urlList, urlList.indexOf(urlBean));
                        Intent intent = new Intent(activity, AudioPlayerActivity.class);
                        intent.putExtra("currentbean", urlBean);
                        intent.putExtra("file_from_type", fileFromType | 4);
                        activity.startActivity(intent);
                    }
                }, new io.reactivex.c.f<Throwable>() {
                    @Override
                    public void a(Throwable throwable) throws Exception {
                        com.google.a.a.a.a.a.a_2.a(throwable);
                        loadingDialog.dismiss();
                    }
                });
    }
}
