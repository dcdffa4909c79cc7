package com.motorola.visualvoicemail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The phone's contacts provider (authority com.android.contacts), as far as the app reads it:
 * phone-number lookups, the phone numbers, raw-contact entities, e-mail addresses and contact
 * photos. Each contact
 * has one raw contact whose data rows (name, phone, e-mail, photo) are kept in an in-memory
 * database. Tests put people in the phonebook with {@link #add}; the provider is installed by the
 * first one, so without contacts the phone has no contacts provider.
 */
public class HostContacts extends ContentProvider {
    private static HostContacts sInstance;

    private SQLiteDatabase mDb;

    /**
     * Adds a contact with a mobile number, and an e-mail address and a photo when not null, and
     * returns its contact id. Observers of the contacts are told, as the real provider does.
     */
    public static long add(String name, String number, String email, byte[] photo) {
        if (sInstance == null) {
            sInstance = Robolectric.setupContentProvider(HostContacts.class,
                    ContactsContract.AUTHORITY);
        }
        long id = sInstance.nextContactId();
        sInstance.addData(id, StructuredName.CONTENT_ITEM_TYPE, name, null, null);
        sInstance.addData(id, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE, null);
        if (email != null) {
            sInstance.addData(id, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME, null);
        }
        if (photo != null) {
            sInstance.addData(id, Photo.CONTENT_ITEM_TYPE, null, null, photo);
        }
        changed();
        return id;
    }

    /** Renames a contact. */
    public static void rename(long contactId, String name) {
        ContentValues values = new ContentValues();
        values.put("data1", name);
        sInstance.mDb.update("data", values, "contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(contactId), StructuredName.CONTENT_ITEM_TYPE});
        changed();
    }

    /** Deletes a contact. */
    public static void delete(long contactId) {
        sInstance.mDb.delete("data", "contact_id = ?", new String[] {String.valueOf(contactId)});
        changed();
    }

    /** Observers of the contacts are told of a change, as the real provider does. */
    private static void changed() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                ContactsContract.Contacts.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT,"
                + " data15 BLOB)");
        // One raw contact per contact, with the contact's id.
        mDb.execSQL("CREATE VIEW raw_contact_entities AS SELECT contact_id AS _id, contact_id,"
                + " mimetype, data1, data2, data3 FROM data");
        mDb.execSQL("CREATE VIEW emails AS SELECT _id, contact_id, data1, data2, data3 FROM data"
                + " WHERE mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
        // The phone numbers with their contact's name, as Phone.CONTENT_URI lists them.
        mDb.execSQL("CREATE VIEW phones AS SELECT p._id, p.contact_id, n.data1 AS display_name,"
                + " p.data1, p.data2, p.data3, NULL AS photo_thumb_uri FROM data p JOIN data n"
                + " ON n.contact_id = p.contact_id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' WHERE p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    private long nextContactId() {
        return android.database.DatabaseUtils.longForQuery(mDb,
                "SELECT IFNULL(MAX(contact_id), 0) + 1 FROM data", null);
    }

    private void addData(long contactId, String mimeType, String data1, Integer data2,
            byte[] data15) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("mimetype", mimeType);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data15", data15);
        mDb.insert("data", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
            return phoneLookup(path.get(1), projection);
        }
        if (path.size() == 1 && path.get(0).equals("raw_contact_entities")) {
            return mDb.query("raw_contact_entities", projection, selection, selectionArgs, null,
                    null, sortOrder);
        }
        if (path.size() == 2 && path.get(0).equals("data")
                && (path.get(1).equals("emails") || path.get(1).equals("phones"))) {
            return mDb.query(path.get(1), projection, selection, selectionArgs, null, null,
                    sortOrder);
        }
        if (path.size() == 3 && path.get(0).equals("contacts")
                && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            return mDb.query("data", projection, "contact_id = ? AND mimetype = ?",
                    new String[] {path.get(1), Photo.CONTENT_ITEM_TYPE}, null, null, null);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The phone rows whose number is the same phone number as the one looked up. */
    private Cursor phoneLookup(String number, String[] projection) {
        MatrixCursor result = new MatrixCursor(projection);
        try (Cursor phones = mDb.rawQuery("SELECT p.contact_id, n.data1, p.data1, p.data2,"
                + " p.data3 FROM data p JOIN data n ON n.contact_id = p.contact_id"
                + " AND n.mimetype = ? WHERE p.mimetype = ?",
                new String[] {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE})) {
            while (phones.moveToNext()) {
                if (!PhoneNumberUtils.compare(phones.getString(2), number)) {
                    continue;
                }
                MatrixCursor.RowBuilder row = result.newRow();
                for (String column : projection) {
                    switch (column) {
                        case PhoneLookup._ID:
                            row.add(phones.getLong(0));
                            break;
                        case PhoneLookup.DISPLAY_NAME:
                            row.add(phones.getString(1));
                            break;
                        case PhoneLookup.NUMBER:
                            row.add(phones.getString(2));
                            break;
                        case PhoneLookup.TYPE:
                            row.add(phones.getInt(3));
                            break;
                        case PhoneLookup.LABEL:
                            row.add(phones.getString(4));
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown column " + column);
                    }
                }
            }
        }
        return result;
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
