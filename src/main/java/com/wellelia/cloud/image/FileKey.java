/*
 * Identifies a file by its absolute path for Glide: the path's bytes feed the disk-cache digest,
 * and the same string decides equality and hash, so any two keys for one path are interchangeable.
 */
package com.wellelia.cloud.image;

import com.bumptech.glide.load.Key;

import java.io.File;
import java.security.MessageDigest;

public final class FileKey implements Key {

    private final String path;

    public FileKey(File file) {
        path = file.getAbsolutePath();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // CHARSET is the constant from the Key interface, so the digest bytes do not depend on the
        // platform default charset.
        messageDigest.update(path.getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FileKey) {
            FileKey other = (FileKey) o;
            return path.equals(other.path);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "FileKey{" +
                "key=" + path +
                '}';
    }
}
