/*
 * Builds the short preview text for a chat message. Location, image, voice, video and file
 * messages get a localized label. Text messages get a label or the text itself, chosen by their
 * attributes. A null message or an unhandled type yields an empty string.
 */
package com.wellelia.cloud.huanxin.summary;

import android.content.Context;
import android.text.TextUtils;

import com.wellelia.cloud.R;
import com.wellelia.cloud.media.MediaTypes;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.helpdesk.easeui.util.SmileUtils;
import com.hyphenate.util.EMLog;

/**
 * 消息摘要
 */

public class MessageSummary {

    /**
     * 获取摘要内容
     *
     * @param message 消息对象
     * @param context 上下文对象
     * @return 摘要内容
     */
    public static CharSequence getSummary(EMMessage message, Context context) {
        if (message == null) {
            return "";
        }

        CharSequence digest = "";

        switch (message.getType()) {
            case LOCATION:
                if (message.direct() == EMMessage.Direct.RECEIVE) {
                    // The received-location string is a format pattern that the sender id fills.
                    digest = context.getString(R.string.location_recv);
                    digest = String.format(digest.toString(), message.getFrom());
                } else {
                    digest = context.getString(R.string.location_prefix);
                }
                break;
            case IMAGE:
                digest = context.getString(R.string.picture);
                break;
            case VOICE:
                digest = context.getString(R.string.voice_prefix);
                break;
            case VIDEO:
                digest = context.getString(R.string.video);
                break;
            case TXT:
                EMTextMessageBody txtBody = (EMTextMessageBody) message.getBody();
                // Attributes are checked in order: big expression, cloud file, QR code. A message
                // flagged as both cloud file and QR code therefore gets the cloud-file label.
                if (message.getBooleanAttribute("em_is_big_expression", false)) {
                    // A big expression shows its text, or the generic label when the text is
                    // empty.
                    digest = !TextUtils.isEmpty(txtBody.getMessage()) ? txtBody.getMessage() : context.getString(R.string.dynamic_expression);
                }else if(message.getBooleanAttribute("ArsIsCloudFile",false)){
                    String extension = "." + message.getStringAttribute("ArsFileExt", "");
                    MediaTypes.MediaType type = MediaTypes.getMediaType(extension);
                    // Types without a case here, rar among them, get the generic cloud-file label.
                    switch (type){
                        case image:
                            digest = context.getString(R.string.file_cloud_image_ease);
                            break;
                        case video:
                            digest = context.getString(R.string.file_cloud_video_ease);
                            break;
                        case doc:
                            digest = context.getString(R.string.file_cloud_doc_ease);
                            break;
                        case audio:
                            digest = context.getString(R.string.file_cloud_audio_ease);
                            break;
                        default:
                            digest = context.getString(R.string.file_cloud_file_ease);
                            break;
                    }
                }else if (message.getBooleanAttribute("ArsIsQRCode",false)){
                    digest = context.getString(R.string.file_cloud_file_msg);
                }else{
                    // Plain text goes through SmileUtils.getSmiledText and is returned as that
                    // CharSequence.
                    digest = SmileUtils.getSmiledText(context, txtBody.getMessage());
                }
                break;
            case FILE:
                digest = context.getString(R.string.file_ease);
                break;
            // Unknown types log an error and return an empty string at once instead of the digest.
            default:
                EMLog.e("GifHeaderParser", "error, unknow type");
                return "";
        }
        return digest;
    }
}
