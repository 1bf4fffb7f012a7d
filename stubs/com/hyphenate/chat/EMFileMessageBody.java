/*
 * Stand-in for the IM SDK's EMFileMessageBody (io.hyphenate:hyphenate-chat), which cannot run on
 * this host: the base of bodies that carry a file. Nothing is uploaded or downloaded, so a body
 * made from a local file has no remote url, and its download is done when the file is there.
 */
package com.hyphenate.chat;

import java.io.File;

public abstract class EMFileMessageBody extends EMMessageBody {

    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }

    private final String localUrl;
    private final String fileName;
    private String remoteUrl;

    public EMFileMessageBody(String localUrl) {
        this.localUrl = localUrl;
        this.fileName = new File(localUrl).getName();
    }

    public String getLocalUrl() {
        return localUrl;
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

    public EMDownloadStatus downloadStatus() {
        return new File(localUrl).exists() ? EMDownloadStatus.SUCCESSED : EMDownloadStatus.FAILED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{fileName=" + fileName + ", localUrl=" + localUrl
                + ", remoteUrl=" + remoteUrl + "}";
    }
}
