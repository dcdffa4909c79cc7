/*
 * Creates the PendingIntents behind the voicemail notification's actions, each aimed at
 * PhoneSyncService with an action naming the operation and extras carrying the voicemail id and
 * uid. Reply and callback also carry the phone number. Every PendingIntent uses vvmId as its
 * request code with FLAG_UPDATE_CURRENT. As a result, intents with different actions stay
 * distinct, and so do the same action for different voicemails. Building the same action again for
 * the same voicemail reuses the existing PendingIntent and overwrites its extras.
 */
package com.motorola.visualvoicemail.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.motorola.visualvoicemail.PhoneSyncService;

public class NotificationUtils {

    /**
     * Sends the PlaySync request for one voicemail. The same intent backs both the "play" and
     * "play on phone" labels.
     */
    public static PendingIntent getPlayPendingIntent(Context context, int vvmId, long vvmUid) {
        Intent playIntent = new Intent(context, PhoneSyncService.class);
        playIntent.setAction("com.motorola.visualvoicemail.PhoneSyncService.PlaySync");
        playIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);
        playIntent.putExtra("_uid", vvmUid);
        // Request code 7 for voicemail 7 keeps this separate from voicemail 8's play intent.
        // FLAG_UPDATE_CURRENT refreshes the uid if a play intent for id 7 already exists.
        return PendingIntent.getService(context, vvmId, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Backs the delete action, which the notification always shows.
     */
    public static PendingIntent getDeletePendingIntent(Context context, int vvmId, long vvmUid) {
        Intent deleteIntent = new Intent(context, PhoneSyncService.class);
        deleteIntent.setAction("com.motorola.visualvoicemail.PhoneSyncService.DeleteSync");
        deleteIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);
        deleteIntent.putExtra("_uid", vvmUid);
        return PendingIntent.getService(context, vvmId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Built only for incoming voicemails with a known number. The number travels in the
     * PhoneNumber extra.
     */
    public static PendingIntent getCallbackPendingIntent(Context context, int vvmId,
                                                         long vvmUid, String number) {
        Intent callbackIntent = new Intent(context, PhoneSyncService.class);
        callbackIntent.setAction("com.motorola.visualvoicemail.PhoneSyncService.CallbackSync");
        callbackIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);
        callbackIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber", number);
        callbackIntent.putExtra("_uid", vvmUid);
        return PendingIntent.getService(context, vvmId, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks PhoneSyncService to open this voicemail on the phone.
     */
    public static PendingIntent getOpenOnPhonePendingIntent(Context context, int vvmId, long vvmUid) {
        Intent openIntent = new Intent(context, PhoneSyncService.class);
        openIntent.setAction("com.motorola.visualvoicemail.PhoneSyncService.OpenOnPhoneSync");
        openIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);
        openIntent.putExtra("_uid", vvmUid);
        return PendingIntent.getService(context, vvmId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Like the callback intent, this carries the number, but it uses the ReplySync action, so the
     * two never collapse into one PendingIntent.
     */
    public static PendingIntent getReplyPendingIntent(Context context, int vvmId,
                                                      long vvmUid, String number) {
        Intent replyIntent = new Intent(context, PhoneSyncService.class);
        replyIntent.setAction("com.motorola.visualvoicemail.PhoneSyncService.ReplySync");
        replyIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);
        replyIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.PhoneNumber", number);
        replyIntent.putExtra("_uid", vvmUid);
        return PendingIntent.getService(context, vvmId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Attached as the notification's delete intent, so it is sent when the user dismisses the
     * notification. Its action uses the ".action." naming rather than the "...Sync" names of the
     * button actions.
     */
    public static PendingIntent getDismissPendingIntent(
            Context context, int vvmId, long vvmUid) {
        Intent dismissIntent = new Intent(context, PhoneSyncService.class);
        dismissIntent.setAction("com.motorola.visualvoicemail.action.DISMISS_SINGLE_NOTIFICATION");
        dismissIntent.putExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", vvmId);
        dismissIntent.putExtra("_uid", vvmUid);
        return PendingIntent.getService(context, vvmId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
