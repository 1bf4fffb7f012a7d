/*
 * Loads the device's external images in the background as a cursor of bucket id, bucket name and
 * file path. Each load also refreshes the application's backupBeans list with the photo backups
 * from BackupRepository. The superclass's query arguments are all null because loadInBackground
 * replaces the default query with queryMedia.
 */
package com.wellelia.cloud.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.localdb.BackupRepository;

public class AlbumBackupCursorLoaderCompat extends CursorLoader {
    private Context context = ArsCloudApplication.getInstance();
    private BackupRepository albumSource = new BackupRepository();

    private final static String[] BUCKET_PROJECTION = new String[]{
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
    };

    private final static String[] BUCKET_PROJECTION_ALT = new String[]{
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
    };
    private String sortOrder;

    protected Cursor queryMedia() {
        Cursor cursor = null;
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, BUCKET_PROJECTION,
                null, null, sortOrder+" DESC");

        // The old list is emptied before the field is replaced, so any code still holding the old
        // list sees it empty.
        ArsCloudApplication.getInstance().backupBeans.clear();
        ArsCloudApplication.getInstance().backupBeans = albumSource.getBackups(BackupRepository.BackupType.photo);
        return cursor;
    }

    @Override
  	public void deliverResult(Cursor data) {
      	super.deliverResult(data);
    }

    @Override
    public Cursor loadInBackground() {
        return queryMedia();
    }
    
    @Override
    protected void onReset() {
    	super.onReset();
    }
    
    /**
     * Always binds to the application context rather than one supplied by the caller.
     */
    protected AlbumBackupCursorLoaderCompat(){
    	super(ArsCloudApplication.getInstance(), null, null, null, null, null);
    }
}
