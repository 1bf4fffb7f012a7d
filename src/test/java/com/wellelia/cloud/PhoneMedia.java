/*
 * Provides the "media" content provider that Robolectric lacks, backed by one in-memory SQLite
 * table of files. install registers it, and add indexes files a test made, working out the media
 * type from the extension when none is given. query, delete and update narrow the rows through
 * rows, which turns the images, audio and video paths into media_type 1, 2 and 3, and a numeric
 * last segment into that _id. Other paths see every row. find is a separate helper that searches a
 * phone folder tree for a file by name.
 */
package com.wellelia.cloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Locale;

/**
 * The phone's media store for the tests (the "media" provider a phone has and Robolectric lacks):
 * one table of files, the way a phone's provider keeps them, holding the files a test made and
 * added. The images, audio and video uris see the rows of media_type 1, 2 and 3, the files uri
 * all of them; a uri ending in an id sees that row.
 */
public class PhoneMedia extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts the provider in place; returns it for adding files. */
    public static PhoneMedia install() {
        // Registers the provider under the "media" authority, so the app's media-store queries
        // reach this class.
        return Robolectric.setupContentProvider(PhoneMedia.class, "media");
    }

    @Override
    public boolean onCreate() {
        // create(null) gives an in-memory database, so the index lasts only as long as this
        // provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER)");
        return true;
    }

    /** Indexes a file the test made with the type its name gives, as a phone's media scanner would. */
    public PhoneMedia add(File file) {
        String name = file.getName();
        // The extension is whatever follows the last dot, lowercased; a name without a dot gives
        // "".
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // An unknown MIME type, or one that is not image, audio or video, gives media type 0, a
        // plain file.
        int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        add(file, type, mime);
        return this;
    }

    /**
     * Indexes a file the test made: media type 1 image, 2 audio, 3 video, 0 other. Returns its uri
     * in the store.
     */
    public Uri add(File file, int mediaType, String mimeType) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        // The title is the name up to its last dot, so "a.b.jpg" gives "a.b".
        values.put("title", name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("media_type", mediaType);
        // Files in the same folder share a bucket id, the hash of the folder's lowercased path
        // written as a string.
        values.put("bucket_id", String.valueOf(file.getParentFile().getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        // File times are in milliseconds; the media store columns hold seconds.
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        // Videos get a duration of 3000; every other type gets 0.
        values.put("duration", mediaType == 3 ? 3000 : 0);
        long id = db.insert("files", null, values);
        // The returned uri follows the type, so an image given id 5 gets
        // …/external/images/media/5, which rows maps back to that one row.
        return Uri.parse("content://media/external/" + (mediaType == 1 ? "images/media/" : mediaType == 2
                ? "audio/media/" : mediaType == 3 ? "video/media/" : "file/") + id);
    }

    /** The rows a uri of the provider stands for (its media type, its id); null for all files. */
    private static String rows(Uri uri) {
        String path = uri.getPath();
        // Types come from substrings of the path, and a path matching none of them, such as
        // …/file/, sees every type.
        String own = path.contains("/images/") ? "media_type = 1" : path.contains("/audio/") ? "media_type = 2"
                : path.contains("/video/") ? "media_type = 3" : null;
        String last = uri.getLastPathSegment();
        // A numeric last segment adds an id filter: …/images/media/7 gives "media_type = 1 AND _id
        // = 7".
        if (last != null && last.matches("[0-9]+")) {
            own = (own == null ? "" : own + " AND ") + "_id = " + last;
        }
        return own;
    }

    private static String where(Uri uri, String selection) {
        String own = rows(uri);
        if (own == null) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses, so an OR inside it cannot escape the
        // uri's own filter.
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String own = rows(uri);
        if (own != null) {
            // appendWhere joins the uri's filter with the caller's selection, so a query through
            // an id or type uri only sees those rows.
            builder.appendWhere(own);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row's media_type comes only from the given values, not from the uri; the returned
        // uri is the given one with the new id appended.
        long id = db.insert("files", null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), selectionArgs);
    }

    /** The first file under this folder of the phone with this name, or null. */
    public static File find(File dir, String name) {
        // listFiles is null when the path is not a readable folder, and that counts as not found.
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Searches depth-first in listing order and returns the first match, so of two files
            // with the same name in different folders, the one reached first wins.
            File found = file.isDirectory() ? find(file, name) : name.equals(file.getName()) ? file : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
