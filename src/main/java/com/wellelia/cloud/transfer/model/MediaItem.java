/*
 * Local transfer entry that also carries album and artist strings; the remote directory is passed
 * on as the LocalFileItem directory.
 */
package com.wellelia.cloud.transfer.model;

/**
 * [描述]	多媒体传输项
 */
public class MediaItem extends LocalFileItem {
    private String artist;
    private String album;

    public MediaItem(String album, String artist, String remoteDir, String localPath) {
        super(remoteDir, localPath);
        this.artist = artist;
        this.album = album;
    }

    /**
     * displayName goes to LocalFileItem as the name, and the file's own name is used when it is
     * empty.
     */
    public MediaItem(String id, String album, String artist, String remoteDir, String displayName, String localPath, int state, long size, long transferred) {
        super(id, remoteDir, displayName, localPath, state, size, transferred);
        this.artist = artist;
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }
}
