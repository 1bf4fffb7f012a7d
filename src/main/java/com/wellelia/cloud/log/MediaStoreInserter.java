/*
 * Adds a file path to the MediaStore files table and returns the content Uri of the new row.
 */
package com.wellelia.cloud.log;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.wellelia.cloud.util.Logger2;

public class MediaStoreInserter {
    public static Uri insertIntoMediaStore(Context context, String filePath) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, filePath);
        Logger2.logDebug("ContentProviderInserter", "FilePath = " + filePath);
        try {
            // The insert goes to the external volume first. On any exception it logs the message
            // and retries on the internal volume, and a failure there propagates to the caller.
            return context.getContentResolver().insert(
                    MediaStore.Files.getContentUri("external"), values);
        } catch (Exception e) {
            Logger2.logDebug("ContentProviderInserter",
                    "Insert external error : " + e.getMessage());
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            return context.getContentResolver().insert(
                    MediaStore.Files.getContentUri("internal"), values);
        }
    }

}
