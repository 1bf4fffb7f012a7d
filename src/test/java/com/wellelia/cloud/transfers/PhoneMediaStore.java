package com.wellelia.cloud.transfers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The phone's media store for the tests (Robolectric has none): one files table, as the platform's
 * provider keeps it, under the authority "media". The images, video and audio uris see the rows of
 * their media type; the files uri sees all. A test adds the files it made with add.
 */
public class PhoneMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    public static PhoneMediaStore install() {
        return Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key autoincrement, _data text, _display_name text,"
                + " _size integer, media_type integer, bucket_id text, bucket_display_name text, mime_type text,"
                + " date_added integer, date_modified integer, title text, duration integer)");
        return true;
    }

    /**
     * Adds a file of the phone's storage: media type 1 image, 2 audio, 3 video, 0 other. Returns
     * its uri in the store.
     */
    public Uri add(File file, int mediaType, String mimeType) {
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
        values.put("title", file.getName());
        long id = db.insert("files", null, values);
        return Uri.parse("content://media/external/" + (mediaType == 1 ? "images/media/" : mediaType == 2
                ? "audio/media/" : mediaType == 3 ? "video/media/" : "file/") + id);
    }

    private static String typeOf(Uri uri) {
        String path = uri.getPath();
        if (path.contains("/images/")) {
            return "1";
        } else if (path.contains("/audio/")) {
            return "2";
        } else if (path.contains("/video/")) {
            return "3";
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String type = typeOf(uri);
        if (type != null) {
            builder.appendWhere("media_type = " + type);
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("[0-9]+")) {
            builder.appendWhere((type != null ? " and " : "") + "_id = " + last);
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
