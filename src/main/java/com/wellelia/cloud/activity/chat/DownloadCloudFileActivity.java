/*
 * Shows a cloud file described by intent extras and drives its download through three screen
 * states. initViews picks an icon from the extension, creates the task and registers a progress
 * listener under the URL. It then chooses the start state: open when the final file exists, resume
 * when a partial temp file is recorded, and otherwise progress with an immediate submit. The
 * cancel button, the download button and the listener callbacks move the screen between these
 * states afterwards, and onDestroy unregisters the listener.
 */
package com.wellelia.cloud.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.download.BaseDownloadTask;
import com.wellelia.cloud.download.DownloadManager;
import com.wellelia.cloud.download.body.ProgressInfo;
import com.wellelia.cloud.download.progress.DownloadListener;
import com.wellelia.cloud.download.progress.ProgressManager;
import com.wellelia.cloud.log.FileSizeFormatter;
import com.wellelia.cloud.media.MediaTypes;
import com.wellelia.cloud.ui.FileActions;
import com.wellelia.cloud.util.UiUtil;
import com.rey.material.widget.Button;

import java.io.File;

public class DownloadCloudFileActivity extends BaseActivity {

    private ImageView fileIcon;
    private TextView fileNameView;

    private TextView progressText;
    private ProgressBar progressBar;
    private ImageView progressCancelButton;
    private Button downloadButton;

    private String fileName;
    private String url;
    private String taskId;
    /**
     * Read from the "fileByte" extra and 0 when it is missing; it is used only as the total in
     * showProgressState, not in listener updates.
     */
    private long fileSize;
    private String fileExt;
    /**
     * Kept in a field so onDestroy can remove this exact instance from ProgressManager.
     */
    private DownloadListener progressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_cloud_file);
        getTitleBar().useLightStyle();
        getTitleBar().showBackButton();
        getTitleBar().setTitle(getResources().getString(R.string.file_preview));
        initViews();
    }

    @Override
    protected void onDestroy() {
        ProgressManager.getInstance().removeListener(url, progressListener);
        super.onDestroy();
    }

    private void initViews(){
        fileIcon = (ImageView) findView(R.id.file_icon);
        fileNameView = (TextView) findView(R.id.file_name);

        progressText = (TextView) findView(R.id.progress_text);
        progressBar = (ProgressBar) findView(R.id.progress_bar);
        progressCancelButton = (ImageView) findView(R.id.progress_cancel_btn);
        downloadButton = (Button) findView(R.id.download_btn);

        fileName = getIntent().getStringExtra("fileName");
        url = getIntent().getStringExtra("url");
        taskId = getIntent().getStringExtra("taskId");
        fileSize = getIntent().getLongExtra("fileByte", 0);
        fileExt = getIntent().getStringExtra("fileExt");

        fileNameView.setText(fileName);
        MediaTypes.MediaType mediaType = MediaTypes.getMediaType("." + fileExt);
        // The generic icon stays for every media type not handled below and for unmatched
        // extensions inside the handled groups.
        int resourceId = R.drawable.ic_file_others;
        switch (mediaType) {
            // In the rar group only "apk" gets its own icon; every other extension there shows the
            // zip icon.
            case rar:
                if ("apk".equalsIgnoreCase(fileExt)) {
                    resourceId = R.drawable.ic_file_apk;
                } else {
                    resourceId = R.drawable.ic_file_zip;
                }
                break;
            // Extensions are compared case-insensitively, so "PDF" and "pdf" both get the PDF
            // icon; "xlsx", "docx" and "pptx" share the icons of their older forms.
            case doc:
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
                break;
            default:
                break;
        }
        fileIcon.setImageResource(resourceId);
        final BaseDownloadTask task = (BaseDownloadTask) DownloadManager.getInstance().createTask(this.taskId, this.fileName, this.url, BaseDownloadTask.class);
        DownloadManager.getInstance().cancel(task, false);

        // Progress is keyed by URL, so this listener receives updates for any transfer of the same
        // URL. It is removed in onDestroy.
        progressListener = new DownloadListener() {
            @Override
            public void onProgress(ProgressInfo progressInfo) {
                // Both sides are formatted byte counts taken from the update itself, for example
                // current bytes over content length.
                progressText.setText(FileSizeFormatter.formatBytes(progressInfo.getCurrentBytes()) + "/" + FileSizeFormatter.formatBytes(progressInfo.getContentLength()));
                progressBar.setProgress(progressInfo.getPercent());
                // Only an exact 100 switches to the open state; a final update reporting 99 would
                // leave the progress views showing.
                if (progressInfo.getPercent() == 100) {
                    // 下载完成
                    showOpenState(task);
                }
            }

            @Override
            public void onError(long id, Exception e) {
                // 下载失败
                showResumeState(task);
                UiUtil.showShortToast("下载失败，请稍候重试");
            }
        };
        ProgressManager.getInstance().addListener(url, progressListener);

        // Order matters: a completed file wins over a leftover temp file, and only when neither
        // applies does the download start on its own.
        if (task.fileExists()) {
            // 文件已下载至本地
            showOpenState(task);
        } else if (DownloadManager.getInstance().isNew(task) && task.getTempFile().exists()){
            // 文件有下载记录，显示部分下载进度
            showResumeState(task);
        } else {
            // The progress views are shown before submit so they start from the task's
            // already-downloaded bytes rather than from an empty bar.
            showProgressState(task);
            DownloadManager.getInstance().submit(task);
        }

        progressCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen switches to the resume state before cancel is called with true, so
                // the user can restart with the same task through the download button.
                showResumeState(task);
                DownloadManager.getInstance().cancel(task, true);
            }
        });
    }

    /**
     * The bar, its text and the cancel button are always shown or hidden together; each state
     * gives the download button the opposite visibility.
     */
    private void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
        progressText.setVisibility(visibility);
        progressCancelButton.setVisibility(visibility);
    }

    private void showResumeState(final BaseDownloadTask task) {
        setProgressVisibility(View.GONE);
        setDownloadButtonVisibility(View.VISIBLE);
        downloadButton.setText("继续下载");
        // Each state method replaces the button's click listener, so what the button does depends
        // on the state shown last.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressState(task);
                DownloadManager.getInstance().submit(task);
            }
        });
    }

    private void showOpenState(final BaseDownloadTask task) {
        setProgressVisibility(View.GONE);
        setDownloadButtonVisibility(View.VISIBLE);
        downloadButton.setText("用其他应用打开");
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileActions.openFileExternally(DownloadCloudFileActivity.this, task.getFinalFile());
            }
        });
    }

    private void showProgressState(BaseDownloadTask task) {
        setProgressVisibility(View.VISIBLE);
        setDownloadButtonVisibility(View.GONE);
        // The total shown here is the fileSize extra, whereas listener updates use the content
        // length reported by the transfer.
        progressText.setText(FileSizeFormatter.formatBytes(task.getDownloadedBytes()) +"/"+ FileSizeFormatter.formatBytes(fileSize));
        if (fileSize != 0) {
            // The float factor avoids integer division: 512 of 2048 bytes gives 512.0 / 2048 * 100
            // = 25; when the size is 0 the bar just stays at 0.
            int progress = (int) (task.getDownloadedBytes() * 1.0f / fileSize * 100);
            progressBar.setProgress(progress);
        } else {
            progressBar.setProgress(0);
        }
    }

    private void setDownloadButtonVisibility(int visibility) {
        downloadButton.setVisibility(visibility);
    }
}
