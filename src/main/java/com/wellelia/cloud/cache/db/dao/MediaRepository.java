/*
 * Forwards each call to the CloudDatabase singleton and returns its result unchanged; MediaIndex
 * holds one instance and uses it for records MediaStore does not serve, such as type searches,
 * other-file listings, counts and file-entry removal.
 */
package com.wellelia.cloud.cache.db.dao;

import com.wellelia.cloud.cache.db.CloudDatabase;
import com.wellelia.cloud.media.MediaModel;

import java.io.File;
import java.util.List;

public class MediaRepository {
    public List<MediaModel> getMediaList() {
        return CloudDatabase.getInstance().getOtherFiles();
    }

    public List<MediaModel> getMediaByType(int type) {
        return CloudDatabase.getInstance().getFilesByType(type);
    }

    public List<MediaModel> getMediaByBucket(int type, String query) {
        return CloudDatabase.getInstance().searchFilesByType(type, query);
    }

    public List<MediaModel> searchMedia(String query) {
        return CloudDatabase.getInstance().searchOtherFiles(query);
    }

    public void saveFile(File file) {
        CloudDatabase.getInstance().saveFiles(file);
    }

    /**
     * Returns whatever the database reports for the batch save, while saveFile returns nothing.
     */
    public boolean saveFiles(List<File> list) {
        return CloudDatabase.getInstance().saveScanFiles(list);
    }

    public int removeFileEntry(File file) {
        return CloudDatabase.getInstance().deleteFileRecords(file);
    }

    public void deleteFiles(List<File> list) {
        CloudDatabase.getInstance().deleteFiles(list);
    }

    public int countMediaByType(int type) {
        return CloudDatabase.getInstance().countFilesByType(type);
    }
}
