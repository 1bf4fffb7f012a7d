/*
 * Renders a video chat message as a thumbnail with duration and file size, plus a progress bar
 * while a transfer runs; a tap plays the local file or starts its download. bindContent fills the
 * view fields and loads the thumbnail through an in-memory cache, decoding it off the main thread
 * on a miss. A received message whose thumbnail is still downloading polls for the file and then
 * asks the adapter to redraw the row. A received message with a pending video download attaches
 * the base download callback, and a sent in-progress message attaches the upload callback.
 * onProgressUpdate and onTransferDone read the fields set in bindContent, so it must run first.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.widget.chat.CircleImageView;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.ImageCache;
import com.hyphenate.helpdesk.easeui.util.CommonUtils;
import com.hyphenate.util.DateUtils;
import com.hyphenate.util.ImageUtils;

import io.reactivex.Flowable;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class VideoMessageHolder extends BaseMessageViewHolder {
    /**
     * The tap target for playback; it is made unclickable while a transfer reports progress.
     */
    private CircleImageView videoImage;
    private   ProgressBar progressBar; //文件传输进度
    private   TextView fileSizeView;
    private   TextView durationView;


    private VideoMessageHolder(Context context, View itemView) {
        super(context, itemView);
    }

    protected static BaseMessageViewHolder create(Context context, ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new VideoMessageHolder(context, view);
    }


    /**
     * The thumbnail path is the key of the shared ImageCache. A hit sets the bitmap at once; a
     * miss decodes the file on a background task with 160 by 160 as the target size, and caches
     * the result under the same key.
     */
    private void loadThumbnail(final String thumbnailPath, final ImageView imageView, final String remoteUrl, final Message message) {
        Bitmap bitmap = ImageCache.getInstance().get(thumbnailPath);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                // A missing file yields null, which onPostExecute treats as "thumbnail not on
                // disk".
                if (new File(thumbnailPath).exists()) {
                    return ImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
                } else {
                    return null;
                }
            }

            // Runs on the main thread. On null the image is left unchanged, and a thumbnail
            // download is requested only for a FAIL message while CommonUtils reports a network.
            protected void onPostExecute(Bitmap image) {
                super.onPostExecute(image);
                if (image != null) {
                    ImageCache.getInstance().put(thumbnailPath, image);
                    imageView.setImageBitmap(image);
                } else {
                    if (message.getStatus() == Message.Status.FAIL) {
                        if (CommonUtils.isNetWorkConnected(getContext())) {
                            ChatClient.getInstance().chatManager().downloadThumbnail(message);
                        }
                    }
                }
            }
        }.execute();

    }

    /**
     * An existing local file is played through FileActions; the context is cast to BaseActivity,
     * which throws ClassCastException for any other context. Otherwise downloadAttachment runs on
     * a background task and nothing plays, so the user must tap again once the file exists.
     */
    private void playVideo(Message message) {
        final String filePath = ((EMVideoMessageBody)  message.getBody()).getLocalUrl();
        final File file = new File(filePath);
        if (file.exists()) {

            //执行播放视频
              FileActions.playVideo((BaseActivity)getContext(), file, 256, ((EMVideoMessageBody)  message.getBody()).displayName());
        } else {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    ChatClient.getInstance().chatManager().downloadAttachment(message);
                    return null;
                }

                protected void onPostExecute(Void result) {
                };
            }.execute();

        }
    }

    @Override
    protected void bindContent(final Message message) {
        videoImage = (CircleImageView) findView( R.id.chat_detail_message_video);
        progressBar = (ProgressBar) findView(R.id.chat_detail_message_progress);
        fileSizeView = (TextView) findView(R.id.chat_detail_message_file_size);
        durationView = (TextView) findView(R.id.chat_detail_message_file_duration);

        final EMVideoMessageBody videoBody = (EMVideoMessageBody)  message.getBody();

        Logger2.info("chat_msg------------getLocalThumb" + videoBody.getLocalThumb());
        Logger2.info("chat_msg------------getThumbnailUrl" + videoBody.getThumbnailUrl());
        Logger2.info("chat_msg------------getRemoteUrl" + videoBody.getRemoteUrl());

        // This local path drives both loadThumbnail calls; when it is null no thumbnail is loaded
        // during bind.
        String TempThumbnailUrl = videoBody.getLocalThumb();

        videoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo(message);
            }
        });

        //直接加载视频缩略图
        if (TempThumbnailUrl !=null){
            // Runs for both directions; the received branch below may reset the image to the
            // placeholder and load it again.
            loadThumbnail( TempThumbnailUrl,videoImage,videoBody.getThumbnailUrl(), message);
        }

        // A zero or negative duration leaves the duration view's text unchanged.
        if (videoBody.getDuration() > 0) {
            String duration = DateUtils.toTime(videoBody.getDuration());
            setText(R.id.chat_detail_message_file_duration,duration);
        }
        if (message.direct() == Message.Direct.RECEIVE) {
            // The SDK length only decides whether a size is shown; the shown value comes from the
            // ArsFileLength attribute, which defaults to "0".
            if (videoBody.getVideoFileLength() > 0) {
                long length = Long.valueOf(message.getStringAttribute("ArsFileLength","0"));
                String size = FileSizeFormatter.formatBytes(length);
                setText(R.id.chat_detail_message_file_size,size);
            }
        } else {
            // A sent video's size is its local file length, so nothing is shown when the path is
            // null or the file is gone.
            if (videoBody.getLocalUrl() != null && new File(videoBody.getLocalUrl()).exists()) {
                long length = new File(videoBody.getLocalUrl()).length();
                String size = FileSizeFormatter.formatBytes(length);
                setText(R.id.chat_detail_message_file_size,size);
            }
        }
        if (message.direct() == Message.Direct.RECEIVE) {
            if (videoBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING ||
                    videoBody.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                videoImage.setImageResource(R.drawable.default_image);
                //每隔1秒轮询缩略图文件，结束后刷新该条消息
                Flowable.interval(1000L, 1000L, TimeUnit.MILLISECONDS)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .take(10L)
                        .skipWhile(new io.reactivex.functions.Predicate<Long>() {
                            @Override
                            public boolean test(Long aLong) throws Exception {
                                // Ticks are skipped while the local thumbnail file is missing.
                                // take(10) caps polling at ten one-second ticks, and first(1L)
                                // emits 1 if the file never appears, so the row is refreshed
                                // either way.
                                return !(new File(videoBody.getLocalThumb())).exists();
                            }
                        })
                        .first(Long.valueOf(1L))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.BiConsumer<Long, Throwable>() {
                            @Override
                            public void accept(Long aLong, Throwable throwable) throws Exception {
                                // Runs on the main thread whether the Single succeeded or failed,
                                // and checks for a null adapter.
                                Logger2.info("chat notifyItemChanged");
                                if(adapter !=null){
                                    adapter.refreshMessage(message);
                                }
                            }
                        });
            } else {
                // The placeholder stays visible if the local thumbnail is missing or is still
                // decoding.
                videoImage.setImageResource(R.drawable.default_image);
                if (TempThumbnailUrl !=null){
                    loadThumbnail( TempThumbnailUrl,videoImage,videoBody.getThumbnailUrl(), message);
                }

            }

            // Only a pending or running video download gets the download callback; a finished or
            // failed one is left alone.
            if (videoBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING ||
                    videoBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                attachDownloadCallback();
            }
        } else {
            // Sent videos follow the same status rules as sent images: an upload callback while in
            // progress, and only a log entry on failure.
            if (message.getStatus() == Message.Status.INPROGRESS) {
                attachUploadCallback();
            } else if (message.getStatus() == Message.Status.FAIL) {
                Logger2.error("发送消息失败：" + message.getBody().toString());
            }
        }
    }

    @Override
    protected void onTransferDone() {
        super.onTransferDone();

        Logger2.info("chat file ------onUpdateView");

        // 完成之后，隐藏进度条并显示文件大小和时长
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (fileSizeView.getVisibility() == View.GONE) {
            fileSizeView.setVisibility(View.VISIBLE);
        }
        if (durationView.getVisibility() == View.GONE) {
            durationView.setVisibility(View.VISIBLE);
        }

        adapter.refreshMessage(message);
        videoImage.setClickable(true);
    }

    @Override
    protected void onProgressUpdate(int progress) {
        super.onProgressUpdate(progress);
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (fileSizeView.getVisibility() == View.VISIBLE) {
            fileSizeView.setVisibility(View.GONE);
        }
        if (durationView.getVisibility() == View.VISIBLE) {
            durationView.setVisibility(View.GONE);
        }

        progressBar.setProgress(progress);
        videoImage.setClickable(false);
    }
}
