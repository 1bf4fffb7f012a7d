/*
 * The constructor seeds one ProgressInfo with the bytes saved before and the full file length.
 * source() wraps the delegate's source once, so every read adds its byte count to that info and
 * may call the callback. The same ProgressInfo object goes to every callback, so a listener that
 * keeps it will see it change later.
 */
package com.wellelia.cloud.download.body;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a download's body and reports the bytes read through it, at most every 150 ms and always
 * at the end of the stream.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface Callback {
        void onProgress(ProgressInfo info);
    }

    /**
     * Milliseconds between reports, compared against SystemClock.elapsedRealtime.
     */
    private static final int REFRESH_TIME = 150;

    private final ResponseBody delegate;
    private final Callback callback;
    private final ProgressInfo info;
    private BufferedSource source;

    /**
     * offset is the number of bytes saved before this response (the start of a Range request).
     */
    public ProgressResponseBody(ResponseBody delegate, long offset, Callback callback) {
        this.delegate = delegate;
        this.callback = callback;
        this.info = new ProgressInfo(System.currentTimeMillis());
        long length = delegate.contentLength();
        // Example: offset 1000 and a 4000-byte partial body give a total of 5000; an unknown
        // length stays -1 instead of becoming offset - 1.
        info.setContentLength(length < 0 ? -1 : offset + length);
        info.setCurrentBytes(offset);
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and reused, so repeated source() calls share one wrapper and bytes aren't
        // counted twice.
        if (source == null) {
            source = Okio.buffer(wrap(delegate.source()));
        }
        return source;
    }

    private Source wrap(Source source) {
        return new ForwardingSource(source) {
            // Starting at 0 lets the first read report at once, since elapsedRealtime then is
            // normally well past 150 ms.
            private long lastRefresh = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                if (read != -1) {
                    info.setCurrentBytes(info.getCurrentBytes() + read);
                }
                long now = SystemClock.elapsedRealtime();
                // End of stream (-1) always reports, so listeners see the final count even when
                // the last report was under 150 ms ago.
                if (read == -1 || now - lastRefresh >= REFRESH_TIME) {
                    lastRefresh = now;
                    callback.onProgress(info);
                }
                return read;
            }
        };
    }
}
