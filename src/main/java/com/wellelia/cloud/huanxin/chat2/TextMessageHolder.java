/*
 * Shows a text message with emoji codes turned into spans by SmileUtils. For sent messages it
 * watches the send status: an in-progress send gets a callback that logs progress, and a failed
 * send is logged. No fields are kept, so each bind depends only on the message passed in.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.util.SmileUtils;

public class TextMessageHolder extends BaseMessageViewHolder {

    private TextMessageHolder(Context context, View itemView) {
        super(context, itemView);
    }

    protected static BaseMessageViewHolder create(Context context, ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new TextMessageHolder(context, view);
    }

    @Override
    protected void bindContent(final Message message) {
        final EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
        // The SPANNABLE buffer type keeps the spans that getSmiledText adds to the text.
        setText(R.id.chat_detail_content_view, SmileUtils.getSmiledText(getContext(), txtBody.getMessage()), TextView.BufferType.SPANNABLE);

        if (message.direct() == Message.Direct.RECEIVE) {

        } else {
            //此消息为自己消息
            if (message.getStatus() == Message.Status.INPROGRESS) {
                // Installed only while the send is in progress; success and error leave the row as
                // it is until it is bound again.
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
