/*
 * Binds the parts every chat message row shares, the timestamp and the avatar, then hands the
 * message to a subclass through bindContent. The previous message, fetched from the adapter,
 * decides whether this row shows its timestamp and avatar. Subclasses can attach an upload or
 * download status callback to the bound message. Its reports are posted to the main thread and
 * dropped if the holder now shows another message; otherwise they reach the onProgressUpdate and
 * onTransferDone hooks.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.adapter.base.BaseViewHolder;
import com.wellelia.cloud.adapter.chat.ChatMessageAdapter;
import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;
import com.hyphenate.util.DateUtils;

import java.util.Date;

/**
 * 消息Holder基类
 */

public abstract class BaseMessageViewHolder extends BaseViewHolder {

    protected ChatMessageAdapter adapter;
    protected Callback uploadCallback;
    protected Callback downloadCallback;
    /**
     * The message currently shown; transfer callbacks compare the message they captured against
     * this field to notice that the holder was rebound.
     */
    protected Message message;

    protected BaseMessageViewHolder(Context context, View itemView) {
        super(context, itemView);
    }

    /**
     * Row 0 always shows the timestamp. A later row hides it only when the previous message is
     * non-null and close in time, both messages are received, and this message's flags equal 1;
     * every other case shows it. When the layout has no timestamp view, the avatar's visibility is
     * left as it was.
     */
    public void bind(int position,Message msg,ChatMessageAdapter chatMessageAdapter){
        this.message = msg;
        TextView timeView = (TextView) findView(R.id.chat_detail_timestamp);

        ImageView iconImageView = (ImageView) findView(R.id.chat_detail_avatar);
        this.adapter = chatMessageAdapter;
        if(timeView != null){
            if(position == 0){
                timeView.setText(DateUtils.getTimestampString(new Date(msg.getMsgTime())));
                timeView.setVisibility(View.VISIBLE);
                if(iconImageView != null){
                    iconImageView.setVisibility(View.VISIBLE);
                }
            }else{
                Message prevMessage = chatMessageAdapter.getMessage(position - 1);
                if (prevMessage != null && DateUtils.isCloseEnough(msg.getMsgTime(), prevMessage.getMsgTime())) {
                    // Example: two received messages with flags 1 that isCloseEnough accepts show
                    // the time once, and the second row hides its timestamp and avatar.
                    if(msg.direct() == Message.Direct.RECEIVE
                            && msg.direct() == prevMessage.direct()
                            && MessageTypes.getMessageFlags(msg) == 1
                            ){
                        if (iconImageView != null) {
                            // INVISIBLE keeps the avatar's space so the bubble lines up with the
                            // one above, while GONE collapses the timestamp.
                            timeView.setVisibility(View.GONE);
                            iconImageView.setVisibility(View.INVISIBLE);
                        }else{
                            timeView.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        timeView.setText(DateUtils.getTimestampString(new Date(msg.getMsgTime())));
                        timeView.setVisibility(View.VISIBLE);
                        if(iconImageView != null){
                            iconImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    timeView.setText(DateUtils.getTimestampString(new Date(msg.getMsgTime())));
                    timeView.setVisibility(View.VISIBLE);
                    if(iconImageView != null){
                        iconImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Only a visible avatar loads an image, so grouped rows skip the load. The picture is the
        // adapter's friend avatar whatever the message direction.
        if(iconImageView != null && iconImageView.getVisibility() == View.VISIBLE){
            ImageLoader.getInstance().loadDefault(getContext(),chatMessageAdapter.getFriend().getAvatar(), iconImageView);
        }
        // Runs last, after message and adapter are set, so subclasses can read both.
        bindContent(msg);
    }

    protected abstract void bindContent(Message item);

    @Override
    public void bind(Object data, int pos) {

    }

    /**
     * Called on the main thread when a transfer of the still-bound message ends, whether it
     * succeeded or failed.
     */
    protected void onTransferDone() {

    }

    protected void onProgressUpdate(int progress) {

    }

    /**
     * A new callback is built for the message bound now. It updates this row only while that
     * message is still bound, so a rebound holder ignores an earlier message's transfer.
     */
    protected void attachUploadCallback() {
        // Captured because the message field is reassigned whenever the holder is rebound.
        final Message target = message;
        uploadCallback = new Callback() {
            @Override
            public void onError(int i, String s) {
                handleTransferEnd(target);
            }

            @Override
            public void onProgress(final int progress, final String status) {
                // Posted to the main handler so the hook touches views on the main thread,
                // whichever thread reports progress.
                ArsCloudApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (target != message) {
                            return;
                        }
                        onProgressUpdate(progress);
                        Logger2.debug("progress:"+progress+"status:"+status);
                    }
                });
            }
            @Override
            public void onSuccess() {
                handleTransferEnd(target);
            }
        };
        // The callback is held by the message itself, so it keeps reporting after the holder moves
        // on; the target checks drop those reports.
        message.setMessageStatusCallback(uploadCallback);
    }

    protected void attachDownloadCallback() {
        final Message target = message;
        downloadCallback = new Callback() {
            @Override
            public void onError(int i, String s) {
                handleTransferEnd(target);
            }

            @Override
            public void onProgress(final int progress, String status) {
                ArsCloudApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (target != message) {
                            return;
                        }
                        onProgressUpdate(progress);
                    }
                });
            }
            @Override
            public void onSuccess() {
                handleTransferEnd(target);
            }
        };
        message.setMessageStatusCallback(downloadCallback);
    }

    /**
     * Posted to the main thread and skipped if another message is now bound. A failed status is
     * logged, with error code 501 getting its own warning text. onTransferDone then runs after
     * success and failure alike.
     */
    protected void handleTransferEnd(final Message target) {
        ArsCloudApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (target != message) {
                    return;
                }
                if(message.getStatus() == Message.Status.FAIL) {
                    int error = message.getError();
                    if(error == 501) {
                        Logger2.warn("发送消息内容非法："+message.getBody().toString());
                    }else {
                        Logger2.warn("发送消息失败："+message.getBody().toString());
                    }
                }
                onTransferDone();
            }
        });
    }
}
