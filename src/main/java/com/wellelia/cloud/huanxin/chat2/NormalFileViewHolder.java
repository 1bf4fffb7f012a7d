/*
 * Shows a plain file attachment: an icon chosen from the extension attribute, the file name from
 * the body, and a size from the length attribute. Tapping opens the local copy if it exists and
 * otherwise starts a background download. When binding finds a received file downloading or
 * pending, or a sent one in progress, it attaches the base class's download or upload callback.
 * onProgressUpdate then swaps the size for a progress bar and blocks taps, and onTransferDone
 * undoes that and asks the adapter to refresh the message.
 */
package com.wellelia.cloud.huanxin.chat2;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.Logger2;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMNormalFileMessageBody;
import com.hyphenate.chat.Message;

import java.io.File;

/**
 * 普通文件Holder
 */

public class NormalFileViewHolder extends BaseMessageViewHolder {

    /**
     * Set in bindContent and read by the transfer hooks, which only run once a bind has attached a
     * callback.
     */
    private ProgressBar progressBar;
    private TextView sizeView;
    private View contentView;

    private NormalFileViewHolder(Context context, View itemView) {
        super(context, itemView);
    }

    protected static BaseMessageViewHolder create(Context context,ViewGroup parent,int resLayount){
        View view = LayoutInflater.from(context).inflate(resLayount, parent, false);
        return new NormalFileViewHolder(context,view);
    }

    /**
     * The local path comes from the attachment body. An existing file opens right away: audio in
     * the in-app player, anything else in another app.
     */
    private void openLocalFile(final Message message) {
        EMNormalFileMessageBody fileMessageBody = (EMNormalFileMessageBody) message.getBody();
        String url = fileMessageBody.getLocalUrl();

        File file = new File(url);

        if (file.exists()) {
            String extension = message.getStringAttribute("ArsFileExt", "");
            MediaTypes.MediaType type = MediaTypes.getMediaType(extension);
            if (type == MediaTypes.MediaType.audio) {
                FileActions.playAudioSimple((BaseActivity) getContext(), file, 256, null);
            } else {
                FileActions.openFileExternally(getContext(), file);
            }
            return;
        }

        // With no local file, the attachment is downloaded off the main thread. onPostExecute does
        // nothing, so the row changes only through a status callback the message already holds.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                ChatClient.getInstance().chatManager().downloadAttachment(message);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();

    }

    @Override
    protected void bindContent(final Message message) {
        EMNormalFileMessageBody fileMessageBody = (EMNormalFileMessageBody) message.getBody();
        String extension = message.getStringAttribute("ArsFileExt", "");
        Logger2.debug("--------------"+extension);
        // The generic icon is the fallback for the default branch and for unmatched doc types.
        int resId = R.drawable.ic_file_others;
        // The extension is stored without a dot, so one is prepended: pdf becomes .pdf.
        switch (MediaTypes.getMediaType("."+extension)){
            case rar:
                resId = R.drawable.ic_file_zip;
                if ("apk".equalsIgnoreCase(extension)){
                resId = R.drawable.ic_file_apk;
                }
                setImageResource(R.id.chat_detail_message_file_icon, resId);
                break;
            case audio:
                setImageResource(R.id.chat_detail_message_file_icon, R.drawable.ic_file_audio);
                break;
            case doc:
                resId = R.drawable.ic_file_others;
                if ("txt".equalsIgnoreCase(extension)) {
                    resId = R.drawable.ic_file_txt;
                } else if ("xls".equalsIgnoreCase(extension) || "xlsx".equalsIgnoreCase(extension)) {
                    resId = R.drawable.ic_file_xls;
                } else if ("doc".equalsIgnoreCase(extension) || "docx".equalsIgnoreCase(extension)) {
                    resId = R.drawable.ic_file_doc;
                } else if ("ppt".equalsIgnoreCase(extension) || "pptx".equalsIgnoreCase(extension)) {
                    resId = R.drawable.ic_file_ppt;
                } else if ("pdf".equalsIgnoreCase(extension)) {
                    resId = R.drawable.ic_file_pdf;
                }
                setImageResource(R.id.chat_detail_message_file_icon, resId);
                break;
            default:
                setImageResource(R.id.chat_detail_message_file_icon, resId);
                break;
        }

        setText(R.id.chat_detail_message_file_name, fileMessageBody.getFileName());
        sizeView = (TextView) findView(R.id.chat_detail_message_file_size);
        progressBar = (ProgressBar) findView(R.id.chat_detail_message_progress);
        // A missing length shows as zero; a non-numeric value makes Long.valueOf throw.
        String fileLength = message.getStringAttribute("ArsFileLength","0");
        sizeView.setText(FileSizeFormatter.formatBytes(Long.valueOf(fileLength)));

        contentView = findView(R.id.chat_detail_content_view_container);
        // Setting a listener makes the view clickable again, undoing a setClickable(false) left
        // over from an earlier transfer on this recycled row.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocalFile(message);
            }
        });

        // Received files get a callback only while DOWNLOADING or PENDING. Sent files get one only
        // while INPROGRESS, and FAIL and SUCCESS only log. Any other status leaves the row as
        // drawn.
        if (message.direct() == Message.Direct.RECEIVE) {
            if (fileMessageBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.DOWNLOADING
                    || fileMessageBody.downloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING) {
                attachDownloadCallback();
                return;
            }
        } else {
            if (message.status() == Message.Status.INPROGRESS) {
                attachUploadCallback();
                return;
            } else if (message.status() == Message.Status.FAIL) {
                Logger2.warn("发送消息失败："+message.body().toString());
                return;
            } else if (message.status() == Message.Status.SUCCESS) {
                Logger2.warn("发送消息成功："+message.body().toString());
                return;
            }
        }
    }
    /**
     * Runs on the main thread after the still-bound check. It hides the bar, shows the size, lets
     * the adapter redraw the message with its new status, and accepts taps again.
     */
    @Override
    protected void onTransferDone() {
        super.onTransferDone();
        Logger2.debug("chat file ------onUpdateView");
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        if (sizeView.getVisibility() == View.GONE) {
            sizeView.setVisibility(View.VISIBLE);
        }
        adapter.refreshMessage(message);
        contentView.setClickable(true);
    }

    /**
     * Example: a report of 40 shows the bar at 40 with the size hidden. Taps are blocked so a
     * second open or download cannot start mid-transfer.
     */
    @Override
    protected void onProgressUpdate(int progress) {
        super.onProgressUpdate(progress);
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (sizeView.getVisibility() == View.VISIBLE) {
            sizeView.setVisibility(View.GONE);
        }
        progressBar.setProgress(progress);
        contentView.setClickable(false);
    }

}
