package com.motorola.visualvoicemail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts provider, as far as the app reads it: contacts with a name and one mobile
 * number, found by number through PhoneLookup and by name through RawContactsEntity. A change
 * notifies the observers of the contacts, as the platform's provider does.
 */
public class HostContacts extends ContentProvider {
    private final List<Object[]> mContacts = new ArrayList<>(); // {_id, display_name, number}
    private long mNextId = 1;

    /** Installs the provider under the contacts authority and returns it. */
    public static HostContacts install() {
        return Robolectric.setupContentProvider(HostContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Adds a contact with a mobile number and returns its id. */
    public synchronized long add(String name, String number) {
        long id = mNextId++;
        mContacts.add(new Object[] {id, name, number});
        changed();
        return id;
    }

    /** Renames a contact. */
    public synchronized void rename(long id, String name) {
        for (Object[] contact : mContacts) {
            if ((long) contact[0] == id) {
                contact[1] = name;
            }
        }
        changed();
    }

    /** Deletes a contact. */
    public synchronized void delete(long id) {
        mContacts.removeIf(contact -> (long) contact[0] == id);
        changed();
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI,
                null);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        boolean lookup = uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI + "/");
        if (!lookup && !uri.equals(ContactsContract.RawContactsEntity.CONTENT_URI)) {
            return null;
        }
        // The rows go through an in-memory table, so the app's own selection applies to them.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE t (_id INTEGER, contact_id INTEGER, display_name TEXT,"
                    + " type INTEGER, label TEXT, mimetype TEXT, data1 TEXT)");
            for (Object[] contact : mContacts) {
                if (lookup && !PhoneNumberUtils.compare(uri.getLastPathSegment(),
                        (String) contact[2])) {
                    continue;
                }
                ContentValues row = new ContentValues();
                row.put("_id", (long) contact[0]);
                row.put("contact_id", (long) contact[0]);
                row.put("display_name", (String) contact[1]);
                row.put("type", Phone.TYPE_MOBILE);
                row.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
                row.put("data1", (String) contact[1]);
                db.insert("t", null, row);
            }
            try (Cursor c = db.query("t", projection, selection, selectionArgs, null, null,
                    sortOrder)) {
                MatrixCursor result = new MatrixCursor(c.getColumnNames());
                while (c.moveToNext()) {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    Object[] row = new Object[c.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = values.get(c.getColumnName(i));
                    }
                    result.addRow(row);
                }
                return result;
            }
        } finally {
            db.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
