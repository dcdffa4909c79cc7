/*
 * Pushes voicemail state from the phone to a watch through the Wearable data layer. Each intent is
 * handled on the IntentService worker thread, one at a time. The service builds a GoogleApiClient
 * in onCreate, connects it with a blocking call when it is not already connected, and drops the
 * intent if it still cannot connect. The action then selects one of three writes: the full list of
 * voicemail DataMaps, a clear-all marker, or a clear-one marker carrying an id. Every write blocks
 * until the data layer answers. The client is disconnected in onDestroy.
 */
package com.motorola.visualvoicemail.wear;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.ArrayList;

public class WearSyncService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String ACTION_SEND_VVM_DATA_TO_WEAR =
            "com.motorola.visualvoicemail.wear.SEND_VVM_DATA_TO_WEAR";
    public static final String ACTION_CLEAR_ALL_NOTIFICATIONS_ON_WEAR =
            "com.motorola.visualvoicemail.wear.CLEAR_ALL_NOTIFICATIONS";
    public static final String ACTION_CLEAR_SINGLE_NOTIFICATION_ON_WEAR =
            "com.motorola.visualvoicemail.wear.CLEAR_SINGLE_NOTIFICATION";
    private static final String TAG = "WearSyncService-M";
    /**
     * Read once when the class loads; the log helper and every callback check this copy of the
     * debug setting.
     */
    private static final boolean DBG = VvmSettings.DEBUG;

    // Google API client.
    private GoogleApiClient mGoogleClient = null;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public WearSyncService() {
        super("WearSyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DBG) {
            Log.v(TAG, "onCreate...");
        }
        // Build the Google API client
        mGoogleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (DBG) {
            Log.v(TAG, "onHandleIntent...");
        }
        // Client is not connected, connect it
        if (mGoogleClient == null || !mGoogleClient.isConnected()) {
            // connect the client and then send out the intent
            ConnectionResult cr = mGoogleClient.blockingConnect();
            if (!mGoogleClient.isConnected()) {
                if (DBG) {
                    Log.v(TAG, "connection still failed..");
                }
                isTemporaryError(cr);
                // When connecting fails, the intent is dropped without being retried.
                return;
            }
        }

        if (intent != null) {
            final String action = intent.getAction();

            if (DBG) {
                Log.v(TAG, "action :" + action);
            }

            // Sending VVM data to Wear
            if (ACTION_SEND_VVM_DATA_TO_WEAR.equals(action)) {
                buildVvmDataItemsAndNotifyToWear(intent);
            }
            else if (ACTION_CLEAR_ALL_NOTIFICATIONS_ON_WEAR.equals(action)) {
                clearAllNotifications();
            }
            else if (ACTION_CLEAR_SINGLE_NOTIFICATION_ON_WEAR.equals(action)) {
                clearSingleNotification(intent);
            }
        }
    }

    /**
     * Returns true for five service states: update required, disabled, invalid, API unavailable,
     * and updating. It returns false for a null result and for any other error code.
     */
    private boolean isTemporaryError(ConnectionResult cr) {
        if (cr != null) {
            if (DBG) {
                Log.v(TAG, "error code :" + cr.getErrorCode());
            }
            switch (cr.getErrorCode()) {
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_DISABLED:
                case ConnectionResult.SERVICE_INVALID:
                case ConnectionResult.API_UNAVAILABLE:
                case ConnectionResult.SERVICE_UPDATING:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    // Send VVM "DataItems" to the Wear
    private void buildVvmDataItemsAndNotifyToWear(Intent intent) {

        if (DBG) {
            Log.v(TAG, "buildVvmDataItemsAndNotifyToWear");
        }

        // A null or empty list sends nothing, so the watch keeps whatever data it last received.
        final ArrayList<DataMap> dataMapList = WearUtils.getNotificationData(this);

        boolean isValidDataMapList = false;
        if(dataMapList != null) {
            int size = dataMapList.size();
            if (size > 0) {
                isValidDataMapList = true;
            }
        }

        if (isValidDataMapList) {
            // The path is fixed, so each send replaces the previous data item at that path with
            // the whole current list.
            final PutDataMapRequest putDMR = PutDataMapRequest.create(
                    "/vvmwear/wearable_vvm_data");
            final DataMap dataMap = putDMR.getDataMap();
            dataMap.putDataMapArrayList("vvmDataItems", dataMapList);

            final PutDataRequest request = putDMR.asPutDataRequest();
            // Marked urgent so the data layer delivers it right away instead of batching it.
            request.setUrgent();

            final DataApi.DataItemResult result = Wearable.DataApi.putDataItem(
                    mGoogleClient, request).await();
            if (result.getStatus().isSuccess()) {
                for (DataMap mapItem : dataMapList) {
                    log("DataMap: " + mapItem + " sent successfully to data layer ");
                }
            } else {
                Log.d(TAG, "ERROR: failed to send DataMap to data layer");
            }
        }
    }

    private void clearSingleNotification(Intent intent) {
        log("clear data action...");
        // -1 stands for a missing id extra; in that case nothing is written.
        final int vvmId = intent.getIntExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", -1);
        if (vvmId == -1) {
            log("invalid vvmId ... ");
        } else {
            final PutDataMapRequest putDataMapRequest =
                    PutDataMapRequest.create("/vvmwear/clearSingleNotification");
            // The current time makes each request differ from the last one, so clearing the same
            // id twice still counts as a change the watch will see.
            putDataMapRequest.getDataMap().putLong("clearSingleNotificationKey",
                    System.currentTimeMillis());
            putDataMapRequest.getDataMap().putInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);

            final PutDataRequest request = putDataMapRequest.asPutDataRequest();
            final DataApi.DataItemResult result = Wearable.DataApi.putDataItem(
                    mGoogleClient, request).await();
            if (result.getStatus().isSuccess()) {
                log("Clear all notifications msg sent successfully to data layer ");
            } else {
                Log.d(TAG, "ERROR: failed to send DataMap to data layer");
            }
        }
    }

    private void clearAllNotifications() {
        log("clear data action...");
        final PutDataMapRequest putDataMapRequest =
                PutDataMapRequest.create("/vvmwear/clearNotifications");
        // The timestamp key plays the same role here, letting repeated clear-all requests reach
        // the watch.
        putDataMapRequest.getDataMap().putLong("clearAllNotificationsKey",
                System.currentTimeMillis());
        final PutDataRequest request = putDataMapRequest.asPutDataRequest();
        final DataApi.DataItemResult result = Wearable.DataApi.putDataItem(
                mGoogleClient, request).await();
        if (result.getStatus().isSuccess()) {
            log("Clear all notifications msg sent successfully to data layer ");
        } else {
             Log.d(TAG, "ERROR: failed to send DataMap to data layer");
        }
    }
    @Override
    public void onConnected(Bundle bundle) {
        if(DBG) log("onConnected...");
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(DBG) log("onConnectionFailed...");

    }


    @Override
    public void onConnectionSuspended(int i) {
        if(DBG) log("onConnectionSuspended...");
        // After a suspension the client reconnects; a pending await may still fail while the link
        // is down.
        mGoogleClient.reconnect();
    }


    @Override
    public void onDestroy() {
        if(DBG) log("onDestroy...");
        // The service is finished with its intent; disconnect from
        // Google API Client.
        if (mGoogleClient != null && mGoogleClient.isConnected()) {
            mGoogleClient.disconnect();
        }
        super.onDestroy();
    }

    private void log(String msg) {
        if (DBG) {
            Log.v(TAG, msg);
        }
    }
}
