package com.wellelia.cloud.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The phone's media store ("media"), holding the songs a test puts on the phone. */
public class PhoneMusic extends ContentProvider {

    private static final List<File> songs = new ArrayList<>();

    /** Installs the store with these songs. */
    static void install(File... files) {
        songs.clear();
        for (File file : files) {
            songs.add(file);
        }
        Robolectric.setupContentProvider(PhoneMusic.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_display_name", "_size"});
        if (uri.getPath().contains("/audio/")) {
            for (File song : songs) {
                cursor.addRow(new Object[]{song.getAbsolutePath(), song.getName(), song.length()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
