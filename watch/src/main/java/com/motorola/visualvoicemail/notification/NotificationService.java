/*
 * Builds, posts and clears voicemail notifications on the watch, handling one queued intent at a
 * time on the IntentService worker thread and choosing the work by the intent action. For a new
 * voicemail it reads the fields from the "dataMap" bundle and composes the body text. It attaches
 * PendingIntents from NotificationUtils for play, delete, reply, open and callback, plus a
 * dismissal intent, and posts the notification under the voicemail id. Clearing all drops cached
 * data through VvmWearUtils and then cancels every notification this app has posted.
 */
package com.motorola.visualvoicemail.notification;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.motorola.visualvoicemail.Log;
import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.VvmWearConstants;
import com.motorola.visualvoicemail.VvmWearUtils;

public class NotificationService extends IntentService {
    private static final String TAG = "NotificationService-W";
    private static final boolean DBG = VvmWearConstants.DEBUG;
    /**
     * Every voicemail notification is given this same group key, so the wearable stacks them
     * together instead of showing them separately.
     */
    private static final String VVM_GROUP_KEY = "vvmGroupKey";

    /**
     * Intent extra key for the saved contact photo path. PhoneDataListener adds it only when the
     * path is non-empty, so it may be absent and read as null.
     */
    public static final String CONTACT_PHOTO_PARAM = "contactPhoto";

    public NotificationService() {
        // IntentService uses this name for its worker thread.
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent...");
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "action :" + action);

