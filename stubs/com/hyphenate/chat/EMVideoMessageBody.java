/*
 * Stand-in for the IM SDK's EMVideoMessageBody (io.hyphenate:hyphenate-chat), which cannot run on
 * this host: the body of a video message, with its local thumbnail, duration and file length.
 * With nothing uploaded there is no thumbnail url.
 */
package com.hyphenate.chat;

import java.io.File;

public class EMVideoMessageBody extends EMFileMessageBody {

    private final String localThumb;
    private final int duration;
    private final long videoFileLength;
    private String thumbnailUrl;

    public EMVideoMessageBody(String videoFilePath, String thumbPath, int duration, long videoFileLength) {
        super(videoFilePath);
        this.localThumb = thumbPath;
        this.duration = duration;
        this.videoFileLength = videoFileLength;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public long getVideoFileLength() {
        return videoFileLength;
    }

    /**
     * Like downloadStatus, only whether the thumbnail file exists; never DOWNLOADING or PENDING.
     */
    public EMDownloadStatus thumbnailDownloadStatus() {
        return localThumb != null && new File(localThumb).exists()
                ? EMDownloadStatus.SUCCESSED : EMDownloadStatus.FAILED;
    }
}
