/*
 * Serves one accepted connection on a pool thread. It parses the request, picks 200 or 206
 * depending on whether a Range header is present, streams the file and then closes the socket. Any
 * exception, such as a bad Range number or a start past the end of the file, is logged and ends
 * the connection. The finally block closes the socket on every path.
 */
package com.wellelia.cloud.fileserver;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket请求处理器
 */
public class SocketRequestHandler implements Runnable {

    private Socket socket;

    public SocketRequestHandler(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            FileRequest request = RequestParser.parseRequest(socket.getInputStream());
            if (request != null) {
                int code = 200;
                long start = -1;

                // The lookup is case-sensitive and matches only the exact name "Range" as sent by
                // the client.
                if (request.headers.containsKey("Range")) {
                    code = 206;
                    long[] startEnd = RequestParser.parseRange(request.headers.get("Range"));
                    // Only the start position is used, so a requested end is ignored and the body
                    // always runs to the end of the file.
                    start = startEnd[0];
                }

                FileSender.sendFile(code, start, socket.getOutputStream(), request.filePath);
                // Half-closes the output so the client sees the end of the body before the socket
                // is fully closed.
                socket.shutdownOutput();
            }
        } catch (Exception e) {
            System.out.println("FileServer: Send file error: " + e.getClass().getName() + " & " + e.getMessage());
        } finally {
            try {
                socket.close();
                System.out.println("FileServer: Connect closed.");
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

}
