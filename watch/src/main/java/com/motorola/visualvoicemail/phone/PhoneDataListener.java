/*
 * Receives Wearable data-layer changes from the phone and turns them into notification work on the
 * watch. Each changed item is routed by its URI path. New voicemail data goes to
 * showNotifications, a clear-all request starts NotificationService, and a single clear is handled
 * directly through VvmWearUtils. showNotifications opens a blocking GoogleApiClient connection and
 * saves each new voicemail's audio and contact photo through it. It then starts
 * NotificationService once per voicemail, passing the photo path, and disconnects after the loop.
 */
package com.motorola.visualvoicemail.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.motorola.visualvoicemail.Log;
import com.motorola.visualvoicemail.VvmWearConstants;
import com.motorola.visualvoicemail.VvmWearUtils;
import com.motorola.visualvoicemail.notification.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class PhoneDataListener extends WearableListenerService {
    private static final String TAG = "PhoneDataListener-W";
    private static final boolean DBG = VvmWearConstants.DEBUG;

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged");
        // The buffer is released once this callback returns, so the events are frozen into
        // standalone copies before being used.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        for (DataEvent event : events) {
            // Deleted data items are ignored; only changes trigger work.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String dataPath = event.getDataItem().getUri().getPath();
                Log.d(TAG, "data path :" + dataPath);
                // Paths other than the three listed are ignored.
                if (dataPath.equals("/vvmwear/wearable_vvm_data")) {
                    // Notification to be shown
                    showNotifications(event);
                } else if (dataPath.equals("/vvmwear/clearNotifications")) {
                    // Clear all notifications
                    clearAllNotifications(this);
                } else if (dataPath.equals("/vvmwear/clearSingleNotification")) {
                    // Clear Single Notification
                    clearSingleNotification(event);
                }
            }
        }
    }

    private void clearAllNotifications(Context context) {
        Log.d(TAG, "start Service to clear all notifications...");
        Intent notificationServiceIntent = new Intent(context, NotificationService.class);
        notificationServiceIntent.setAction("com.motorola.visualvoicemail.action.CLEAR_ALL_NOTIFICATIONS");
        context.startService(notificationServiceIntent);
    }

    private void clearSingleNotification(DataEvent event) {

        Log.d(TAG, "clearSingleNotification");
        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());

        // Clear Single Notification
        int vvmId = dataMapItem.getDataMap().getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
        VvmWearUtils.clearSingleNotification(this, vvmId);
    }

    private void showNotifications(DataEvent event) {
        Log.d(TAG, "showNotifications");
        DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
        ArrayList<DataMap> vvmDataMap =
            dataMapItem.getDataMap()
                .getDataMapArrayList("vvmDataItems");

        // A null or empty voicemail list only logs a warning and connects nothing.
        if (vvmDataMap != null && vvmDataMap.size() > 0) {
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();
            // blockingConnect waits on the current thread. WearableListenerService delivers
            // onDataChanged off the main thread, so waiting here is allowed.
            ConnectionResult connectionResult = googleApiClient.blockingConnect();
            if (connectionResult.isSuccess() && googleApiClient.isConnected()) {
                for (DataMap dMapItem : vvmDataMap) {
                    // Do not create notification for the file which is already cached in the watch
                    if (VvmWearUtils.voiceMailFileExists(PhoneDataListener.this, dMapItem)) {
                        Log.d(TAG, "notification already shown..");
                        continue;
                    }

                    // Audio is saved only when the "_data" key is present, and before the service
                    // starts. NotificationService offers Play only when voiceMailFileExists finds
                    // the file for the id.
                    if (dMapItem.containsKey("_data")) {
                        VvmWearUtils.saveVoiceMail(PhoneDataListener.this, googleApiClient, dMapItem);
                    }

                    // Stays null when the item has no photo, and the service then gets no photo
                    // extra.
                    String contactPhotoPath = null;
                    if (dMapItem.containsKey("_contact_photo")) {
                        contactPhotoPath = VvmWearUtils.saveContactPhoto(PhoneDataListener.this, googleApiClient, dMapItem);
                    }
                    startNotificationService(PhoneDataListener.this, contactPhotoPath, dMapItem);
                }
                // Disconnect runs only after a successful connection. On failure, only the error
                // code is logged.
                googleApiClient.disconnect();
            } else {
                Log.e(TAG, "failed to connect :" + connectionResult.getErrorCode());
            }
        } else {
            Log.w(TAG, "No vvm data to show notifications...");
        }
    }

    /**
     * Converts the DataMap to a Bundle because an Intent extra cannot hold a DataMap directly.
     */
    public void startNotificationService(Context context, String contactPhotoPath, DataMap vvmDataMap) {
        Log.d(TAG, "start Service to show notification...");
        Intent notificationServiceIntent = new Intent(context, NotificationService.class);
        notificationServiceIntent.setAction("com.motorola.visualvoicemail.action.NOTIFICATION");
        notificationServiceIntent.putExtra("dataMap", vvmDataMap.toBundle());
        // Null and empty paths are both left out, so NotificationService reads the photo extra as
        // null.
        if (contactPhotoPath != null && !contactPhotoPath.isEmpty()) {
            Log.d(TAG, "contact photo exists :" + contactPhotoPath);
            notificationServiceIntent.putExtra(NotificationService.CONTACT_PHOTO_PARAM, contactPhotoPath);
        }
        context.startService(notificationServiceIntent);
    }
}
