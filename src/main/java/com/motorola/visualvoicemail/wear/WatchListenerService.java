/*
 * Turns actions taken on a paired watch into work on the phone. The Wearable data layer calls
 * onDataChanged with a batch of changed data items; each item's path prefix picks one of seven
 * actions, and the voicemail id is read from the item's DataMap. Mark-as-read and delete are
 * passed on as intents to WearTransactionService. Play and open-on-phone launch the main activity,
 * callback places a call, and reply opens a text-message composer. Callback, reply and dismiss
 * also mark the voicemail as seen on a background thread. After every action except open-on-phone,
 * WearUtils.clearVmById is called with the id.
 */
package com.motorola.visualvoicemail.wear;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.motorola.visualvoicemail.notif.VvmNewVmNotificationUtils;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.List;

public class WatchListenerService extends WearableListenerService {
    private static final String TAG = "VvmWatchListenerService";

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Freezing copies the events out of the buffer, so the loop works on its own list rather
        // than on the buffer passed in.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        for (DataEvent dataEvent : events) {
            final int type = dataEvent.getType();
            DataItem dataItem =dataEvent.getDataItem();
            final Uri uri = dataItem.getUri();
            final String path = uri.getPath();
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "onDataChanged for:" + path);
            }
            // Only changed items are handled; events of any other type, such as deletions, are
            // skipped without a log beyond the debug line.
            if (type == DataEvent.TYPE_CHANGED) {
                // Paths are matched by prefix, so any path that begins with one of these strings
                // selects that action. The branches are tested in order and at most one runs per
                // event.
                if (path.startsWith("/vvmphone/com.motorola.visualvoicemail.Data/MarkAsReadSync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    // DataMap.getInt returns 0 when the key is absent, so an item without an id
                    // goes on with id 0.
                    int voicemailId = dataMap.getInt(
                            "com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Mark as Read Voice mail id = " + voicemailId);
                    }
                    // The transaction service does the provider update and the server transaction
                    // off this callback; only the action and the id are passed to it.
                    Intent intent = new Intent(VvmApplication.getInstance(),
                            WearTransactionService.class);
                    intent.setAction(
                            WearTransactionService.ACTION_MARK_AS_READ);
                    intent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", voicemailId);
                    try {
                        // startService throws IllegalStateException when the platform refuses to
                        // start a service from the background. clearVmById comes after it inside
                        // the try, so the watch entry is cleared only when the service was
                        // started.
                        startService(intent);
                        WearUtils.clearVmById(voicemailId);
                    } catch (IllegalStateException e) {
                        Log.e(TAG,"Exception while syncing from wear to phone: "+ e.getMessage());
                    }
                } else if (path.startsWith(
                        "/vvmphone/com.motorola.visualvoicemail.Data/DeleteSync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int voicemailId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Delete Voice mail id = " + voicemailId);
                    }
                    Intent intent = new Intent(VvmApplication.getInstance(),
                            WearTransactionService.class);
                    intent.setAction(
                            WearTransactionService.ACTION_DELETE);
                    intent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", voicemailId);
                    try {
                        startService(intent);
                        WearUtils.clearVmById(voicemailId);
                    } catch (IllegalStateException e) {
                        Log.e(TAG,"Exception while syncing from wear to phone: "+ e.getMessage());
                    }
                } else if (path.startsWith("/vvmphone/com.motorola.visualvoicemail.Data/PlaySync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int voicemailId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Play Voice mail id = " + voicemailId);
                    }
                    // Play launches the main activity directly instead of a background service, so
                    // playback happens in the phone's UI.
                    Intent intent = new Intent();
                    intent.setClass(VvmApplication.getInstance(),
                            com.motorola.visualvoicemail.ui.VvmMainActivity.class);
                    // NEW_TASK is needed because a service, not an activity, starts this activity.
                    // CLEAR_TASK then replaces any existing task of that activity with a fresh
                    // one.
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The id is widened to long, so a receiver must read "vvm_id" as a long extra;
                    // an int extra would not be found by getLongExtra.
                    intent.putExtra("vvm_id", (long)voicemailId);
                    intent.putExtra("invoked_from_wearable", true);
                    startActivity(intent);
                    WearUtils.clearVmById(voicemailId);
                } else if (path.startsWith(
                        "/vvmphone/com.motorola.visualvoicemail.Data/OpenOnPhoneSync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int voicemailId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Open on Phone Voice mail id = " + voicemailId);
                    }
                    Intent intent = new Intent();
                    intent.setClass(VvmApplication.getInstance(),
                            com.motorola.visualvoicemail.ui.VvmMainActivity.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Unlike play, no id extra is sent, so the activity opens without a selected
                    // voicemail.
                    startActivity(intent);
                    // Not clearing the voicemail for Open On Phone.
                } else if (path.startsWith("/vvmphone/com.motorola.visualvoicemail.Data/CallbackSync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int voicemailId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Callback Voice mail id = " + voicemailId);
                    }
                    String phoneNum = dataMap.getString("com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Callback Phone number = " + phoneNum);
                    }
                    // A missing number skips only the call; the voicemail is still marked seen and
                    // cleared from the watch.
                    if (phoneNum != null) {
                        VvmSettings.call(getApplicationContext(), phoneNum);
                    }
                    markVoiceMailAsSeenOnNewThread(voicemailId);
                    WearUtils.clearVmById(voicemailId);
                } else if (path.startsWith("/vvmphone/com.motorola.visualvoicemail.Data/ReplySync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int voicemailId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Reply Voice mail id = " + voicemailId);
                    }
                    String phoneNum = dataMap.getString("com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Reply Phone number = " + phoneNum);
                    }
                    if (phoneNum != null) {
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Valid reply number");
                        }
                        // The number travels in the "address" extra of a plain-text send intent;
                        // NEW_TASK is needed because this is started from a service.
                        Intent intentSms = new Intent(Intent.ACTION_SEND);
                        intentSms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentSms.putExtra("address", phoneNum);
                        intentSms.setData(Uri.parse("smsto:"));
                        intentSms.setType("text/plain");
                        VVMUtils.startActivity(this, intentSms, "Reply", true);
                    }
                    // As with callback, marking as seen and clearing happen whether or not a
                    // number was present.
                    markVoiceMailAsSeenOnNewThread(voicemailId);
                    WearUtils.clearVmById(voicemailId);
                } else if (path.startsWith(
                        "/vvmphone/com.motorola.visualvoicemail.Data/DismissSync")) {
                    DataMapItem dataMapItem  = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    int voicemailId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
                    if (VvmSettings.DEBUG) {
                        Log.d(TAG, "Dismiss Voice mail id = " + voicemailId);
                    }
                    markVoiceMailAsSeenOnNewThread(voicemailId);
                    WearUtils.clearVmById(voicemailId);
                }
            }
        }
    }

    /**
     * Runs the provider write and the notification clear on a new thread so the data-layer
     * callback does not wait for them. The thread is never joined, so the caller's clearVmById can
     * finish before the voicemail is marked seen.
     */
    private void markVoiceMailAsSeenOnNewThread(final int voicemailId) {
        Thread t = new Thread() {
            @Override
            public void run() {
                VVMUtils.markMessageAsSeen(voicemailId);
                VvmNewVmNotificationUtils.clearSingleNotification(
                        getApplicationContext(), voicemailId);
            }
        };
        t.start();
    }
}
