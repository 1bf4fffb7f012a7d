/*
 * Plain public-field holder for one file entry, with names, paths and times as strings, a size,
 * permission flags and ids; it has no behaviour.
 */
package com.wellelia.cloud.domain.netdisk;

public class NetdiskFile {

    public String mobile_physic_path;
    public String ext;
    public long size;
    public String atime;
    public boolean is_readable;
    public boolean is_writeable;
    public String name;
    public String mode;
    public String mtime;
    public String ctime;
    public String type;
    public String size_friendly;
    public int id;
    public int category;
    public int parent_id;
    public String path;
}
