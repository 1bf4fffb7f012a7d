/*
 * Reads an HTTP request from a socket stream. The first line gives the method and target, the
 * following lines up to a blank line become a header map, and a Range value can be split into byte
 * positions. Only GET requests whose first line has at least three space-separated parts produce a
 * FileRequest. Anything else returns null, and the handler then closes the connection without a
 * reply.
 */
package com.wellelia.cloud.fileserver;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class RequestParser {

    public static FileRequest parseRequest(InputStream inputStream) throws IOException {
        BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

        String requestLine = input.readLine();
        if (!TextUtils.isEmpty(requestLine)) {
            System.out.println("RequestDecoder: Rcv request: " + requestLine);
        } else {
            return null;
        }

        String[] tmp = requestLine.split(" ");
        // A full request line has a method, a target and a version, as in "GET /video?file=...
        // HTTP/1.1"; fewer parts return null.
        if (tmp.length <= 2) return null;

        String method = tmp[0];
        if ("GET".equals(method)) {
            String url = tmp[1];
            // eg. /video?file=%2Fsdcard%2FDownload%2Fsample.mp4
            int pos = url.indexOf("?");
            // Everything after "?file=" is taken as the encoded path, so /video?file=%2Fa.mp4
            // yields %2Fa.mp4.
            String pathValue = url.substring(url.indexOf("?file=") + "?file=".length());
            String filePath = decodePath(pathValue);
            Map<String, String> headers = readHeaders(input);
            return new FileRequest("", filePath, headers);
        }
        return null;
    }

    /**
     * Each line is split at its first colon and both sides are trimmed. Names keep their original
     * case, and a repeated name keeps its last value. Reading stops at the first empty line, or at
     * end of stream if no blank line arrives.
     */
    private static Map<String, String> readHeaders(BufferedReader reader) throws IOException {
        String line;
        Map<String, String> headers = new HashMap<>();

        // Collects the raw lines only for the log message.
        StringBuilder result = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            if (!TextUtils.isEmpty(line)) {
                result.append(line);
                result.append("&");
                int pos = line.indexOf(":");
                String key = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();
                headers.put(key, value);
            } else {
                System.out.println("RequestDecoder: Head has end:" + result.toString());
                return headers;
            }
        }
        System.out.println("RequestDecoder: Head no end:" + result.toString());
        return headers;
    }

    /**
     * Returns {start} or {start, end}, with start left at -1 when the value is empty or lacks
     * "bytes=". Example: "bytes=100-199" gives {100, 199}. "bytes=100-" gives {100}, because split
     * drops the trailing empty part. A suffix form such as "bytes=-500" leaves an empty first
     * part, and parseLong then throws NumberFormatException.
     */
    public static long[] parseRange(String value) {
        long start = -1;
        if (!TextUtils.isEmpty(value) && value.startsWith("bytes=")) {
            // bytes=1707520-
            String range = value.substring("bytes=".length());

            String[] tmp = range.split("-");
            if (tmp.length > 0) {
                System.out.print("FileServer: Decode range: " + tmp[0] + "-");
                start = Long.parseLong(tmp[0]);
                if (tmp.length > 1) {
                    System.out.print(tmp[1]);
                    return new long[]{start, Long.parseLong(tmp[1])};
                } else {
                    System.out.println();
                }
            }
        }

        return new long[]{start};
    }

    /**
     * Returns null only if the UTF-8 decode throws UnsupportedEncodingException.
     */
    private static String decodePath(String value) {
        String filePath = null;
        try {
            filePath = URLDecoder.decode(value, "utf-8");
            System.out.println("FileSender: Decode filePath: " + filePath);
        } catch (UnsupportedEncodingException e) {
            System.out.println("FileSender: Decode filePath Error: " + value);
        }
        return filePath;
    }
}
