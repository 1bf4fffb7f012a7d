/*
 * Renders an image chat message in a list row. bindContent looks up the row's views and shows the
 * size from the ArsFileLength attribute. It loads the thumbnail (received) or the local file
 * (sent) through the image loader, and a tap on the bubble opens a full-screen photo viewer. For
 * sent messages still in progress it attaches the base class's upload callback. The overridden
 * onProgressUpdate and onTransferDone read the view fields that bindContent fills, so bindContent
 * must run first on a holder.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ChatPhotoActivity;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.widget.RoundedCornerImageView;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.Message;

import java.io.File;

public class ImageMessageHolder extends BaseMessageViewHolder {
    /**
     * Shown during a transfer and hidden once it ends, always the opposite of fileSizeView.
     */
    private   ProgressBar progressBar; //文件传输进度
    private   TextView fileSizeView;

    private RoundedCornerImageView imageView;
    private View bubbleContainer;

    private ImageMessageHolder(Context context, View itemView) {
        super(context, itemView);
    }

    /**
     * attachToRoot is false, so parent only supplies layout params; MessageHolderFactory passes
     * either the send or the receive layout to this one class.
     */
    protected static BaseMessageViewHolder create(Context context, ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ImageMessageHolder(context, view);
    }

    /**
     * For received messages localcache is the thumbnail URL; for sent ones it is the local file
     * path, so the loader gets whatever source the caller chose.
     */
    private boolean loadImage(String localcache, ImageView imageView, String remoteUrl, final Message message) {
        ImageLoader.getInstance().loadCached(imageView.getContext(), localcache, imageView);

        return true;
    }


    /**
     * Received images use the remote URL with "?level=original" appended for two of the bean's
     * fields, plus the thumbnail URL. Sent images use the absolute local path for all three
     * locations.
     */
    private void openPhotoViewer(Message message) {
        UrlBean tempCurPicBean = null;
        if (message.direct() == Message.Direct.RECEIVE) {   //代表下载的文件
            tempCurPicBean = new UrlBean(
                    ((EMImageMessageBody) message.getBody()).displayName(),
                    ((EMImageMessageBody) message.getBody()).getRemoteUrl() + "?level=original",
                    ((EMImageMessageBody) message.getBody()).getThumbnailUrl(),
                    ((EMImageMessageBody) message.getBody()).getRemoteUrl() + "?level=original",
                    message.messageId(),
                    false);

        } else {
            String strFilepath = ((EMImageMessageBody)  message.getBody()).getLocalUrl();
            File mfile = new File(strFilepath);

            tempCurPicBean = new UrlBean(
                    ((EMImageMessageBody)  message.getBody()).displayName(),
                    mfile.getAbsolutePath(),
                    mfile.getAbsolutePath(),
                    mfile.getAbsolutePath(),
                    message.messageId(),
                    false);
        }

        Intent intent = new Intent(getContext(), ChatPhotoActivity.class);
        // The peer is the sender for received messages and the recipient for sent ones, so the
        // viewer gets the other side of the conversation.
        intent.putExtra("tochatUser", message.direct() == Message.Direct.RECEIVE ?
                message.from() : message.to());
        intent.putExtra("currentbean", tempCurPicBean);
        getContext().startActivity(intent);
    }


    @Override
    protected void bindContent(final Message message) {
        // These lookups fill the fields that onTransferDone and onProgressUpdate later read.
        progressBar = (ProgressBar) findView(R.id.chat_detail_message_progress);
        fileSizeView = (TextView) findView(R.id.chat_detail_message_file_size);
        imageView = (RoundedCornerImageView) findView( R.id.chat_detail_message_image);
        imageView.setRoundness(8f);
        bubbleContainer = findView( R.id.chat_detail_bubble_view_container);

        final EMImageMessageBody imgBody = (EMImageMessageBody) message.getBody();

        // A missing attribute falls back to "0" and shows the formatted size of zero bytes; a
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        String modifyText = FileSizeFormatter.formatBytes(Long.valueOf(message.getStringAttribute("ArsFileLength", "0")));
        fileSizeView.setText(modifyText);

        bubbleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoViewer(message);
            }
        });

        // 接收消息的view显示
        if (message.direct() == Message.Direct.RECEIVE) {
            loadImage(imgBody.getThumbnailUrl(), imageView, imgBody.getRemoteUrl(), message);
        } else {
            //此消息为自己消息
            if (message.getStatus() == Message.Status.INPROGRESS) {
                attachUploadCallback();
            } else if (message.getStatus() == Message.Status.FAIL) {
                Logger2.error("发送消息失败：" + message.getBody().toString());
            }
            String localUri = ((EMImageMessageBody)  message.getBody()).getLocalUrl();
            loadImage(localUri, imageView, localUri, message);
        }
    }

    @Override
    protected void onTransferDone() {
        super.onTransferDone();

        Logger2.info("chat file ------onUpdateView");

        // 完成之后，隐藏进度条并显示文件大小
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (fileSizeView.getVisibility() == View.GONE) {
            fileSizeView.setVisibility(View.VISIBLE);
        }

        // adapter and message are base-class fields; the refresh redraws this row in its finished
        // state.
        adapter.refreshMessage(message);
        imageView.setClickable(true);
    }

    @Override
    protected void onProgressUpdate(int progress) {
        super.onProgressUpdate(progress);
        // Each report puts the row back into transfer mode even if an earlier onTransferDone had
        // shown the size. progress goes straight to setProgress, so it must be on the bar's scale.
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (fileSizeView.getVisibility() == View.VISIBLE) {
            fileSizeView.setVisibility(View.GONE);
        }

        progressBar.setProgress(progress);
        imageView.setClickable(false);
    }
}
