/*
 * Runs a blocking accept loop on one port and hands each accepted socket to a fixed-size pool,
 * where SocketRequestHandler serves it. The loop only ends when binding or accept throws. That is
 * how shutdown works: closing the server socket from another thread makes accept fail. The finally
 * block then releases the pool and calls onServerStopped so that a subclass can drop its reference
 * to this thread.
 */
package com.wellelia.cloud.fileserver;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileServerThread extends Thread {

    /**
     * Null until run binds the port, which is why closeServerSocket checks it before closing.
     */
    private ServerSocket serverSocket = null;
    private final ExecutorService pool;
    private final int port;

    public FileServerThread(int nThreads, int port) {
        this.port = port;
        pool = Executors.newFixedThreadPool(nThreads);
    }

    private void closeServerSocket() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Hook called on the server thread after the accept loop has ended, whether through an error
     * or through shutdown; it does nothing by default.
     */
    protected void onServerStopped() {
    }

    public void shutdown() {
        closeServerSocket();
        // The pool stops taking new handlers, but requests that are already queued or running
        // still finish.
        pool.shutdown();
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            System.out.println("FileServer: Listening port: " + port);

            while (true) {
                Socket source = serverSocket.accept();
                System.out.println("FileServer: Connect from:"
                        + source.getInetAddress());

                pool.execute(new SocketRequestHandler(source));
            }
        } catch (IOException e) {
            System.out.println("FileServer: Server error:" + e.getClass().getName() + " & " + e.getMessage());
        } finally {
            closeServerSocket();
            pool.shutdown();
            onServerStopped();
            System.out.println("FileServer: Server closed.");
        }
    }


}
