/*
 * Shows a location message as its address text, and opens a map screen for the stored coordinates
 * when the bubble is tapped. bindContent stores the message body in a field that the click handler
 * reads later, so a tap uses the body from the latest bind. For sent messages in progress it
 * installs a status callback that logs upload progress; failed sends are logged.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.BaiduMapActivity;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.Message;

public class LocationMessageHolder extends BaseMessageViewHolder {
    /**
     * Reassigned on each bind and read by openMap at click time.
     */
    private EMLocationMessageBody locationBody;

    private LocationMessageHolder(Context context, View itemView) {
        super(context, itemView);
    }

    protected static BaseMessageViewHolder create(Context context, ViewGroup parent, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new LocationMessageHolder(context, view);
    }


    /**
     * The extra keys and the "show" value are the contract with the map activity, so they must
     * change together with it.
     */
    private void openMap() {
        Intent intent = new Intent(getContext(), BaiduMapActivity.class);
        intent.putExtra("latitude", locationBody.getLatitude());
        intent.putExtra("longitude", locationBody.getLongitude());
        intent.putExtra("address", locationBody.getAddress());
        intent.putExtra("type", "show");
        getContext().startActivity(intent);
    }


    @Override
    protected void bindContent(final Message message) {
        TextView address = (TextView) findView( R.id.chat_detail_message_loaction_txt);
        LinearLayout contentView = (LinearLayout) findView(R.id.chat_detail_bubble_view_container);
        locationBody = (EMLocationMessageBody) message.getBody();
        address.setText(locationBody.getAddress());
        contentView .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap();
            }
        });

        // Received messages need nothing beyond the address and the click handler set above.
        if (message.direct() == Message.Direct.RECEIVE) {

        } else {
            //此消息为自己消息
            if (message.getStatus() == Message.Status.INPROGRESS) {
                // Only progress is logged; success and error leave the row unchanged until it is
                // bound again.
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
