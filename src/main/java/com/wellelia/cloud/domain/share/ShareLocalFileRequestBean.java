/*
 * Plain public fields, with no logic, that a share request serialises as they stand.
 */
package com.wellelia.cloud.domain.share;

/**
 * One phone file in a request for an outside share link: where it is, its name, extension (with
 * the dot), category, size in bytes and as text, and file_hash, the key the link's thumbnail is
 * stored under.
 */
public class ShareLocalFileRequestBean {
    public String path;
    public String name;
    public String ext;
    public int category;
    /**
     * size is the exact byte count; size_friendly is only display text and is not parsed back.
     */
    public long size;
    public String size_friendly;
    public String file_hash;
}
