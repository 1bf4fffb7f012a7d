/*
 * Keeps its own FileServerThread on the port one below FILE_SERVER_PORT, which is 5437, and builds
 * "img" URLs for that port. Start and stop only check whether the field is null.
 */
package com.wellelia.cloud.fileserver;

public class ImageFileServer {

    private FileServerThread server;

    public static String buildImageUrl(String imagePath) {
        return FileServerUtil.buildFileUrl(FileServerUtil.FILE_SERVER_PORT - 1, "img", imagePath);
    }

    public void startServer() {
        if (server == null) {
            server = new FileServerThread(3, FileServerUtil.FILE_SERVER_PORT - 1);
            server.start();
        }
    }

    public void stopServer() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

}
