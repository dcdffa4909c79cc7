/*
 * Forwards voicemail actions taken on the watch to the phone by writing urgent Wearable Data Layer
 * items. Each incoming intent runs on the IntentService worker thread. onHandleIntent connects the
 * GoogleApiClient built in onCreate, blocking if needed, and checks for a connected node;
 * handleIntent then dispatches on the action to one perform method. Each perform method drops
 * requests whose voicemail id is the -1 default. Most of them first clear the matching watch
 * notification, then put a data item under a per-action path carrying the id and, for callback and
 * reply, the phone number. The client lives from onCreate to onDestroy, which disconnects it.
 */
package com.motorola.visualvoicemail;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Intent service to handle requests for syncing information back to the phone from the wearable.
 */
public class PhoneSyncService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Key used both to read the id from the incoming intent and as the key of the id inside each
     * outgoing DataMap, so a reader of the data item looks it up under this same string.
     */
    private static final String EXTRA_VOICEMAIL_ID = "com.motorola.visualvoicemail"
            + ".PhoneSyncService.Extra.VoicemailId";
    /**
     * Like the id key, this names the number both as an intent extra and as a DataMap entry; only
     * callback and reply sync carry it.
     */
    private static final String EXTRA_PHONE_NUMBER = "com.motorola.visualvoicemail"
            + ".PhoneSyncService.Extra.PhoneNumber";

    private static final String TAG = "PhoneSyncService";

    /**
     * Built in onCreate, connected on the first intent that needs it, and set to null in
     * onDestroy; every method between those two assumes it is non-null.
     */
    private GoogleApiClient mApiClient = null;

    public PhoneSyncService() {
        // Name the worker thread.
        super(PhoneSyncService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "PhoneSyncService onCreate() ");
        }

        // Only the Wearable API is added, and the client is not connected here; connecting is left
        // to onHandleIntent, which runs off the main thread where blocking is allowed.
        mApiClient =
                new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .build();
        mApiClient.registerConnectionCallbacks(this);
        mApiClient.registerConnectionFailedListener(this);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Make sure the API client is connected.
        if (!mApiClient.isConnected()) {
            // Blocking is fine here since this runs on the service's worker thread.
            ConnectionResult cr = mApiClient.blockingConnect();
            // blockingConnect can return without a connection, so the state is checked again; on
            // failure the result is logged and this intent is dropped.
            if (!mApiClient.isConnected()) {
                Log.e(TAG, "PhoneSyncService failed to connect:" + cr);
                return;
            }
        }

        // Even with the API connected, nothing is sent unless the node check passes; otherwise the
        // user sees an error confirmation and the intent is not retried.
        if (VvmWearUtils.isNodeConnected(mApiClient)) {
            handleIntent(intent);
        } else {
            // No connected phone node, so let the user know we could not send anything.
            VvmWearUtils.showErrorConfirmation(this, getResources().getText(R.string.node_error_msg));
        }
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate: the callbacks registered there are removed, any connection
        // that is open or in progress is closed, and the field is cleared before the superclass
        // finishes.
        mApiClient.unregisterConnectionCallbacks(this);
        mApiClient.unregisterConnectionFailedListener(this);
        if (mApiClient.isConnecting() || mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
        mApiClient = null;

        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "PhoneSyncService shutdown");
        }

        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "Google API connection established");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "Google API connection suspended:" + cause);
        }
        // Reconnecting here lets later intents find a connected client; onHandleIntent still
        // checks isConnected and connects on its own if this has not completed.
        mApiClient.reconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs; a failed connection is already caught by the isConnected check after
        // blockingConnect in onHandleIntent.
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "Google API connection failed:" + result);
        }
    }

    /**
     * Maps each action to one perform method, and an action not listed falls to default so the
     * intent is ignored. A missing id extra becomes -1 and a missing number becomes null, and the
     * perform methods treat either as nothing to send.
     */
    private void handleIntent(Intent intent) {
        switch (intent.getAction()) {
            case VvmWearConstants.ACTION_MARK_AS_READ_SYNC: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                performMarkAsReadSync(voicemailId);
            } break;

            case VvmWearConstants.ACTION_DELETE_SYNC: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                performDeleteSync(voicemailId);
            } break;

            case VvmWearConstants.ACTION_CALLBACK_SYNC: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                performCallbackSync(voicemailId, phoneNumber);
            } break;

            case VvmWearConstants.ACTION_REPLY_SYNC: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                performReplySync(voicemailId, phoneNumber);
            } break;

            case VvmWearConstants.ACTION_PLAY_SYNC: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                performPlaySync(voicemailId);
            } break;

            case VvmWearConstants.ACTION_OPEN_ON_PHONE_SYNC: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                performOpenOnPhoneSync(voicemailId);
            } break;

            // This action uses the notification-style string rather than a PhoneSyncService one,
            // yet it still ends in a DismissSync item sent to the phone.
            case VvmWearConstants.ACTION_DISMISS_SINGLE_NOTIFICATION: {
                int voicemailId = intent.getIntExtra(EXTRA_VOICEMAIL_ID, -1);
                performDismissSync(voicemailId);
            } break;

            default:
                break;
        }
    }

    /**
     * Runs before the data item is put in each caller, so the watch notification is cleared even
     * if the later send is slow or fails.
     */
    private void clearSingleNotif(int voicemailId) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "Start Service to clear single notification: " + voicemailId);
        }
        VvmWearUtils.clearSingleNotification(this, voicemailId);
    }

    private void performMarkAsReadSync(int voicemailId) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performMarkAsReadSync " + voicemailId);
        }

        // -1 is the getIntExtra default from handleIntent, so an intent without an id sends
        // nothing; mark as read also leaves the watch notification in place, unlike delete, play,
        // callback, reply and dismiss.
        if (voicemailId != -1) {
            // Each action writes to its own fixed path; setUrgent asks the Data Layer to deliver
            // the item without the usual batching delay.
            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/MarkAsReadSync").setUrgent();
            dataReq.getDataMap().putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            // await blocks this worker thread until the put finishes; the status is only logged,
            // so a failed put is neither retried nor shown to the user.
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }

    private void performDeleteSync(int voicemailId) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performDeleteSync " + voicemailId);
        }

        if (voicemailId != -1) {
            clearSingleNotif(voicemailId);

            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/DeleteSync").setUrgent();
            dataReq.getDataMap().putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }

    private void performCallbackSync(int voicemailId, String phoneNumber) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performCallbackSync " + voicemailId + " " + phoneNumber);
        }

        // Both a real id and a non-null number are required; a missing number drops the whole
        // request, including the notification clear.
        if ((voicemailId != -1) && (phoneNumber != null)) {
            clearSingleNotif(voicemailId);

            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/CallbackSync").setUrgent();
            // Example: id 42 with number "5551234" yields a CallbackSync item whose DataMap holds
            // 42 under the id key and "5551234" under the number key.
            DataMap dataMap = dataReq.getDataMap();
            dataMap.putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            dataMap.putString(EXTRA_PHONE_NUMBER, phoneNumber);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }

    private void performReplySync(int voicemailId, String phoneNumber) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performReplySync " + voicemailId + " " + phoneNumber);
        }

        // Same checks, notification clear and payload as callback sync, differing only in the
        // ReplySync path.
        if ((voicemailId != -1) && (phoneNumber != null)) {
            clearSingleNotif(voicemailId);

            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/ReplySync").setUrgent();
            DataMap dataMap = dataReq.getDataMap();
            dataMap.putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            dataMap.putString(EXTRA_PHONE_NUMBER, phoneNumber);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }

    private void performPlaySync(int voicemailId) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performPlaySync " + voicemailId);
        }

        if (voicemailId != -1) {
            clearSingleNotif(voicemailId);

            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/PlaySync").setUrgent();
            dataReq.getDataMap().putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }

    private void performOpenOnPhoneSync(int voicemailId) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performOpenOnPhoneSync " + voicemailId);
        }

        if (voicemailId != -1) {
            // Open on phone, like mark as read, sends without clearing the watch notification
            // first.
            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/OpenOnPhoneSync").setUrgent();
            dataReq.getDataMap().putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }

    private void performDismissSync(int voicemailId) {
        if (VvmWearConstants.DEBUG) {
            Log.v(TAG, "performDismissSync " + voicemailId);
        }

        if (voicemailId != -1) {
            // The notification is cleared locally first, then the phone is told through a
            // DismissSync item.
            clearSingleNotif(voicemailId);

            PutDataMapRequest dataReq =
                    PutDataMapRequest.create("/vvmphone/com.motorola.visualvoicemail.Data/DismissSync").setUrgent();
            dataReq.getDataMap().putInt(EXTRA_VOICEMAIL_ID, voicemailId);
            DataApi.DataItemResult result =
                    Wearable.DataApi.putDataItem(mApiClient, dataReq.asPutDataRequest()).await();
            if (VvmWearConstants.DEBUG) {
                Log.v(TAG, "Submitting DB data item completed: " + result.getStatus());
            }
        }
    }
}
