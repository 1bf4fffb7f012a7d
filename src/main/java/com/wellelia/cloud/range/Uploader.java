/*
 * Uploads a local file to the server in pieces, sending only the byte ranges the server's range
 * record leaves uncovered. upload fetches that record, turns it into missing ranges and feeds each
 * to uploadSegments, which cuts ranges over 2 MB into chunks. uploadSegment posts one chunk as a
 * multipart form with a Range header, and RangeRequestBody streams just those bytes from disk.
 * Work stops at the first failed chunk. The item callback fires when nothing is missing, or after
 * the final chunk of the final range succeeds.
 */
package com.wellelia.cloud.range;

import com.wellelia.cloud.transfer.BaseConfig;
import com.wellelia.cloud.util.Logger2;
import com.wellelia.cloud.transfer.model.FileInfo;
import com.wellelia.cloud.download.task.DownloadTask;
import com.wellelia.cloud.transfer2.ItemLoader;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

public class Uploader
{
    private OkHttpClient client;
    private RangeClient rangeClient;

    public Uploader()
    {
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();

        rangeClient = new RangeClient();
    }

    // == 2MB
    final long chunkSize = 2 * 1048576L;

    /**
     * A length above chunkSize makes count at least 2, and only the final chunk gets the last
     * flag, so completion is reported once. Example: a 5,242,880-byte range from 0 gives count =
     * (5242880 + 2097151) / 2097152 = 3. It is sent as 0-2097151, then 2097152-4194303, then
     * 4194304-5242879.
     */
    private boolean uploadSegments(DownloadTask task, ByteRange range, boolean last) {
        // 分块上传
        if (range.getLength() > chunkSize) {
            long count = (range.getLength() + chunkSize - 1) / chunkSize;
            long nextStart = 0;
            for (int i = 0; i < count; i++) {
                if (i == 0) {
                    nextStart = range.start + chunkSize;
                    if (!uploadSegment(task, new ByteRange(range.start, nextStart - 1), false))
                    {
                        return false;
                    }
                } else if (i + 1 == count) {
                    if (!uploadSegment(task, new ByteRange(nextStart, range.end), last))
                    {
                        return false;
                    }
                } else {
                    long end = (nextStart + chunkSize);
                    if (!uploadSegment(task, new ByteRange(nextStart, end - 1), false))
                    {
                        return false;
                    }
                    nextStart = end;
                }
            }
        } else {
            // 需要上传
            if (!uploadSegment(task, range, last))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Succeeds only on an HTTP success status whose JSON body has code 0. Any other status, any
     * other code, or an exception yields false, and an exception also cancels the call unless it
     * is already cancelled.
     */
    private boolean uploadSegment(DownloadTask task, ByteRange range, boolean last) {
        BaseConfig config = task.getResult().getConfig();
        ItemLoader.ItemCallback callback = task.getOptions();

        String sessid = config.getSessionId();
        FileInfo fileInfo = task.getSource();
        // The local path comes from the record's md5 field; upload_type, file_id and share_id come
        // from its type, mimeType and name.
        File file = new File(fileInfo.md5);

        String type = String.valueOf(fileInfo.type);
        String fileId = fileInfo.mimeType;
        String shareId = fileInfo.name;
        String uid = config.getUid();

        String url = new StringBuilder()
                .append(config.getBaseUrl())
                .append("?controller=Upload&method=fileUploadPhoneLocalOutShare")
                .append("&upload_type=").append(type)
                .append("&file_id=").append(fileId)
                .append("&uid=").append(uid)
                .append("&share_id=").append(shareId)
                .append("&uid=").append(uid).toString();


        RangeRequestBody requestBody = new RangeRequestBody(task, range);

        // The size field carries the whole file length, while the file part holds only this
        // range's bytes.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", file.getName())//file.getName为需要上传的文件的名称
                .addFormDataPart("size", String.valueOf(file.length()))//file.length为需要上传的文件的大小，以字节为单位
                .addFormDataPart("file", file.getName(), requestBody)
                .build();

        // The header reads bytes=start-end/total; for an empty file the end is written as 0.
        Request request = new Request.Builder()
                .url(url)
                .header("Cookie", "PHPSESSID=" + sessid)
                .header("Range", "bytes=" + range.start + "-" + (file.length() != 0 ? range.end : 0) + "/" + file.length())
                .post(body)
                .build();


        Call call = client.newCall(request);
        // Stored on the task before execute, so the task holds the in-flight call.
        task.setCall(call);

        try {
            Logger2.log("OkHttp上传开始", url);
            Response response = call.execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                Logger2.log("上传返回", "返回的数据：" + result);

                if (new JSONObject(result).getInt("code") == 0) {

                    if (last) {
                        callback.onItemLoaded(fileInfo);
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            if (!call.isCanceled()) {
                call.cancel();
            }
            ThrowableExtension.printStackTrace(e);
        }

        return false;
    }

    public void upload(DownloadTask task) {
        BaseConfig config = task.getResult().getConfig();
        ItemLoader.ItemCallback callback = task.getOptions();

        FileInfo fileInfo = task.getSource();
        File file = new File(fileInfo.md5);

        // A null reply or a parse failure ends the upload quietly, with no callback.
        JSONObject result = rangeClient.fetchRange(config, task.getSource());
        if (result == null) {
            return;
        }

        List<ByteRange> rangeList;
        try {
            rangeList = RangeParser.parseRangesFromJson(result, file.length());
        } catch (Exception e) {
            return;
        }

        if (rangeList.isEmpty()) {
            // 所有segment都已上传完成
            callback.onItemLoaded(fileInfo);

            return;
        }

        // 逐个segment上传
        for (int i = 0, j = rangeList.size(); i < j; i++) {
            // finished marks the last gap, so only its final chunk triggers the callback; a failed
            // gap breaks the loop and later gaps are not tried.
            boolean finished = i + 1 == j;

            if (!uploadSegments(task, rangeList.get(i), finished))
            {
                break;
            }
        }
    }

    /**
     * Streams bytes start through end of the local file as an octet-stream part, declaring
     * getLength() as its length.
     */
    private static class RangeRequestBody extends RequestBody {
        private ByteRange range;
        private DownloadTask task;

        private RangeRequestBody(DownloadTask task, ByteRange range) {
            this.task = task;
            this.range = range;
        }

        @Override
        public long contentLength() {
            return range.getLength();
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/octet-stream");
        }

        /**
         * Seeks to range.start, then reads blocks of up to 2048 bytes, with total holding the file
         * offset just past each read. When a read crosses range.end, only the bytes up to end
         * inclusive are written, so a file long enough to cover the range yields exactly
         * contentLength bytes. Example: range 0-4999 reads to 2048, 4096, then 6144; the last read
         * began at 4096, so lastLength = 5000 - 4096 = 904.
         */
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            Logger2.log("UploadRequestFileBody", "contentLength = " + range.getLength());
            FileInfo fileInfo = task.getSource();
            Source source = null;
            try {
                File file = new File(fileInfo.md5);

                FileInputStream inputStream = new FileInputStream(file);
                if (range.start != 0) {
                    inputStream.getChannel().position(range.start);
                }
                source = Okio.source(inputStream);

                long total = range.start;
                Buffer buf = new Buffer();
                while (true) {
                    long read = source.read(buf, 2048);
                    if (read == -1)
                    {
                        break;
                    }

                    total += read;
                    if (total > range.end) {
                        if (total - read > range.end) {
                            Logger2.log("UploadRequestFileBody", "break length = " + total);
                        } else {
                            long lastLength = range.end + 1 - (total - read);
                            Logger2.log("UploadRequestFileBody", "break lastLength = " + (total - read + lastLength));
                            sink.write(buf, lastLength);
                        }
                        break;
                    }
                    sink.write(buf, read);
                }
            } finally {
                // Closing the Okio source also closes the wrapped input stream.
                Util.closeQuietly(source);
            }
        }
    }
}
