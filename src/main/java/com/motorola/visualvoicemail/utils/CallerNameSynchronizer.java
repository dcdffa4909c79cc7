/*
 * Walks voicemail rows from VvmProvider and fills in display names for those not linked to a
 * contact. For each row with a usable number and contact id -1, it looks the number up through
 * EcidContact. It writes either the found name or the raw number into _contact_name, and skips the
 * write when the stored value already matches. Only the Inbox is scanned unless allVm is set.
 */
package com.motorola.visualvoicemail.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.provider.VvmProvider;

public class CallerNameSynchronizer {

    private static final String TAG = "VvmCallerNameSynchronizer";

    /**
     * Runs the provider query, the lookups and the updates on the calling thread, one row at a
     * time.
     */
    public static void syncWithCallerName(Context c, boolean allVm) {

        String[] PROJECTION =
                new String[] {
                "_id",
                "_phone_number",
                "_contact_id",
                "_contact_name",
            };

        String selection = null;
        Cursor vms;
        if (!allVm) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Sync voice mails only in Inbox folder");
            }

            // Folder 0 is the Inbox, per the log message above.
            selection = "_folder_id = 0";
        }
        try {
            vms = c.getContentResolver() .query(VvmProvider.VoiceMails.CONTENT_URI,
                    PROJECTION, selection, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Query exception: " + e.toString());
            return;
        }
        if (vms == null) {
            return;
        }
        for (boolean more = vms.moveToFirst(); more; more = vms.moveToNext()) {
            String vmMSISDN = vms.getString(vms.getColumnIndex("_phone_number"));
            // Rows with a null number or the literal UNKNOWN, in any letter case, are skipped.
            if (vmMSISDN != null && !vmMSISDN.equalsIgnoreCase("UNKNOWN")) {
                int contactId = vms.getInt(vms.getColumnIndex("_contact_id"));
                // retrieve the voice mails which do not have contact id, as the
                // ones having contact id would get the name from Contacts
                // through UI
                if (contactId == -1) {
                    int id = vms.getInt(vms.getColumnIndex("_id"));
                    String callerName = null;
                    // Availability is checked for each row, so a provider that goes away mid-pass
                    // leaves later rows showing their numbers.
                    if (EcidContact.isECIDAvailable(c)) {
                        EcidContact ecidContact = EcidContact.doLookup(c, vmMSISDN);
                        if (ecidContact != null) {
                            callerName = ecidContact.getContactName();
                            if (VvmSettings.DEBUG) {
                                Log.d(TAG, "Contact name in ECID" + callerName);
                            }
                        }
                    }

                    String name = vms.getString(vms.getColumnIndex("_contact_name"));
                    ContentValues values = new ContentValues();
                    // With no ECID name the number itself becomes the name. For example, number
                    // 5551234 with stored name 5551234 is skipped, and a null stored name is set
                    // to 5551234.
                    if (callerName == null) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Number not in Caller Name db ");
                        }

                        if (TextUtils.equals(name, vmMSISDN))
                            continue;
                        values.put("_contact_name", vmMSISDN);
                    } else {
                        if (TextUtils.equals(name, callerName))
                            continue;
                        values.put("_contact_name", callerName);
                    }
                    try {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "update vvm db with contacts ");
                        }
                        // The row is matched by its integer _id from the cursor.
                        c.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI,
                                values, "_id=" + id, null);
                    } catch (SQLiteFullException e) {
                        Log.e(TAG, "Unable to sync with Caller Name " + e.toString());
                        break;
                    }
                }
            }
        }

        // Closes the cursor after the loop, whether it finished or stopped on a full database.
        if (vms != null)
            vms.close();
    }
}
