/*
 * Builds Wearable DataMap payloads for unseen voicemails and starts WearSyncService with actions
 * that send or clear watch notifications. getNotificationData reads the unseen-message cursor and
 * copies each row's fields into a DataMap. It attaches the audio file as an Asset when one can be
 * read. Only when exactly one unseen message exists does it also attach a contact or caller-ID
 * photo encoded as PNG. The send and clear helpers build explicit intents from the application
 * instance context, and clearVoiceMailNotification resolves a message uid to its row id before
 * handing off to clearVmById.
 */
package com.motorola.visualvoicemail.wear;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.EcidContact;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WearUtils {

    public static final String TAG = "WearUtils-M";

    /**
     * Read once when the class is initialized; it gates both log() and the per-row content dump in
     * getNotificationData.
     */
    private static boolean DBG = VvmSettings.DEBUG;

    /**
     * Returns null for a null bitmap so callers can simply skip the photo key. PNG is lossless, so
     * the quality argument of 100 has no effect on the output.
     */
    public static Asset getAsssetForVVMContactPhoto(Bitmap contactPhoto) {
        log("getAsssetForVVMContactPhoto");
        Asset asset = null;
        if (contactPhoto == null) {
            log("no contact photo");
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            contactPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
            asset = Asset.createFromBytes(stream.toByteArray());
        }
        return asset;
    }

    /**
     * Loads the whole file into memory in 4096-byte chunks, so a 10000-byte file takes reads of
     * 4096, 4096 and 1808 and logs a total of 10000. The Asset is created only after the loop
     * completes, so an IOException mid-read yields null rather than partial audio. A missing file
     * also yields null.
     */
    public static Asset getAssetForVoiceMail(String path) {
        Asset asset = null;
        File f = new File(path);
        if (!f.exists()) {
            log("Voicemail file doesn't exist :" + path);
        } else {
            FileInputStream fis = null;
            ByteArrayOutputStream buffer = null;
            int total = 0;
            byte[] content = new byte[4096];
            try {
                fis = new FileInputStream(f);
                buffer = new ByteArrayOutputStream();
                int read_size;
                while ((read_size = fis.read(content)) != -1) {
                    buffer.write(content, 0, read_size);
                    total += read_size;
                }
                log("file size = " + total);
                asset = Asset.createFromBytes(buffer.toByteArray());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
        return asset;
    }

    /**
     * Produces one DataMap per unseen row. It returns null, not an empty list, when the cursor is
     * null or has no rows, so callers must check for null.
     */
    public static ArrayList<DataMap> getNotificationData(Context context) {
        log("getNotificationData");
        ArrayList<DataMap> arrayList = new ArrayList<DataMap>();
        Cursor c = VVMUtils.getAllUnseenMessages();
        if (c != null) {
            // Counted before iterating because the photo decision below depends on the total
            // number of unseen rows, not on the current position.
            int vmCount = c.getCount();
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndex("_type"));
                int vmId = c.getInt(c.getColumnIndex("_id"));
                long uid = c.getLong(c.getColumnIndex("_uid"));
                int Duration = c.getInt(c.getColumnIndex("_duration"));
                String contactname = c.getString(c.getColumnIndex("_contact_name"));
                String phoneno = c.getString(c.getColumnIndex("_phone_number"));
                String transcript = c.getString(c.getColumnIndex("_vm2t_text"));
                String vmPath = c.getString(c.getColumnIndex("_data"));
                int urgent = c.getInt(c.getColumnIndex("_urgent_flag"));
                long contactId = c.getLong(c.getColumnIndex("_contact_id"));

                if (DBG) {
                        String content = "Name :" + contactname + " , PhoneNumber :" + phoneno
                        + " , Transcript :" + transcript + " , VoiceMailPath :"
                        + vmPath;
                        Log.d(TAG, "content :" + content);
                }

                //make unique id
                long uniqueTsId = System.currentTimeMillis() + vmId;
                // The duration column holds seconds and is sent as an already formatted
                // minutes/seconds string, so the receiver gets text rather than a number.
                String durationStr = VvmTimeUtils.secsToMinSecStr(Duration, context);
                DataMap map = new DataMap();
                // The value is the current time in milliseconds plus the row id, e.g. 1000 ms with
                // id 7 gives 1007. It is recomputed for every row.
                map.putLong("uniqueTsId", uniqueTsId);
                // Uses the same key that clearVmById puts on its intent extra, so both paths
                // identify a voicemail by its row id.
                map.putInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vmId);
                map.putLong("_uid", uid);
                map.putString("_contact_name", contactname);
                map.putString("_duration", durationStr);
                map.putString("_phone_number", phoneno);
                map.putString("_vm2t_text", transcript);
                map.putInt("_urgent_flag", urgent);
                map.putInt("_type", type);

                // Null, empty or whitespace-only paths skip the file read entirely. A path to a
                // missing file produces a null asset, and then the _data key is simply left out of
                // the map.
                if (vmPath != null && !vmPath.trim().isEmpty()) {
                    Asset vmAsset = getAssetForVoiceMail(vmPath);
                    if (vmAsset != null) {
                        map.putAsset("_data", vmAsset);
                    }
                }

                if (vmCount == 1) {
                    // Contact photo is only sent when there is a single unseen voicemail
                    if (contactId != -1) {
                        // A contact id other than -1 means the message is linked to a contact, so
                        // that contact's stored photo is used. If the contact has no photo,
                        // nothing is attached.
                        Bitmap bm = getContactPhoto(context, contactId);
                        Asset a = getAsssetForVVMContactPhoto(bm);
                        if (a != null) {
                            map.putAsset("_contact_photo", a);
                        }
                    } else if (contactId == -1 && !TextUtils.isEmpty(phoneno)
                            && !phoneno.equalsIgnoreCase("UNKNOWN")
                            && contactname != null && !contactname.equals(phoneno)) {
                        // Handle CAN
                        log("Send CAN ID image ");
                        // Reached only when no contact is linked, the number is non-empty and not
                        // "UNKNOWN", and a name exists that differs from the number. A row whose
                        // name equals its number gets no photo.
                        EcidContact ecidContact = EcidContact.doLookup(context, phoneno);
                        if (ecidContact != null) {
                            Bitmap bm = ecidContact.getImage(context);
                            if (bm != null) {
                                Asset a = getAsssetForVVMContactPhoto(bm);
                                if (a != null) {
                                    map.putAsset("_contact_photo", a);
                                }
                            }
                        }
                    }
                }
                // Each row is added whether or not its audio or photo assets could be attached.
                arrayList.add(map);
            }
            c.close();
        }

        // An empty result is turned into null, matching the null-cursor case.
        if (arrayList.size() <= 0) {
            arrayList = null;
        }
        return arrayList;
    }

    /**
     * Asks the contacts provider for the high-resolution photo of the contact. It returns null if
     * the stream cannot be opened, the contact has no photo, or decoding fails. Once the stream is
     * opened, it is closed on every path.
     */
    private static Bitmap getContactPhoto(Context context, long contactId) {
        Bitmap contactPhoto = null;
        log("getContactPhoto : " + contactId);
        Uri contactUri = ContentUris.withAppendedId(VVMUtils.CONTACTS_URI, contactId);
        InputStream photoDataStream = null;
        try {
            photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri, true);
        } catch (Exception ex) {
            return contactPhoto;
        }
        if (photoDataStream == null) {
            return contactPhoto;
        }
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            contactPhoto = BitmapFactory.decodeStream(photoDataStream, null, opts);
        } catch (Exception ex) {
            Log.e(TAG, "Exception laoding photo: " + ex.toString());
        } finally {
            try {
                photoDataStream.close();
            } catch (IOException ioe) {
                Log.e(TAG, "IOEexception while closing input stream: " + ioe.getMessage());
            }
        }
        return contactPhoto;
    }

    /**
     * startService can throw IllegalStateException when the app may not start a background
     * service. The error is logged and the request is dropped, with no retry.
     */
    public static void clearWearNotifications() {
        log("in clearWearNotifications()");
        Context context = VvmApplication.getInstance();
        Intent intent = new Intent(context, WearSyncService.class);
        intent.setAction("com.motorola.visualvoicemail.wear.CLEAR_ALL_NOTIFICATIONS");
        try {
            context.startService(intent);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Exception while syncing to wear: " + ex.getMessage());
        }
    }

    /**
     * Starts the same service as clearWearNotifications, with the action that makes
     * WearSyncService push the current unseen voicemail data.
     */
    public static void sendNewVoiceMailInfoToWear() {
        log("in sendNewVoiceMailInfoToWear()");
        Context context = VvmApplication.getInstance();
        Intent intent = new Intent(context, WearSyncService.class);
        intent.setAction("com.motorola.visualvoicemail.wear.SEND_VVM_DATA_TO_WEAR");
        try {
            context.startService(intent);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Exception while syncing to wear: " + ex.getMessage());
        }
    }

    /**
     * Only the first row matching the uid is considered. Its _id is used only when _downloading is
     * 0; e.g. uid 42 with _downloading 1 leaves vmId at -1, so nothing is cleared. A null or empty
     * cursor also leaves -1.
     */
    public static void clearVoiceMailNotification(long uid) {
        log("in clearVoiceMailNotification(), uid = " + uid);
        Context context = VvmApplication.getInstance();
        Cursor c = context
                .getContentResolver()
                .query(VvmProvider.VoiceMails.CONTENT_URI,
                        new String[] { "_id",
                                "_downloading" }, "_uid" + "="
                                + uid, null,
                        null);
        int vmId = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                int downloading = c.getInt(c.getColumnIndex("_downloading"));
                if (downloading == 0) {
                    vmId = c.getInt(c.getColumnIndex("_id"));
                }
            }
            c.close();
        }
        clearVmById(vmId);
    }

    /**
     * -1 is the sentinel for "nothing to clear" and sends no intent. Any other id is passed as the
     * extra that names the single notification to remove.
     */
    public static void clearVmById(int vmId) {
        Context context = VvmApplication.getInstance();
        if (vmId != -1) {
            Intent intent = new Intent(context, WearSyncService.class);
            intent.setAction("com.motorola.visualvoicemail.wear.CLEAR_SINGLE_NOTIFICATION");
            intent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vmId);
            try {
                context.startService(intent);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Exception while syncing to wear: " + ex.getMessage());
            }
        }
    }

    /**
     * Debug output is suppressed entirely unless DBG was true at class initialization.
     */
    private static void log (String msg) {
        if (DBG) {
            Log.d(TAG, msg);
        }
    }
}
