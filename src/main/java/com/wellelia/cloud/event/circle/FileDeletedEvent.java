/*
 * Holds four values with getters only; path and name are kept as given and may be null. Its simple
 * name matches com.wellelia.cloud.event.FileDeletedEvent, so code using both must qualify one of
 * them.
 */
package com.wellelia.cloud.event.circle;

/**
 * A file under a shared folder of a circle was deleted. fileId is the id of the shared folder, so
 * the lists showing that folder of that circle reload. All values are set only in the constructor.
 */
public class FileDeletedEvent {

    private int groupId;
    private int fileId;
    private String path;
    private String name;

    public FileDeletedEvent(int groupId, int fileId, String path, String name) {
        this.groupId = groupId;
        this.fileId = fileId;
        this.path = path;
        this.name = name;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getFileId() {
        return fileId;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
