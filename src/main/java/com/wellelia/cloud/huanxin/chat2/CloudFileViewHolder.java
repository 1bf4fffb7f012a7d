/*
 * Renders a message whose text body names a file on the user's saved device and whose attributes
 * carry the device id, thumbnail path, extension, display name and byte length. bindContent turns
 * these into fields and URLs, picks a layout branch by the media type of the extension, and gives
 * each branch a click that calls openCloudFile. openCloudFile reads those same fields, so it acts
 * on the message bound last. Sent messages still in progress get a status callback that only logs.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellelia.cloud.R;
import com.wellelia.cloud.activity.chat.ChatPhotoActivity;
import com.wellelia.cloud.activity.chat.DownloadCloudFileActivity;
import com.wellelia.cloud.activity.mine.SharePcsActivity;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.domain.DeviceBean;
import com.wellelia.cloud.domain.UrlBean;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.settings.BackupPreferences;
import com.wellelia.cloud.ui.FileActions2;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.util.UrlBuilder;
import com.wellelia.cloud.widget.RoundedCornerImageView;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.callback.Callback;

/**
 * 云盘文件消息类型Holder
 */

public class CloudFileViewHolder extends BaseMessageViewHolder {

    /**
     * The fields below are filled by each bindContent call and read again by openCloudFile when
     * the row is tapped.
     */
    private EMTextMessageBody textBody;
    private DeviceBean.Device device;
    private String deviceId;
    private String thumbnailUrl;
    private String fileUrl;
    private String fileExt;
    private String fileName;

    private String fileLength;
    private String sizeText;
    private String sharePcsName;

    private CloudFileViewHolder(Context context,View itemView) {
        super(context, itemView);
    }
    /**
     * attachToRoot is false because the parent only supplies layout parameters; the view's owner
     * attaches it.
     */
    protected static BaseMessageViewHolder create(Context context,ViewGroup parent,int resLayout){
        View view = LayoutInflater.from(context).inflate(resLayout, parent, false);
        return new CloudFileViewHolder(context,view);
    }

    /**
     * Audio and video hand their URL straight to a player and return. Image and every other type
     * build an intent that the last line starts.
     */
    private void openCloudFile(MediaTypes.MediaType type, Message message) {
        Intent intent = null;
        switch (type){
            case audio:
                UrlBean urlBean = new UrlBean(fileName,fileUrl,fileUrl);
                FileActions2.playAudioBean((BaseActivity) getContext(), urlBean, 256);
                return;
            case video:
                urlBean = new UrlBean(fileName,fileUrl,fileUrl);
                FileActions2.startVideoPlayer((BaseActivity) getContext(), urlBean, 256);
                return;
            case image:
                Logger2.debug("chat cloud image url:"+fileUrl);
                Logger2.debug("chat cloud image thumbnail:"+thumbnailUrl);
                intent = new Intent(getContext(),ChatPhotoActivity.class);
                UrlBean urlBean1 = new UrlBean(fileName,fileUrl,thumbnailUrl,thumbnailUrl,message.messageId(),true);
                // This is the other party of the chat: the sender for a received message, the
                // recipient for a sent one.
                intent.putExtra("tochatUser", message.direct() == Message.Direct.RECEIVE?message.getFrom():message.getTo());
                intent.putExtra("currentbean",urlBean1);
                break;
            default:
                // QR-code messages open the share screen with the name chosen in bindContent's
                // default branch, whether this side sent the message, and the raw text body.
                if (message.getBooleanAttribute("ArsIsQRCode",false)) {
                    intent = new Intent(getContext(), SharePcsActivity.class);
                    intent.putExtra("pcsname", sharePcsName);
                    intent.putExtra("issend", message.direct()== Message.Direct.SEND);
                    intent.putExtra("content", textBody.getMessage());
                }else{
                    // Other files go to the download screen, using the message id as the task id.
                    intent = new Intent(getContext(),DownloadCloudFileActivity.class);
                    intent.putExtra("fileName", fileName);
                    intent.putExtra("url", fileUrl);
                    intent.putExtra("taskId", message.messageId());
                    // The length attribute as a long, the form DownloadCloudFileActivity reads.
                    intent.putExtra("fileByte", Long.parseLong(fileLength));
                    intent.putExtra("fileExt", fileExt);
                }
                break;
        }
        getContext().startActivity(intent);
    }

