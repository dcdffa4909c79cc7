/*
 * Builds the PendingIntents attached to voicemail notifications. Four start
 * VvmNotificationIntentService with a matching action, and one opens VvmMainActivity. The
 * voicemail id, or the group id for clear-all, is used as the request code, so each voicemail gets
 * its own PendingIntent. FLAG_UPDATE_CURRENT makes a rebuilt PendingIntent with the same request
 * code and action replace the extras of the existing one.
 */
package com.motorola.visualvoicemail.notif;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.visualvoicemail.ui.VvmMainActivity;

/**
 * VvmNotificationServiceUtils helps in generating pending intents for all notifications.
 */
public class VvmNotificationServiceUtils {
    public static PendingIntent getReplyPendingIntent(Context ctx, int vvmId,
            long contactId, String phoneNumber) {

        Intent replyIntent = new Intent(ctx, VvmNotificationIntentService.class);
        replyIntent.setAction(VvmNotificationIntentService.ACTION_REPLY_INTENT);
        replyIntent.putExtra(VvmNotificationIntentService.EXTRA_VVM_ID, vvmId);
        replyIntent.putExtra(VvmNotificationIntentService.EXTRA_CONTACT_ID, contactId);
        replyIntent.putExtra(VvmNotificationIntentService.EXTRA_PHONE_NUMBER, phoneNumber);

        // With request code vvmId, reply intents for ids 3 and 4 stay separate, while a second one
        // for id 3 only refreshes its extras.
        return PendingIntent.getService(ctx, vvmId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getCallbackPendingIntent(Context ctx,
            int vvmId, String callbackNumber) {

        Intent callbackIntent = new Intent(ctx, VvmNotificationIntentService.class);
        callbackIntent.setAction(VvmNotificationIntentService.ACTION_CALLBACK_INTENT);
        callbackIntent.putExtra(VvmNotificationIntentService.EXTRA_VVM_ID, vvmId);
        callbackIntent.putExtra(VvmNotificationIntentService.EXTRA_PHONE_NUMBER, callbackNumber);

        // Shares request codes with the reply intent but has a different action, so the two do not
        // overwrite each other.
        return PendingIntent.getService(ctx, vvmId,
                callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getClearSingleNotificationPendingIntent(
            Context ctx, int vvmId) {

        Intent addNewVvmMessage = new Intent(ctx, VvmNotificationIntentService.class);
        addNewVvmMessage.setAction(VvmNotificationIntentService.ACTION_CLEAR_SINGLE_NOTIFICATION);
        // This is the only data the clear-single action needs; onHandleIntent reads it with a
        // default of -1.
        addNewVvmMessage.putExtra(VvmNotificationIntentService.EXTRA_VVM_ID, vvmId);
        return PendingIntent.getService(ctx, vvmId, addNewVvmMessage,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getLaunchVvmAppPendingIntent(Context ctx, int vvmId) {
        Intent intent = new Intent();
        intent.setClass(ctx, VvmMainActivity.class);
        // NEW_TASK lets the activity start from a notification outside any task, and CLEAR_TASK
        // clears that task before the activity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The value is cast to a long and stored under "vvm_id", unlike the int EXTRA_VVM_ID used
        // by the service intents.
        intent.putExtra("vvm_id", (long) vvmId);
        return PendingIntent.getActivity(ctx, vvmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * groupId serves only as the request code; the intent carries no extras, since clear-all needs
     * none.
     */
    public static PendingIntent getClearAllNotificationsPendingIntent(Context ctx, int groupId) {
        Intent clearAllIntent = new Intent(ctx, VvmNotificationIntentService.class);
        clearAllIntent.setAction(VvmNotificationIntentService.ACTION_CLEAR_ALL_NOTIFICATIONS);
        return PendingIntent.getService(ctx, groupId, clearAllIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
