/*
 * Reads call log, phone-number and SMS rows through the application's ContentResolver into bean
 * lists, keeping only rows whose time column is greater than since. Restored contacts are written
 * back in one batch. Every reader follows the same path: query with a projection, return an empty
 * list on a null cursor, read columns by position in projection order, and close the cursor in
 * finally. The column indexes in each loop must stay in step with the projection array above them.
 */
package com.wellelia.cloud.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.wellelia.cloud.application.ArsCloudApplication;
import com.wellelia.cloud.domain.CallLogBean;
import com.wellelia.cloud.domain.ContactBean;
import com.wellelia.cloud.domain.SmsBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's call log, contacts and SMS for backups, and writes restored contacts.
 * Times are in ms; a query returns the records newer than the given time (0 for all).
 */
public class CallLogUtils {

    /**
     * Uses the application's resolver, so callers need not pass a Context.
     */
    private static ContentResolver resolver() {
        return ArsCloudApplication.getInstance().getContentResolver();
    }

    public static List<CallLogBean> queryCallLogs(long since) {
        List<CallLogBean> list = new ArrayList<>();
        // The strict > leaves out a call dated exactly since, so passing the newest date already
        // kept gives only later calls. ASC puts the oldest first.
        Cursor cursor = resolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
                        CallLog.Calls.TYPE, CallLog.Calls.DURATION},
                CallLog.Calls.DATE + " > ?", new String[]{String.valueOf(since)},
                CallLog.Calls.DATE + " ASC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                // TYPE is read as text although the provider stores an integer code, so 1 arrives
                // as "1". DURATION is in seconds.
                list.add(new CallLogBean(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getString(3), cursor.getInt(4)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Every (name, number) of the contacts changed after since. */
    public static List<ContactBean> queryContactsSince(long since) {
        List<ContactBean> list = new ArrayList<>();
        // Rows come from Phone data, so a contact with two numbers gives two beans with the same
        // name. A null sort order leaves the provider's default order.
        Cursor cursor = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?",
                new String[]{String.valueOf(since)}, null);
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(new ContactBean(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Adds each contact to the phone as a new contact with one mobile number. */
    public static void insertContacts(List<ContactBean> contacts) throws Exception {
        // Operations for every contact share one list and one applyBatch call, whose failure is
        // thrown to the caller.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (ContactBean contact : contacts) {
            // rawIndex is the position the raw-contact insert will take in operations, and the
            // data rows use it as a back reference to receive the new raw contact's id. With
            // contacts A and B, A's raw insert sits at 0 and B's at 3.
            int rawIndex = operations.size();
            // A null account type and name make a local contact that belongs to no sync account.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName())
                    .build());
            // The last row of each contact is a yield point, so the provider may split a long
            // batch between contacts but never inside one.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawIndex)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getNumber())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .withYieldAllowed(true)
                    .build());
        }
        resolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    /** The SMS received or sent after since, as (date, address, body, type). */
    public static List<SmsBean> querySms(long since) {
        List<SmsBean> list = new ArrayList<>();
        // TYPE tells received from sent messages (1 inbox, 2 sent). Like the date, it is read as
        // text here.
        Cursor cursor = resolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.TYPE},
                Telephony.Sms.DATE + " > ?", new String[]{String.valueOf(since)},
                Telephony.Sms.DATE + " ASC");
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                list.add(new SmsBean(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
