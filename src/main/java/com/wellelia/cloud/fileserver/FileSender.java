/*
 * Writes a minimal HTTP/1.1 response for a local file. The header block is built by hand, and then
 * the file body is copied in 8 KB chunks from an optional byte offset. sendFile calls writeHeaders
 * first so that the headers come before the body on the same stream. A start of -1 means a full
 * response, while a start of zero or more adds a Content-Range header. When the file does not
 * exist, nothing is written at all, so the client only sees the connection close.
 */
package com.wellelia.cloud.fileserver;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileSender {

    private static void writeHeaders(int code, long start, OutputStream bos, File file) throws IOException {
        StringBuilder headers = new StringBuilder();
        headers.append("HTTP/1.1 ").append(code).append(" OK \r\n");
        headers.append("Server: ArsCloud-Android/1.0\r\n");
        headers.append("Accept-Ranges: bytes\r\n");

        // The extension comes from the file name alone; when the MIME map has no entry for it, no
        // Content-Type header is sent.
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());

        if (MimeTypeMap.getSingleton().hasExtension(ext)) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            headers.append("Content-Type: ").append(type).append("\r\n");
        }

        long len = file.length();
        // A start of -1 means no Range was requested, so only the full Content-Length is written.
        if (start > -1) {
            if (start > len) {
                throw new IOException("Range is large than file size.");
            }
            // Example: a 1000-byte file with start 400 gives Content-Range: bytes 400-999/1000 and
            // Content-Length: 600. A start equal to the length passes the check above and gives a
            // length of 0.
            long size = len - start;

            headers.append("Content-Range: bytes ").append(start).append("-").
                    append((file.length() - 1)).append("/").append(file.length()).append("\r\n");
            headers.append("Content-Length: ").append(size).append("\r\n\r\n");
        } else {
            headers.append("Content-Length: ").append(len).append("\r\n\r\n");
        }

        bos.write(headers.toString().getBytes());
    }

    public static void sendFile(int code, long start, OutputStream os, String filePath) throws IOException {
        File file = new File(filePath);

        if (file.exists()) {
            writeHeaders(code, start, os, file);

            System.out.println("FileSender: Start send file.");
            FileInputStream fis = new FileInputStream(file);
            // Both 0 and -1 mean reading from the first byte, so the channel is repositioned only
            // for a positive offset.
            if (start > 0) {
                fis.getChannel().position(start);
            }

            int len;
            byte[] data = new byte[8192];
            while ((len = fis.read(data)) != -1) {
                os.write(data, 0, len);
            }

            fis.close();
            os.flush();

            System.out.println("FileSender: Send file completed.");
        } else {
            System.out.println("FileSender: File is not exists.");
        }
    }

}
