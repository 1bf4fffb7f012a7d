/*
 * Filled by ProgressResponseBody, which sets both counters through the package-private setters, so
 * code outside this package can only read them. The id is the creation time in milliseconds that
 * the body passes in.
 */
package com.wellelia.cloud.download.body;

/**
 * State of one transfer. Bytes count from the start of the file, so a resumed download reports
 * the part saved before as done.
 */
public class ProgressInfo {
    private final long id;
    private long currentBytes;
    private long contentLength;

    public ProgressInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    /**
     * Length of the whole file, or -1 when the server did not give it.
     */
    public long getContentLength() {
        return contentLength;
    }

    void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Returns the same value as getContentLength, -1 included.
     */
    public long getTotalBytes() {
        return contentLength;
    }

    /**
     * 0..100; 0 while the length is unknown.
     */
    public int getPercent() {
        if (contentLength <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps integer division from losing the result: 512 of 2048
        // bytes gives 51200 / 2048 = 25.
        return (int) (currentBytes * 100 / contentLength);
    }
}
