/*
 * Turns a packed view type from MessageTypes.getMessageFlags into a view holder. The direction
 * bits choose the receive or send layout, and the type bits choose the holder class. The public
 * method splits the flags, and the private overload maps each type code to a holder and the layout
 * for its direction. Several codes share one holder class with different layouts. Any code without
 * a case, including UNKNOWN_MESSAGE and BIG_EXPRESSION_SMG_MESSAGE, falls to UnknownMessageHolder.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.view.ViewGroup;

import com.wellelia.cloud.R;

/**
 * 创建消息聊天item的视图holder
 */
public class MessageHolderFactory {

    /**
     * Only the exact RECEIVE_MESSAGE pattern counts as received; SEND_MESSAGE, both bits or
     * neither bit builds a send-side holder. Example: RECEIVE_MESSAGE + 2 splits into direction
     * RECEIVE_MESSAGE and type 2, giving a receive-side image holder.
     */
    public static BaseMessageViewHolder createViewHolder(ViewGroup parent, int type) {
        switch (MessageTypes.getDirectionBits(type)) {
            case MessageTypes.RECEIVE_MESSAGE:
                return createViewHolder(parent,MessageTypes.getTypeBits(type),true);
            default:
                return createViewHolder(parent,MessageTypes.getTypeBits(type),false);
        }
    }

    private static BaseMessageViewHolder createViewHolder(ViewGroup parent, int type, boolean receive) {
        switch (type) {
            // Robot-menu and customer-service texts differ from plain text only in their flags and
            // share its holder and layouts.
            case MessageTypes.TXT_MESSAGE: case MessageTypes.ROBOT_TXT_MESSAGE:
            case  MessageTypes.TO_CUSTOMSEVER_MESSAGE:

                return receive ?   TextMessageHolder.create(parent.getContext(), parent, R.layout.item_chat_detail_message_receive_txt) :
                        TextMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_txt);
            // QR-code share messages use the cloud-file holder with the share layouts.
            case MessageTypes.PCS_MESSAGE:
                return receive ?   CloudFileViewHolder.create(parent.getContext(), parent, R.layout.item_chat_detail_message_receive_share_pcs) :
                        CloudFileViewHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_share_pcs);

            case MessageTypes.IMAGE_MESSAGE:
                return receive ? ImageMessageHolder.create(parent.getContext(), parent,R.layout. item_chat_detail_message_receive_image):
                        ImageMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_image);

            // Cloud-file images, videos and files reuse the image, video and file layouts of the
            // native message types. They are bound by CloudFileViewHolder instead of the native
            // holders.
            case MessageTypes.IMAGE_PCS_MESSAGE:
                return receive ?   CloudFileViewHolder.create(parent.getContext(), parent, R.layout.item_chat_detail_message_receive_image) :
                        CloudFileViewHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_image);
            case MessageTypes.VIDEO_PCS_MESSAGE:
                return receive ?   CloudFileViewHolder.create(parent.getContext(), parent, R.layout.item_chat_detail_message_receive_video) :
                        CloudFileViewHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_video);

            case MessageTypes.FILE_PCS_MESSAGE:
                return receive ?   CloudFileViewHolder.create(parent.getContext(), parent, R.layout.item_chat_detail_message_receive_file) :
                        CloudFileViewHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_file);


            case MessageTypes.VIDEO_MESSAGE:
                return receive ? VideoMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_receive_video):
                        VideoMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_video);


            case MessageTypes.FILE_MESSAGE:
                return receive ? NormalFileViewHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_receive_file):
                        NormalFileViewHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_file);

            case MessageTypes.LOCATION_MESSAGE:
                return receive ?LocationMessageHolder.create(parent.getContext(), parent,R.layout. item_chat_detail_message_receive_location):
                        LocationMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_location);

            case MessageTypes.VOICE_MESSAGE:
                return receive ? VoiceMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_receive_voice):
                        VoiceMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_voice);

            // Reached, for example, by big-expression text (1003) and UNKNOWN_MESSAGE (0).
            default:
                return receive ? UnknownMessageHolder.create(parent.getContext(), parent,R.layout. item_chat_detail_message_receive_unknow):
                        UnknownMessageHolder.create(parent.getContext(), parent,R.layout.item_chat_detail_message_send_unknow);
        }
    }
}
