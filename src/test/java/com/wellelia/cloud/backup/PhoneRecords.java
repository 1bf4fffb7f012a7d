/*
 * Stands in for the phone's contacts, SMS and call log providers, keeping every table in an
 * in-memory SQLite database per provider instance. Each static factory registers a fresh instance
 * under one authority, so each starts empty. onCreate builds every table and view in every
 * instance, and table() picks the one a URI names. Tests seed rows through the add/remove helpers,
 * which write straight to the database. The app reads and writes through the ContentProvider
 * methods, whose inserts also stamp the contact's last-change time.
 */
package com.wellelia.cloud.backup;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, SMS and call log for the tests (Robolectric has no provider for them): one
 * plain SQLite store per authority, with the tables and columns the platform's providers show.
 * Contacts: raw_contacts and data rows (a name row and a phone row per contact), seen through
 * contacts (one row per raw contact) and data/phones (each number with its contact's name and last
 * change); SMS: content://sms; call log: content://call_log/calls.
 */
public class PhoneRecords extends ContentProvider {
    /**
     * Stored in data.mimetype; the phones view joins name rows to phone rows by these values.
     */
    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";

    /**
     * Set only in onCreate, so every other method relies on the provider having been created
     * first, which the factories do.
     */
    private SQLiteDatabase db;

    public static PhoneRecords contacts() {
        return Robolectric.setupContentProvider(PhoneRecords.class, "com.android.contacts");
    }

    public static PhoneRecords sms() {
        return Robolectric.setupContentProvider(PhoneRecords.class, "sms");
    }

    public static PhoneRecords callLog() {
        return Robolectric.setupContentProvider(PhoneRecords.class, "call_log");
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so nothing survives the instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts (_id integer primary key autoincrement, account_type text,"
                + " account_name text, contact_last_updated_timestamp integer)");
        db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer,"
                + " mimetype text, data1 text, data2 integer)");
        // One row per raw contact, keyed by the raw contact's own _id.
        db.execSQL("create view contacts as select _id, contact_last_updated_timestamp from raw_contacts");
        // Each phone row is joined to its raw contact for the timestamp and left-joined to the
        // same contact's name row, so a number with no name row still appears with a null
        // display_name. A contact with two name rows would show each number twice.
        db.execSQL("create view phones as select d._id as _id, d.raw_contact_id as contact_id,"
                + " n.data1 as display_name, d.data1 as data1, d.data2 as data2,"
                + " r.contact_last_updated_timestamp as contact_last_updated_timestamp"
                + " from data d join raw_contacts r on r._id = d.raw_contact_id"
                + " left join data n on n.raw_contact_id = d.raw_contact_id and n.mimetype = '" + NAME + "'"
                + " where d.mimetype = '" + PHONE + "'");
        db.execSQL("create table sms (_id integer primary key autoincrement, address text, date integer,"
                + " type integer, body text, read integer default 0)");
        db.execSQL("create table calls (_id integer primary key autoincrement, number text, name text,"
                + " date integer, type integer, duration integer)");
        return true;
    }

    private static String table(Uri uri) {
        switch (uri.getAuthority()) {
            case "sms":
                return "sms";
            case "call_log":
                return "calls";
            default:
                String path = uri.getPath();
                if (path.startsWith("/data/phones")) {
                    return "phones";
                } else if (path.startsWith("/raw_contacts")) {
                    return "raw_contacts";
                } else if (path.startsWith("/data")) {
                    return "data";
                }
                return "contacts";
        }
    }

    /** Adds a contact with one mobile number, as the phone's contacts app does. */
    public void addContact(String name, String number) {
        ContentValues raw = new ContentValues();
        // The timestamp is in milliseconds and is what the contacts and phones views expose as the
        // last change.
        raw.put("contact_last_updated_timestamp", System.currentTimeMillis());
        // The new raw contact's row id ties the name row and the phone row below to it.
        long id = db.insert("raw_contacts", null, raw);
        ContentValues nameRow = new ContentValues();
        nameRow.put("raw_contact_id", id);
        nameRow.put("mimetype", NAME);
        nameRow.put("data1", name);
        db.insert("data", null, nameRow);
        ContentValues phoneRow = new ContentValues();
        phoneRow.put("raw_contact_id", id);
        phoneRow.put("mimetype", PHONE);
        phoneRow.put("data1", number);
        // data2 holds the number type, which the phones view passes through as data2.
        phoneRow.put("data2", 2);
        db.insert("data", null, phoneRow);
    }

    /** Removes the contacts of this name. */
    public void removeContact(String name) {
        // Every raw contact owning a name row equal to the name goes, so duplicates are all
        // removed and an unknown name removes nothing. Raw contacts go first because the subquery
        // needs the name rows still present.
        db.execSQL("delete from raw_contacts where _id in (select raw_contact_id from data where mimetype = ? and data1 = ?)",
                new Object[]{NAME, name});
        // Then every data row left without its raw contact is dropped, so no orphaned numbers
        // remain in the phones view.
        db.execSQL("delete from data where raw_contact_id not in (select _id from raw_contacts)");
    }

    /** Adds a message: type 1 received, 2 sent. */
    public void addSms(String address, long date, int type, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("type", type);
        values.put("body", body);
        db.insert("sms", null, values);
    }

    /** Adds a call: type 1 incoming, 2 outgoing, 3 missed. */
    public void addCall(String number, String name, long date, int type, int duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("date", date);
        values.put("type", type);
        values.put("duration", duration);
        db.insert("calls", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order pass through unchanged to the table or
        // view that table() picks, with no grouping.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // For raw contacts, the caller's values are given the current time, replacing any
        // timestamp they carried.
        String table = table(uri);
        if ("raw_contacts".equals(table)) {
            values.put("contact_last_updated_timestamp", System.currentTimeMillis());
        }
        long id = db.insert(table, null, values);
        // Adding a data row moves its owning contact's last-change time to now, so the phones and
        // contacts views report the edit. The owner is found through the raw_contact_id in the
        // values.
        if ("data".equals(table)) {
            db.execSQL("update raw_contacts set contact_last_updated_timestamp = ? where _id = ?",
                    new Object[]{System.currentTimeMillis(), values.getAsLong("raw_contact_id")});
        }
        // The new row id is appended to the request URI; SQLiteDatabase.insert returns -1 when the
        // row is not written.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Selection and arguments go straight to SQLite on the mapped table, and the affected row
        // count is returned.
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
