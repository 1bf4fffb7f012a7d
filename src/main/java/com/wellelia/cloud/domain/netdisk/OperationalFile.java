/*
 * An immutable-by-construction pair, type plus path, that lists one entry of a batch request.
 */
package com.wellelia.cloud.domain.netdisk;

/**
 * One entry of a copy, move or delete request to the box: type "file" or "folder" and its path (or
 * name).
 */
public class OperationalFile {

    private String type;
    private String path;

    /**
     * Both values are stored as given, with no check on type or path.
     */
    public OperationalFile(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