            // Null or unrecognised actions match no branch and are ignored.
            if ("com.motorola.visualvoicemail.action.NOTIFICATION".equals(action)) {
                handleVvmNotifcations(intent);
            } else if ("com.motorola.visualvoicemail.action.CLEAR_ALL_NOTIFICATIONS".equals(action)) {
                handleClearAllNotifications();
            } else if ("com.motorola.visualvoicemail.action.CLEAR_SINGLE_NOTIFICATION".equals(action)) {
                handleClearSingleNotification(intent);
            }
        }
    }

    private void handleClearSingleNotification(final Intent intent) {
        // Clear Single Notification
        int vvmId = intent.getIntExtra("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", -1);
        Log.d(TAG, "vvm id to clear notif :" + vvmId);
        VvmWearUtils.clearSingleNotification(this, vvmId);
    }

    private void handleClearAllNotifications() {
        Log.d(TAG, "Clearing all notifications");
        // Cached voicemail data is removed as well, not only the visible notifications, and
        // cancelAll then removes every notification this app posted, not just voicemail ones.
        VvmWearUtils.cleanUpAllCachedData(this);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
    }

    private void handleVvmNotifcations(Intent intent) {

        // Precondition: the caller must supply the "dataMap" bundle, because it is dereferenced
        // below without a null check. The photo extra may be null.
        Bundle dataMap = intent.getBundleExtra("dataMap");
        String mediaBackGroundUriStr = intent.getStringExtra(CONTACT_PHOTO_PARAM);

        // A missing numeric key reads as 0 from a Bundle, and a missing string reads as null.
        int vvmId = dataMap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
        long vvmUid = dataMap.getLong("_uid");
        String name = dataMap.getString("_contact_name");
        String number = dataMap.getString("_phone_number");
        String duration = dataMap.getString("_duration");
        String transcription = dataMap.getString("_vm2t_text");
        int callType = dataMap.getInt("_type");

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

        String content = "";
        // The number is omitted when it is empty or equals the display name ignoring case, so it
        // is not shown twice. For example, number "5551234", name "Alice", duration "0:12" and
        // transcript "Hi" give "5551234\n0:12\nHi". A name equal to the number gives "0:12\nHi".
        if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(name)) {
            content = content + number;
        }
        // The separator is added only after a number, so the body never starts with a blank line.
        if (!TextUtils.isEmpty(content)) {
            content = content + "\n";
        }
        content = content + duration;
        if (!TextUtils.isEmpty(transcription)) {
            content = content + "\n" + transcription;
        }

        bigTextStyle.bigText(content);

        // The vibrate pattern waits 0 ms, buzzes 100 ms, pauses 50 ms and buzzes 100 ms. The
        // delete intent fires when the user swipes this notification away.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this)
                .setStyle(bigTextStyle)
                .setContentTitle(name)
                .setSmallIcon(R.drawable.bkg_vm_white)
                .setGroup(VVM_GROUP_KEY)
                .setVibrate(new long[]{0, 100, 50, 100})
                .setDeleteIntent(NotificationUtils.getDismissPendingIntent(
                        this, vvmId, vvmUid));

        // The background of the notification
        NotificationCompat.WearableExtender wearableExtender =
            new NotificationCompat.WearableExtender()
                .setBackground(
                    VvmWearUtils.getBackgroundPhoto(this, mediaBackGroundUriStr));

        // Applies the wearable-only options, here the contact photo background, onto the builder.
        builder.extend(wearableExtender);

        boolean speakerSupported = VvmWearUtils.speakerIsSupported(this);
        // A number counts as unknown when it is empty or the literal "Unknown" in any case. Reply
        // and callback are suppressed in that case.
        boolean unknownNumber = TextUtils.isEmpty(number) ? true : number.equalsIgnoreCase("Unknown");
        // Actions
        if (VvmWearUtils.voiceMailFileExists(this, vvmId)) {
            // Play is offered only when the audio is cached on the watch. Only the label depends
            // on speaker support, since both branches attach the same play intent.
            if (speakerSupported) {
                builder.addAction(R.drawable.ic_play_arrow_white,
                        getString(R.string.vvm_play),
                        NotificationUtils.getPlayPendingIntent(this, vvmId, vvmUid));
            } else {
                builder.addAction(R.drawable.ic_play_arrow_white,
                        getString(R.string.vvm_play_on_phone),
                        NotificationUtils.getPlayPendingIntent(this, vvmId, vvmUid));
            }
        }

        // Delete is always offered. Actions appear in the order they are added: play, delete,
        // reply, open, callback.
        builder.addAction(R.drawable.ic_delete_white,
                getString(R.string.vvm_delete),
                NotificationUtils.getDeletePendingIntent(this, vvmId, vvmUid));

        // Type 501 is an incoming voicemail; reply and callback need a known number
        if (callType == 501 && !unknownNumber) {
            builder.addAction(R.drawable.ic_reply_white,
                        getString(R.string.vvm_reply),
                        NotificationUtils.getReplyPendingIntent(this, vvmId, vvmUid, number));
        }

        builder.addAction(VvmWearUtils.getOpenOnPhoneIcon(),
                getString(R.string.vvm_open),
                NotificationUtils.getOpenOnPhonePendingIntent(this, vvmId, vvmUid));
        if (callType == 501 && !unknownNumber) {
            builder.addAction(R.drawable.ic_call_white,
                    getString(R.string.vvm_callback),
                    NotificationUtils.getCallbackPendingIntent(this, vvmId, vvmUid, number));
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Posting with the voicemail id as the notification id replaces any notification already
        // shown with that id instead of adding a second one.
        notificationManager.notify(vvmId, builder.build());

        // Log the received voicemail data
        if (DBG) {
            printVvmData(dataMap);
        }
    }

    /**
     * Only called when DBG is set. It logs the raw fields of the received voicemail bundle.
     */
    private void printVvmData(Bundle vvmDatamap) {
        String contentStr = "Received from the data Layer" +
                "\nName: " + vvmDatamap.getString("_contact_name") +
                "\nDuration: " + vvmDatamap.getString("_duration") +
                "\nNumber: " + vvmDatamap.getString("_phone_number") +
                "\nTranscript: " + vvmDatamap.getString("_vm2t_text") +
                "\nVvvm Uid: " + vvmDatamap.getLong("_uid") +
                "\nVvm Id: " + vvmDatamap.getInt("com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId");
        Log.d(TAG, "content :" + contentStr);
    }
}
