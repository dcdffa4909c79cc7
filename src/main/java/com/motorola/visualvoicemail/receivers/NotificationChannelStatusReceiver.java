/*
 * Watches notification channel block-state changes. When the new-voicemail channel is unblocked
 * and setup is complete, it rebuilds the new-voicemail notification so it shows again. Changes to
 * other channels, and block events, are only logged.
 */
package com.motorola.visualvoicemail.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.notif.VvmNotificationChannelManager;
import com.motorola.visualvoicemail.utils.VvmNotification;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class NotificationChannelStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "VVM-NCSR";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null && VvmSettings.DEBUG) {
            Log.d(TAG, "onReeive, intent is NULL");
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onReceive: action = " + intent.getAction());
        }

        if (NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED.equals(intent.getAction())) {
            String notificationChannelId = intent.getStringExtra(NotificationManager.EXTRA_NOTIFICATION_CHANNEL_ID);
            Log.d(TAG, "Notification channel ID = " + notificationChannelId);
            // The manager's ID is the object on which equals is called, so a missing or null
            // channel extra fails the match instead of throwing.
            if (VvmNotificationChannelManager.getsInstance(context).getNewVoicemailNotificationChannelId()
                    .equals(notificationChannelId)) {
                // A missing extra defaults to false, which counts as unblocked and leads to a
                // refresh when setup is complete.
                boolean isBlocked = intent.getBooleanExtra(NotificationManager.EXTRA_BLOCKED_STATE, false);
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "new voicemail notification blocked = " + isBlocked);
                }
                if (!isBlocked && VvmSettings.getSetupState(context) == VvmSettings.SetupState.SETUP_COMPLETE) {
                    VvmNotification.updateNewVoiceMailNotification(context);
                }
            }
        }
    }
}
