/*
 * Caches voicemail audio and contact photos that arrive from a paired device as Wearable data
 * assets, and reads, checks for and deletes them again. Each voicemail id gets one audio file and
 * one photo file under the app's private files directory. The save, delete and exists methods each
 * build the same file name from that id, so any change to the naming must be made in all of them.
 * The two save methods and isNodeConnected call await, which blocks the calling thread until the
 * Wearable API answers. The remaining helpers clear notifications, detect a built-in speaker, show
 * a failure confirmation and pick an icon by API level.
 */
package com.motorola.visualvoicemail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.support.wearable.activity.ConfirmationActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class VvmWearUtils {


    private final static String TAG = "VvmWearUtils";
    private final static boolean DBG = VvmWearConstants.DEBUG;

    /**
     * Directory and name constants begin with a slash so they can be appended straight to the
     * files directory path; for id 7 the audio file is <filesDir>/voiceMails/voicemail7.amr.
     */
    private static final String VM_FILE_PATH = "/voiceMails";
    private static final String VM_PHOTO_PATH = "/contactPhotosDir";

    private static final String VM_FILE_NAME = "/voicemail";
    /**
     * For id 7 the photo file is <filesDir>/contactPhotosDir/contactPhoto7.png.
     */
    private static final String VM_PHOTO_NAME = "/contactPhoto";

    private static final String VM_EXT = ".amr";
    private static final String VM_PHOTO_EXT = ".png";



    /**
     * Cleans up the app data related to all VVM notifications.
     * All Contact photos
     * All Voice Mail
     */
    public static void cleanUpAllCachedData(Context context) {

        Log.d(TAG, "clean up all cached data...");

        deleteAllVoiceMails(context);
        deleteAllContactPhotos(context);

    }



    /**
     * Cleans up the app data related to the voicemail id passed in.
     */
    public static void cleanUpCachedDataForSingleVvm(Context context, int vvmId) {
        Log.d(TAG, "clean up cached data for vvmId :" + vvmId);

        deleteVoiceMail(context, vvmId);
        deleteContactPhoto(context, vvmId);
    }

    /**
     * Returns the absolute path of the written PNG, or null when the DataMap has no photo asset or
     * the asset stream cannot be opened; getBackgroundPhoto treats that null as "use the default
     * background".
     */
    public static String saveContactPhoto(Context context,
                                          GoogleApiClient googleClient, DataMap dataMap) {

        Log.d(TAG, "saveContactPhoto");

        String contactPhotoPath = null;
        // The asset key and the voicemail id key must match the keys the sending side puts into
        // the DataMap.
        final Asset asset = dataMap.getAsset("_contact_photo");
        int vvmId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");

        if (asset == null) {
            Log.d(TAG, "No contact.. todo.. use default contact photo");
            return contactPhotoPath;
        }



        // await blocks until the asset's file descriptor is resolved, so this must not be called
        // where blocking is not allowed.
        InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                googleClient, asset).await().getInputStream();

        if (assetInputStream == null) {
            Log.w(TAG, "Requested an unknown Asset.");

            return contactPhotoPath;
        }


        File rootFolder = context.getFilesDir();
        File photosDir = new File(rootFolder.getAbsolutePath()
                + VM_PHOTO_PATH);

        // The parent directory must exist before FileOutputStream can create the photo file below.
        if (!photosDir.exists()) {
            photosDir.mkdirs();
        }

        File contactPhotofile = new File(rootFolder.getAbsolutePath()
                + VM_PHOTO_PATH + VM_PHOTO_NAME + vvmId
                + VM_PHOTO_EXT);

        FileOutputStream out = null;

        // Decoding reads the whole stream into memory, so the stream can be closed before the
        // bitmap is written out.
        Bitmap bmp = BitmapFactory.decodeStream(assetInputStream);
        try {
            assetInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {

            out = new FileOutputStream(contactPhotofile);

            // PNG is lossless, so the quality value of 100 has no effect; the photo is re-encoded
            // rather than copied byte for byte.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "contact photo saved at :" + contactPhotofile.getAbsolutePath());

        contactPhotoPath = contactPhotofile.getAbsolutePath();

        return contactPhotoPath;

    }


    /**
     * Decodes the cached PNG as ARGB_8888; returns null if the file cannot be opened or read,
     * which lets getBackgroundPhoto fall back to the default drawable.
     */
    private static Bitmap getContactPhotoFromFile(String contactPhotoPath) {

        Log.d(TAG, "in getContactPhotoFrom file :" + contactPhotoPath);

        Bitmap contactPhoto = null;
        File photoFile = new File(contactPhotoPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (FileInputStream in = new FileInputStream(photoFile)) {
            contactPhoto = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contactPhoto;
    }



    /**
     * Removes every file in the photo directory first, then the directory itself, because
     * File.delete does not remove a directory that still has entries.
     */
    private static void deleteAllContactPhotos(Context context) {
        Log.d(TAG, "deleteAllContactPhotos");
        File contactsPhotoDir = new File(context.getFilesDir() + VM_PHOTO_PATH);
        if (contactsPhotoDir.isDirectory()) {
            String[] list = contactsPhotoDir.list();
            for (int i = 0; i < list.length; i++) {
                File contactFile = new File(contactsPhotoDir, list[i]);
                Log.d(TAG, "Deleting file :" + contactFile.getAbsolutePath());
                contactFile.delete();
            }
            contactsPhotoDir.delete();
        }
    }

    private static void deleteContactPhoto(Context context, int vvmId) {
        Log.d(TAG, "deleteContactPhoto for vvmId :" + vvmId);

        File rootFolder = context.getFilesDir();

        // Appending a File to a String uses the File's path; getFilesDir returns an absolute path,
        // so this matches the name built in saveContactPhoto.
        String contactPhotoPath = rootFolder + VM_PHOTO_PATH + VM_PHOTO_NAME
                    + vvmId + VM_PHOTO_EXT;

        File contactPhoto = new File(contactPhotoPath);
        if (contactPhoto.exists()) {
            Log.d(TAG, "Contact Photo file :" + contactPhotoPath + " deleted");
            contactPhoto.delete();
        }

    }

    /**
     * Same two-step removal as the photo cache: the files first, then the now-empty voicemail
     * directory.
     */
    private static void deleteAllVoiceMails(Context context) {

        Log.d(TAG, "deleteAllVoiceMails");

        File voiceMailsDir = new File(context.getFilesDir() + VM_FILE_PATH);

        if (voiceMailsDir.isDirectory()) {
            String [] vmFiles = voiceMailsDir.list();

            for(int i = 0 ; i < vmFiles.length; i++) {
                File vmFile = new File(voiceMailsDir, vmFiles[i]);

                Log.d(TAG, "Deleting file :" + vmFile.getAbsolutePath());

                vmFile.delete();
            }

            voiceMailsDir.delete();

        }

    }

    private static void deleteVoiceMail(Context context, int vvmId) {
        Log.d(TAG, "deletevoicemail for vvmid :" + vvmId);

        File rootFolder = context.getFilesDir();

        // Must produce the same name as saveVoiceMail and voiceMailFileExists, or the file is
        // silently left behind.
        String voiceMailPath = rootFolder + VM_FILE_PATH + VM_FILE_NAME
                + vvmId + VM_EXT;

        File voiceMail = new File(voiceMailPath);
        if (voiceMail.exists()) {
            Log.d(TAG, "Voice mail file :" + voiceMailPath + " deleted");
            voiceMail.delete();
        }
    }




    /**
     * Copies the audio asset byte for byte into the per-id .amr file without decoding it; returns
     * quietly when there is no asset or no stream.
     */
    public static void saveVoiceMail(Context context,
                                 GoogleApiClient googleClient ,DataMap dataMap) {

        Log.d(TAG, "saveVoiceMail");

        final Asset asset = dataMap.getAsset("_data");
        if (asset == null) {
            Log.d(TAG, "no voice mail file exists");
            return;
        }

        int vvmId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");

        InputStream is = Wearable.DataApi.getFdForAsset(
                googleClient, asset).await().getInputStream();
        if (is == null) {
            Log.d(TAG, "failed to read voice mail inputstream..");
            return;
        }

        File rootFolder = context.getFilesDir();
        File voiceMailDir = new File(rootFolder.getAbsolutePath()
                + VM_FILE_PATH);

        // Creates the voicemail directory on first use so the FileOutputStream below can open its
        // file.
        if (!voiceMailDir.exists()) {
            voiceMailDir.mkdirs();
            Log.d(TAG, "created voicemail directory");
        }

        File voiceMailFile = new File(rootFolder.getAbsolutePath()
                + VM_FILE_PATH + VM_FILE_NAME + vvmId
                + VM_EXT);

        OutputStream os = null;

        try {
            os = new FileOutputStream(voiceMailFile);

            // Copies in 4 KB chunks; read returns -1 at end of stream, and only the b bytes
            // actually read are written. A 10,000-byte asset takes writes of 4096, 4096 and 1808
            // bytes.
            byte[] buffer = new byte[4096];
            int b = 0;
            int totalSize = 0;
            while ((b = is.read(buffer)) != -1) {
                os.write(buffer, 0, b);
                totalSize += b;
            }

            Log.d(TAG, "asset length = " + totalSize);

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            // Removes the partial file so voiceMailFileExists does not report a truncated
            // recording as present.
            voiceMailFile.delete();

        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());

            }
        }
    }

    /**
     * Returns the cached contact photo when the path is non-empty and decodes; otherwise returns
     * the bundled bkg_vm_white drawable, so callers never need to handle a missing photo
     * themselves.
     */
    public static Bitmap getBackgroundPhoto(Context context, String contactPhotoPath) {

        Log.d(TAG, "getBackgrounPhoto for notification :" + contactPhotoPath);
        Bitmap contactPhoto = null;

        if (contactPhotoPath != null && !contactPhotoPath.isEmpty()) {
            contactPhoto = getContactPhotoFromFile(contactPhotoPath);

            if (contactPhoto != null) {
                return contactPhoto;
            }
        }

        contactPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.bkg_vm_white);

        return contactPhoto;
    }

    /**
     * True only when a built-in speaker shows up among the output devices; any earlier failed
     * check returns false.
     */
    public static boolean speakerIsSupported(Context context) {

        Log.d(TAG, "speakerIsSupported");

        boolean speakerSupported = false;

        // AudioManager.getDevices exists only from API 23 (M), so older devices report no speaker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return speakerSupported;
        }

        // Devices without the audio-output feature are ruled out before AudioManager is queried.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            return speakerSupported;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo [] deviceInfo = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo adi : deviceInfo) {
            if (adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                Log.d(TAG, "speaker supported on wear!!!");
                return true;
            }
        }

        return speakerSupported;
    }


    /**
     * Reads the voicemail id from the DataMap and delegates to the id-based overload.
     */
    public static boolean voiceMailFileExists(Context context, DataMap dataMap) {
        Log.d(TAG, "voiceMailFileExists");

        context.getFilesDir();
        int vvmId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
        return voiceMailFileExists(context, vvmId);


    }

    /**
     * Checks for the .amr file with the same name saveVoiceMail writes; the log wording shows a
     * true result means the notification for that id is skipped.
     */
    public static boolean voiceMailFileExists(Context context, int vvmId) {
        Log.d(TAG, "voiceMailFileExists");

        boolean fileExists = false  ;
        File rootFolder = context.getFilesDir();

        File voiceMailFile = new File(rootFolder.getAbsolutePath()
                + VM_FILE_PATH + VM_FILE_NAME + vvmId + VM_EXT );

        if (voiceMailFile.exists()) {
            Log.d(TAG, "skipping notification for vvm Id :" + vvmId);
            fileExists = true;
        }

        return fileExists;
    }

    /**
     * An id of -1 means there is nothing to clear. Otherwise the cached audio and photo are
     * deleted first, then the notification with that id is cancelled, since the notification id
     * equals the voicemail id.
     */
    public static void clearSingleNotification(Context context, int vvmId) {
        Log.d(TAG, "clearSingleNotification");

        if (vvmId != -1) {
            Log.d(TAG, "Clearing single notification :" + vvmId);

            cleanUpCachedDataForSingleVvm(context, vvmId);

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.cancel(vvmId);
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start the confirmation screen from a context that is not an
     * Activity, such as a service.
     */
    public static void showErrorConfirmation(Context context, CharSequence errMsg) {

        Intent errorIntent = new Intent(context, ConfirmationActivity.class);
        errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        errorIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                ConfirmationActivity.FAILURE_ANIMATION);
        errorIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, errMsg);
        context.startActivity(errorIntent);
    }

    /**
     * Blocks until the list of connected nodes is returned; a null or empty list counts as not
     * connected.
     */
    public static boolean isNodeConnected(GoogleApiClient googleClient) {
        boolean connected = false;

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
                .getConnectedNodes(googleClient).await();
        List<Node> connectedNodes = nodes.getNodes();

        if (connectedNodes != null
                && !connectedNodes.isEmpty()) {
            connected = true;
        } else {
            Log.d(TAG, "No connected nodes detected..");
        }

        return connected;
    }

    /**
     * Returns the open_on_phone drawable on API 23 and later, and the common_full_open_on_phone
     * drawable on earlier releases.
     */
    public static int getOpenOnPhoneIcon() {

        int open_on_phone_icon = R.drawable.common_full_open_on_phone;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            open_on_phone_icon = R.drawable.open_on_phone;
        }

        return open_on_phone_icon;
    }
}