    @Override
    protected void bindContent(final Message message) {
        // The cast requires a text body. Its text is appended to the device base URL as the file's
        // path.
        textBody = (EMTextMessageBody) message.getBody();

        // The device comes from the backup preferences, not the message, so the URLs point at the
        // device currently saved on this phone.
        device = BackupPreferences.getInstance().getDevice();
        deviceId = message.getStringAttribute("ArsFileDveid","");
        // Example: base B, text /a.jpg and device id 7 give B/a.jpg?dveid=7&level=original.
        fileUrl = UrlBuilder.buildDeviceUrl(device) + textBody.getMessage() + "?dveid=" + deviceId + "&level=original";
        // The thumbnail attribute is joined with & instead of ?, so it must already carry a query
        // string for the URL to be well formed.
        thumbnailUrl = UrlBuilder.buildDeviceUrl(device) + message.getStringAttribute("ArsFileThumbnail","")+ "&dveid=" + deviceId + "&level=original";
        fileExt = message.getStringAttribute("ArsFileExt","");
        fileName = message.getStringAttribute("ArsFileDisplayName","");
        // A missing length defaults to "0" and shows a zero size; a non-numeric value makes
        // Long.valueOf throw.
        fileLength = message.getStringAttribute("ArsFileLength","0");
        // sizeText is shared by every branch that shows a size.
        sizeText = FileSizeFormatter.formatBytes(Long.valueOf(fileLength));
        Logger2.info("chat cloud file Byte:"+sizeText);
        // The attribute is stored without a dot, so one is added: jpg becomes .jpg.
        final MediaTypes.MediaType type = MediaTypes.getMediaType("."+fileExt);

        Logger2.debug("chat cloud file url-----------------"+fileUrl);
        switch (type){
            case image:

                // The cast requires the layout to hold a RoundedCornerImageView under this id.
                final RoundedCornerImageView imageView = (RoundedCornerImageView) findView(R.id.chat_detail_message_image);
                // For images the click sits on the bubble container, not on the image view.
                findView(R.id.chat_detail_bubble_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCloudFile(type,message);
                    }
                });
                //设置图片的圆角
                imageView.setRoundness(10);
                // With an empty body, no thumbnail or size is set.
                if (!TextUtils.isEmpty(textBody.getMessage())){
                    setText(R.id.chat_detail_message_file_size,sizeText);
                    Logger2.debug("chat thumbnail:"+thumbnailUrl);
                    ImageLoader.getInstance().loadCached(getContext(), thumbnailUrl, imageView);
                }

                break;
            case video:
                if (!TextUtils.isEmpty(textBody.getMessage())){
                    setText(R.id.chat_detail_message_file_size,sizeText);
                    loadImageCircle(R.id.chat_detail_message_video, thumbnailUrl);
                }
                // Videos take the click on the video view itself.
                findView(R.id.chat_detail_message_video).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCloudFile(type,message);
                    }
                });
                break;
            case rar:
                int resourceId = R.drawable.ic_file_zip;
                // rar-type files use the zip icon unless the extension is apk, matched in any
                // case, such as APK.
                if ("apk".equalsIgnoreCase(fileExt)){
                    resourceId = R.drawable.ic_file_apk;
                }
                setImageResource(R.id.chat_detail_message_file_icon,resourceId);
                setText(R.id.chat_detail_message_file_name,fileName);
                setText(R.id.chat_detail_message_file_size,sizeText);
                // Archive, document, audio and other rows take the click on the content container.
                findView(R.id.chat_detail_content_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCloudFile(type,message);
                    }
                });
                break;
            case doc:
                // doc-type extensions not matched below keep the generic icon.
                resourceId = R.drawable.ic_file_others;
                if ("txt".equalsIgnoreCase(fileExt)) {
                    resourceId = R.drawable.ic_file_txt;
                } else if ("xls".equalsIgnoreCase(fileExt) || "xlsx".equalsIgnoreCase(fileExt)) {
                    resourceId = R.drawable.ic_file_xls;
                } else if ("doc".equalsIgnoreCase(fileExt) || "docx".equalsIgnoreCase(fileExt)) {
                    resourceId = R.drawable.ic_file_doc;
                } else if ("ppt".equalsIgnoreCase(fileExt) || "pptx".equalsIgnoreCase(fileExt)) {
                    resourceId = R.drawable.ic_file_ppt;
                } else if ("pdf".equalsIgnoreCase(fileExt)) {
                    resourceId = R.drawable.ic_file_pdf;
                }
                setImageResource(R.id.chat_detail_message_file_icon, resourceId);
                setText(R.id.chat_detail_message_file_name, fileName);
                setText(R.id.chat_detail_message_file_size, sizeText);
                findView(R.id.chat_detail_content_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCloudFile(type,message);
                    }
                });
                break;
            case audio:
                setImageResource(R.id.chat_detail_message_file_icon, R.drawable.ic_file_audio);
                setText(R.id.chat_detail_message_file_name, fileName);
                setText(R.id.chat_detail_message_file_size, sizeText);
                findView(R.id.chat_detail_content_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCloudFile(type,message);
                    }
                });

                break;
            default:
                // QR-code messages show only the share name, which defaults to 私有云 when the
                // attribute is absent. sharePcsName is set only here and is read when the row is
                // tapped.
                if (message.getBooleanAttribute("ArsIsQRCode",false)){
                    sharePcsName = message.getStringAttribute("ArsSharePcsName", "私有云");
                    setText(R.id.chat_detail_message_file_name, sharePcsName);
                } else{
                    setImageResource(R.id.chat_detail_message_file_icon, R.drawable.ic_file_others);
                    setText(R.id.chat_detail_message_file_name, fileName);
                    setText(R.id.chat_detail_message_file_size, sizeText);
                }
                findView(R.id.chat_detail_content_view_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCloudFile(type,message);
                    }
                });
                break;
        }

        // Only sent messages are checked. Unlike the base class callbacks, this one just logs, so
        // neither onProgressUpdate nor onTransferDone runs and the row is not redrawn by it.
        if (message.direct() != Message.Direct.RECEIVE){
            if (message.getStatus() == Message.Status.INPROGRESS){

                // Attached only while the send is in progress; a row bound after the send finished
                // gets no callback.
                message.setMessageStatusCallback(new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int i, String s) {
                        Logger2.warn("发送消息失败："+message.getBody().toString());

                    }

                    @Override
                    public void onProgress(int i, String s) {
                        Logger2.debug("chat file upload-----"+i+"--"+s);
                    }
                });
            }else if (message.getStatus() == Message.Status.FAIL){
                // A failed send is only logged at bind time.
                Logger2.warn("发送消息失败："+message.getBody().toString());
            }
        }

    }

}
