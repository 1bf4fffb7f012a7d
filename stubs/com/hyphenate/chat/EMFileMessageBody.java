/*
 * Stand-in for the IM SDK's EMFileMessageBody (io.hyphenate:hyphenate-chat), which cannot run on
 * this host: the base of bodies that carry a file. A body made from a local file has no remote
 * url; a received one has the path of the file the chat service keeps as its remote url until it
 * is downloaded to its local url. Its download is done when the local file is there.
 */
package com.hyphenate.chat;

import java.io.File;

public abstract class EMFileMessageBody extends EMMessageBody {

    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }

    private String localUrl;
    private final String fileName;
    private String remoteUrl;

    public EMFileMessageBody(String localUrl) {
        this.localUrl = localUrl;
        this.fileName = new File(localUrl).getName();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String displayName() {
        return fileName;
    }

    /**
     * Only whether the local file exists, so never DOWNLOADING or PENDING, unlike the IM SDK,
     * which reports the status its download last set.
     */
    public EMDownloadStatus downloadStatus() {
        return new File(localUrl).exists() ? EMDownloadStatus.SUCCESSED : EMDownloadStatus.FAILED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{fileName=" + fileName + ", localUrl=" + localUrl
                + ", remoteUrl=" + remoteUrl + "}";
    }
}
