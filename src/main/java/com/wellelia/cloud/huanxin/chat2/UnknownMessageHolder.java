/*
 * Displays any message the factory has no dedicated holder for by putting the body's toString
 * output in the content text view. Sent messages get the same status handling as text messages:
 * progress logging for in-progress sends and an error log for failures.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.Message;

public class UnknownMessageHolder extends BaseMessageViewHolder {

    private UnknownMessageHolder(Context context, View itemView) {
        super(context, itemView);
    }

    protected static BaseMessageViewHolder create(Context context, ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new UnknownMessageHolder(context, view);
    }

    @Override
    protected void bindContent(final Message message) {
        // toString is the only body method used, so this works with any body class.
        setText(R.id.chat_detail_content_view,message.getBody().toString());

        if (message.direct() == Message.Direct.RECEIVE) {

        } else {
            //此消息为自己消息
            if (message.getStatus() == Message.Status.INPROGRESS) {
                // A message that has already been sent or has failed gets no callback.
                message.setMessageStatusCallback(new com.hyphenate.helpdesk.callback.Callback() {
                    @Override
                    public void onSuccess() {
                    }


                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(final int i, final String s) {
                        Logger2.info("chat file upload-----" + i + "--" + s);
                    }
                });

            } else if (message.getStatus() == Message.Status.FAIL) {
                Logger2.error("发送消息失败：" + message.getBody().toString());

            }

        }
    }
}
