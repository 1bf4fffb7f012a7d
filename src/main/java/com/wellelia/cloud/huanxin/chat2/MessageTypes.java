/*
 * Packs a message's direction and content kind into one int used as a list view type, with
 * direction in the top two bits and a type code in the low thirty. getMessageFlags derives the
 * code mostly from the SDK message type. Plain text is further split by a robot menu, by
 * customer-service info and by custom boolean attributes, and cloud-file text is split again by
 * file extension. MessageHolderFactory undoes the packing with getDirectionBits and getTypeBits.
 */
package com.wellelia.cloud.huanxin.chat2;

import com.wellelia.cloud.media.MediaTypes;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.model.MessageHelper;

/**
 * 按方向和类型对消息分类
 */
public class MessageTypes {

    /**
     * SEND_MESSAGE sets bit 31, so as a Java int it is Integer.MIN_VALUE; the 0xc0000000 mask in
     * getDirectionBits still keeps it intact.
     */
    public static final int RECEIVE_MESSAGE = 0x1 << 30;
    public static final int SEND_MESSAGE = 0x1 << 31;


    /**
     * Every type code must stay below 1 << 30 so it never touches the direction bits.
     */
    public static final int UNKNOWN_MESSAGE = 0 ;
    public static final int TXT_MESSAGE =1;
    public static final int IMAGE_MESSAGE =2;
    public static final int VIDEO_MESSAGE = 3;
    public static final int LOCATION_MESSAGE =4;
    public static final int VOICE_MESSAGE =5;
    public static final int FILE_MESSAGE =6;

    public static final int FILE_PCS_MESSAGE =7001;// 云文件消息（非图片、非视频）

    public static final int ROBOT_TXT_MESSAGE =1001;
    public static final int TO_CUSTOMSEVER_MESSAGE =1002;
    public static final int BIG_EXPRESSION_SMG_MESSAGE =1003;

    public static final int VIDEO_PCS_MESSAGE =3001;   //云文件视频消息

    public static final int PCS_MESSAGE =1004;   // 分享pcs链接类型的消息

    public static final int IMAGE_PCS_MESSAGE =2001;   //云文件图片消息，由CloudFileViewHolder显示



    // 高两位表示消息方向
    public static final int getDirectionBits(int flags) {
        return flags & 0xc0000000;
    }

    // 低30位表示消息类型
    public static final int getTypeBits(int flags) {
        return flags & 0x3FFFFFFF;
    }

    /**
     * Addition acts like a bitwise OR because the direction bit and the type code never overlap.
     * For example, SEND_MESSAGE + 6 is 0x80000006, and getTypeBits maps that back to 6.
     */
    private static final int addTypeCode(int oldCode, int newCode) {
        return oldCode + newCode;
    }

    public static final int getMessageFlags(Message message) {
        int flags = (message.direct() == Message.Direct.RECEIVE ?
                RECEIVE_MESSAGE : SEND_MESSAGE);

        switch (message.getType()) {
            case TXT: {

                // The checks run in order and the first match wins. A text message with a robot
                // menu is classed as robot text even if it also carries the QR-code or cloud-file
                // attributes.
                if (MessageHelper.getRobotMenu(message) !=null){
                    return addTypeCode(flags, ROBOT_TXT_MESSAGE);
                }

                if (MessageHelper.getToCustomServiceInfo(message) !=null){
                    return addTypeCode(flags, TO_CUSTOMSEVER_MESSAGE);
                }

                if (message.getBooleanAttribute("ArsIsQRCode",false)){
                    return addTypeCode(flags, PCS_MESSAGE);  // 表示是用来分享的二维码消息
                }

                if (message.getBooleanAttribute("em_is_big_expression",false)){
                    return addTypeCode(flags, BIG_EXPRESSION_SMG_MESSAGE);
                }

                if (message.getBooleanAttribute("ArsIsCloudFile",false)){
                    // A dot is prefixed to the stored extension before lookup. A missing
                    // ArsFileExt gives ".", which yields FILE_PCS_MESSAGE unless MediaTypes
                    // classes it as image or video.
                    switch (MediaTypes.getMediaType("."+message.getStringAttribute("ArsFileExt",""))){
                        case image:
                            return addTypeCode(flags, IMAGE_PCS_MESSAGE);
                        case video:
                            return addTypeCode(flags, VIDEO_PCS_MESSAGE);
                        default:
                            return addTypeCode(flags, FILE_PCS_MESSAGE);
                    }
                }
                return addTypeCode(flags, TXT_MESSAGE);
            }
            case IMAGE: {
                return addTypeCode(flags,  IMAGE_MESSAGE);
            }
            case VIDEO: {
                return addTypeCode(flags, VIDEO_MESSAGE);
            }
            case VOICE: {
                return addTypeCode(flags, VOICE_MESSAGE);
            }
            case LOCATION: {
                return addTypeCode(flags, LOCATION_MESSAGE);
            }
            case FILE: {
                return addTypeCode(flags, FILE_MESSAGE);
            }
            default: {
                return addTypeCode(flags, UNKNOWN_MESSAGE);
            }
        }
    }
}
