package com.wellelia.cloud.chat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The phone's media index for the chat tests (the "media" provider a phone has and Robolectric
 * lacks): one files table as a phone keeps it; the images, video and audio uris see the rows of
 * media type 1, 3 and 2, the files uri all of them. A test adds the files it made.
 */
public class PhoneMedia extends ContentProvider {
    private SQLiteDatabase db;

    public static PhoneMedia install() {
        return Robolectric.setupContentProvider(PhoneMedia.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key autoincrement, _data text, _display_name text,"
                + " _size integer, media_type integer, bucket_id text, bucket_display_name text, mime_type text,"
                + " date_added integer, date_modified integer, duration integer)");
        return true;
    }

    /** Indexes a file of the phone: media type 1 image, 2 audio, 3 video. */
    public void add(File file, int mediaType, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("_size", file.length());
        values.put("media_type", mediaType);
        values.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase().hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("mime_type", mimeType);
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("duration", mediaType == 3 ? 3000 : 0);
        db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String path = uri.getPath();
        if (path.contains("/images/")) {
            builder.appendWhere("media_type = 1");
        } else if (path.contains("/audio/")) {
            builder.appendWhere("media_type = 2");
        } else if (path.contains("/video/")) {
            builder.appendWhere("media_type = 3");
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, selection, selectionArgs);
    }
}
