/*
 * Handles, on a worker thread, the actions fired from voicemail notifications: clearing one
 * notification, clearing all of them, replying and calling back. onHandleIntent picks a handler by
 * the intent's action and reads the extras, falling back to -1 when a number is missing. The
 * handlers hand the work to NewVmNotificationManager, VVMUtils, VvmSettings and
 * VvmNewVmNotificationUtils. The action and extra constants are shared with
 * VvmNotificationServiceUtils, which builds the pending intents that start this service.
 */
package com.motorola.visualvoicemail.notif;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;

/**
 * VvmNotificationIntentService is responsible for processing any notification intent
 * in a background thread
 */
public class VvmNotificationIntentService extends IntentService {
    public static final String TAG = "VvmNotifIntentSrv";

    /**
     * Package-private, so only code in this package, such as VvmNotificationServiceUtils, builds
     * these two actions.
     */
    static final String ACTION_CLEAR_SINGLE_NOTIFICATION =
            "com.motorola.visualvoicemail.action.CLEAR_SINGLE_NOTIFICATION";
    static final String ACTION_CLEAR_ALL_NOTIFICATIONS =
            "com.motorola.visualvoicemail.action.CLEAR_ALL_NOTIFICATIONS";
    public static final String ACTION_REPLY_INTENT =
            "com.motorola.visualvoicemail.action.REPLY_INTENT";
    public static final String ACTION_CALLBACK_INTENT =
            "com.motorola.visualvoicemail.action.CALLBACK_INTENT";

    /**
     * Extra keys that the pending intent builders must use exactly, or the reads in onHandleIntent
     * fall back to their defaults.
     */
    public static final String EXTRA_VVM_ID = "vvmId";
    public static final String EXTRA_CONTACT_ID = "contactId";
    public static final String EXTRA_PHONE_NUMBER = "phoneNumber";

    public VvmNotificationIntentService() {
        // TAG also names the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action is ignored without doing anything.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CLEAR_SINGLE_NOTIFICATION.equals(action)) {
                // A missing id arrives as -1 and is passed on unchanged.
                int vvmId = intent.getIntExtra(EXTRA_VVM_ID, -1);
                handleClearSingleNotification(vvmId);
            } else if (ACTION_CLEAR_ALL_NOTIFICATIONS.equals(action)) {
                handleClearAllNotifications();
            } else if (ACTION_REPLY_INTENT.equals(action)) {
                int vvmId = intent.getIntExtra(EXTRA_VVM_ID, -1);
                long contactId = intent.getLongExtra(EXTRA_CONTACT_ID, -1);
                // A null phone number is passed on as null, since getStringExtra has no default
                // here.
                String number = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                handleReplyIntent(vvmId, contactId, number);
            } else if (ACTION_CALLBACK_INTENT.equals(action)) {
                int vvmId = intent.getIntExtra(EXTRA_VVM_ID, -1);
                String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                handleCallbackIntent(vvmId, phoneNumber);
            }
        }
    }

    private void handleClearSingleNotification(int vvmId) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In clear single Notification");
        }
        NewVmNotificationManager.getsInstance(this).clearSingleNotification(vvmId);
    }

    private void handleClearAllNotifications() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "In handleClearAllNotifications()");
        }
        NewVmNotificationManager.getsInstance(this).clearAllNotifications();
    }

    private void handleReplyIntent(int vvmId, long contactId, String number) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Launch ReplyIntent");
        }
        // Replies first, then closes the notification shade, then removes this voicemail's
        // notification and updates the wearable.
        VVMUtils.replyVoicemail(getApplicationContext(), vvmId, contactId, number);
        VVMUtils.closeNotificationCurtain(getApplicationContext());
        VvmNewVmNotificationUtils.clearSingleNotificationAndUpdateWear(this, vvmId);
    }

    private void handleCallbackIntent(int vvmId, String callbackNumber) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "handleCallbackIntent(), phoneNumber = " + callbackNumber);
        }
        // Same order as the reply path: place the call, close the shade, then clear the
        // notification for vvmId.
        VvmSettings.call(getApplicationContext(), callbackNumber);
        VVMUtils.closeNotificationCurtain(getApplicationContext());
        VvmNewVmNotificationUtils.clearSingleNotificationAndUpdateWear(this, vvmId);
    }
}
