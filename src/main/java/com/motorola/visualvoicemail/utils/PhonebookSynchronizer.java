/*
 * Updates the contact id, name and label columns of every voicemail row to match the contacts
 * database. Each row's number is looked up with VVMUtils.getContactCursorByPhoneNumber, and a row
 * is updated only if one of the three values differs. A number that was linked to a contact but is
 * no longer found is reset to id -1, with the number as the name and an empty label, and
 * CallerNameSyncService is stopped and started again. The method returns without doing anything
 * when READ_CONTACTS is not granted or the query throws, and it stops at the first
 * SQLiteFullException.
 */
package com.motorola.visualvoicemail.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.provider.VvmProvider;

/**
 * PhonebookSynchronizer syncs vvm database contact cols with the current state of the contacts db
 */
public class PhonebookSynchronizer {
    private static final String TAG = "VvmPhonebookSynchronizer";

    public static void syncWithPhonebook(Context c) {
        String[] PROJECTION =
                new String[] { "_id", "_phone_number", "_contact_id",
                        "_contact_name", "_phone_label" };
        Cursor vms;

        // The permission check sits inside the try, so an exception from it or from the query also
        // just returns.
        try {
            if (c.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ContentResolver cr = c.getContentResolver();
            vms = cr.query(VvmProvider.VoiceMails.CONTENT_URI, PROJECTION, null, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Query exception: " + e.toString());
            return;
        }
        // An empty cursor skips the loop.
        for (boolean more = vms.moveToFirst(); more; more = vms.moveToNext()) {
            String vmMSISDN = vms.getString(vms.getColumnIndex("_phone_number"));

            // Rows without a phone number are skipped.
            if (vmMSISDN != null) {
                Cursor phbContacts;
                int uid = vms.getInt(vms.getColumnIndex("_id"));

                phbContacts = VVMUtils.getContactCursorByPhoneNumber(c, vmMSISDN);
                ContentValues values = new ContentValues();
                // Only the first matching contact row is used.
                if (phbContacts != null && phbContacts.moveToFirst()) {
                    // compare vvm db curr data with contactsdb data, as they both might not be
                    // empty
                    long contactID = vms.getLong(vms.getColumnIndex("_contact_id"));
                    String name = vms.getString(vms.getColumnIndex("_contact_name"));
                    String label = vms.getString(vms.getColumnIndex("_phone_label"));
                    long phbContactID =
                            phbContacts.getLong(phbContacts
                                    .getColumnIndex(ContactsContract.Contacts._ID));
                    String phbName =
                            phbContacts.getString(phbContacts
                                    .getColumnIndex("display_name"));
                    // The label is turned into display text from the type and the custom label, so
                    // it is stored and compared as text.
                    String phbLabel =
                            Phone.getTypeLabel(
                                    c.getResources(),
                                    phbContacts.getInt(phbContacts.getColumnIndex("type")),
                                    phbContacts.getString(phbContacts.getColumnIndex("label")))
                                    .toString();
                    // none of the vvm db cols have changed use same data, so skip this update!
                    if (contactID == phbContactID && TextUtils.equals(name, phbName)
                            && TextUtils.equals(label, phbLabel)) {
                        phbContacts.close();
                        continue;
                    }
                    values.put("_contact_id", phbContactID);
                    values.put("_contact_name", phbName);
                    values.put("_phone_label", phbLabel);
                } else {
                    // MSISDN No longer exists in phbdb, but did exist in vvmdb,
                    // remove it from db also.
                    // if number neither in vvmdb nor phbdb, don't process it
                    // (last results can be used)
                    if (vms.getLong(vms.getColumnIndex("_contact_id")) != -1) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Number not in contacts db ");
                        }
                        // stop and restart the contact name sync service
                        CallerNameSyncService.stopThisService(c);
                        values.put("_contact_id", -1);
                        values.put("_contact_name", vmMSISDN);
                        values.put("_phone_label", "");
                        CallerNameSyncService.startThisService(c, true);
                    } else {
                        // continue other lists, no changes needed
                        if (phbContacts != null) {
                            phbContacts.close();
                        }
                        continue;
                    }
                }
                if (phbContacts != null) {
                    phbContacts.close();
                }
                // Updates only this row, by _id. A full database ends the loop, leaving the
                // remaining rows unsynced, but the cursor is still closed below; other exceptions
                // propagate.
                try {
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "update vvm db with contacts ");
                    }
                    c.getContentResolver()
                            .update(VvmProvider.VoiceMails.CONTENT_URI, values, "_id=" + uid,
                                    null);
                } catch (SQLiteFullException e) {
                    Log.e(TAG, "Unable to sync with PBK due to lack of memory:" + e.toString());
                    break;
                }
            }
        }
        vms.close();
    }
}
