/*
 * Reads unseen voicemails from the provider, posts them as grouped notifications, and keeps the
 * stored notification and urgent counts in line with what is shown. notifyAllNewVoicemails zeroes
 * the counts, walks every unseen row, posts only rows not already on screen while counting all of
 * them, then posts the summary. clearSingleNotification lowers the counts and either cancels one
 * notification and refreshes the summary or, when the count reaches zero, clears everything
 * through clearAllNewVoicemailNotifications. UpdateNewVMNotifThread calls these methods one job at
 * a time, so the read-modify-write steps on the stored counts never overlap.
 */
package com.motorola.visualvoicemail.notif;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmSettings;
import com.motorola.visualvoicemail.utils.VvmTimeUtils;
import com.motorola.visualvoicemail.wear.WearUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts and clears new-voicemail notifications. Each voicemail uses its _id as its notification
 * id under VVM_NOTIF_TAG, apart from the app's other notifications, and the group summary uses
 * GROUP_NOTIF_ID. The stored notification and urgent counts track
 * how many voicemails are currently notified.
 */
public class VvmNewVmNotificationUtils {
    private static final String TAG = "VvmNewVmNotifUtils";
    /**
     * Shared by the summary and every voicemail's notification so the system bundles them
     * together.
     */
    private static final String VVM_GROUP_KEY = "vvmGroupKey";
    private static final int GROUP_NOTIF_ID = 2555;
    /** The tag of every voicemail's own notification, whose id is the voicemail's _id. */
    private static final String VVM_NOTIF_TAG = "vvm_new_voicemail";

    /**
     * Returns the ids of voicemail notifications this app currently shows, leaving out ids of 0
     * or below.
     * Used so that voicemails already on screen are not posted again.
     */
    private static Set<Integer> getActiveNotifications(Context context) {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, "getactivenotifications");
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification this app currently shows, including ones with other tags; the
        // tag check below keeps only voicemail ones.
        StatusBarNotification currentNotifs[] = notificationManager
                .getActiveNotifications();

        Set<Integer> notifIds = new HashSet<>();
        int id;
        for (StatusBarNotification sb : currentNotifs) {
            id = sb.getId();
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "notif Id :" + id);
            }
            if (id > 0 && VVM_NOTIF_TAG.equals(sb.getTag())) {
                notifIds.add(id);
            }
        }
        return notifIds;
    }

    private static Notification buildSummaryNotification(Context context, boolean isSoundNeeded) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in buildSummaryNotification()");
        }

        Resources r = context.getResources();

        // The unseen count comes from the provider, but when the sync SMS reports a total it wins
        // after unread messages that are not unseen are subtracted; e.g. 2 unseen, 5 unread and a
        // sync total of 4 give 4 - (5 - 2) = 1.
        int newVmCount = VVMUtils.getAllUnseenMsgCount();
        int newSyncMsgTotalCount = VvmSettings.getNewMsgCountFromSyncSms(context);
        if (newSyncMsgTotalCount > 0) {
            int unReadCount = VVMUtils.getAllUnreadMsgCount();
            int otherUnReadMsgCount = unReadCount - newVmCount;
            newVmCount = newSyncMsgTotalCount - otherUnReadMsgCount;
        }

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "new vm count = " + newVmCount);
        }

        // Returns null at zero or below, so notifyNewVoicemailsSummary posts nothing and any
        // summary already shown stays as it was.
        if (newVmCount <= 0) {
            return null;
        }
        String summaryText = r.getString(R.string.new_voicemail);
        // A count of 1 keeps the singular string; 2 or more format the plural string with the
        // number.
        if (newVmCount > 1) {
            summaryText = String.format(r.getString(R.string.new_voicemails), newVmCount);
        }

        Notification.Builder notif;
        // With sound the summary uses the same channel as each voicemail's notification; without
        // it, it uses the separate summary channel.
        if (isSoundNeeded) {
            notif = new Notification.Builder(context,
                    VvmNotificationChannelManager.getsInstance(context).getNewVoicemailNotificationChannelId());
        } else {
            notif = new Notification.Builder(context,
                    VvmNotificationChannelManager.getsInstance(context).getNewVoicemailSummaryNotificationChannelId(context));
        }
        // GROUP_ALERT_SUMMARY means only this summary may alert for the group, so the sound choice
        // above decides whether the whole batch alerts. Dismissing the summary fires the clear-all
        // intent.
        notif.setStyle(new Notification.InboxStyle()
                .setSummaryText(summaryText))
                .setGroup(VVM_GROUP_KEY)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setGroupSummary(true)
                .setDeleteIntent(VvmNotificationServiceUtils.getClearAllNotificationsPendingIntent(context, GROUP_NOTIF_ID))
                .setLocalOnly(true)
                .setColor(context.getColor(R.color.primary_material_dark));

        // The icon is picked from the count and from the stored urgent count, which
        // notifyAllNewVoicemails rebuilds before this runs.
        if (newVmCount > 1) {
            // Group Notification.
            if (VvmSettings.getUrgentNotificationCount(context) > 0) {
                //there exist urgent notification which is not seen yet.
                //make status bar alert..
                notif.setSmallIcon(R.drawable.ic_vzwvvm_group_alert);
            }
            else {
                notif.setSmallIcon(R.drawable.ic_vzwvvm_group);
            }
        } else {
            // single Notification with summary.
            if (VvmSettings.getUrgentNotificationCount(context) > 0) {
                //there exist urgent notification which is not seen yet.
                //make status bar alert..
                notif.setSmallIcon(R.drawable.ic_vzwvvm_single_alert);
            }
            else {
                notif.setSmallIcon(R.drawable.ic_vzwvvm_single);
            }
        }

        // -1 opens the app without selecting any voicemail, unlike child notifications, which pass
        // their own id.
        notif.setContentIntent(VvmNotificationServiceUtils.getLaunchVvmAppPendingIntent(context, -1));

        return notif.build();
    }

    private static Notification buildNewVoicemailNotification(Context context, int vvmId,
            long contactId, String contact, String number,
            String transcriptionText, String duration, int source, final boolean urgent) {
        // Notification with single new voicemail..
        Notification.BigTextStyle style = new Notification.BigTextStyle();

        // The text is built line by line: the number only when it is non-empty and differs from
        // the shown contact, then the duration, then any transcript; e.g. number 123, contact Ann,
        // duration 0:32, transcript Hi give "123\n0:32\nHi".
        String bigText = "";

        // add phone number and duration to notification
        if (!TextUtils.isEmpty(number) && (!number.equalsIgnoreCase(contact))) {
            bigText += number;
            bigText += "\n";
        }
        bigText += duration;

        // add transcription text to notification if is available
        if (!TextUtils.isEmpty(transcriptionText)) {
            bigText += "\n";
            bigText += transcriptionText;
        }
        style.bigText(bigText);

        // Each voicemail's notification always uses the alerting channel, but under
        // GROUP_ALERT_SUMMARY the summary decides whether the group alerts.
        Notification.Builder vvmNotif = new Notification.Builder(context,
                VvmNotificationChannelManager.getsInstance(context).getNewVoicemailNotificationChannelId())
                .setStyle(style)
                .setContentTitle(contact)
                .setGroup(VVM_GROUP_KEY)
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setLocalOnly(true)
                .setColor(context.getColor(R.color.primary_material_light))
                .setDeleteIntent(VvmNotificationServiceUtils.getClearSingleNotificationPendingIntent(context, vvmId))
                .setContentIntent(VvmNotificationServiceUtils.getLaunchVvmAppPendingIntent(context, vvmId));

        if (urgent) {
            vvmNotif.setSmallIcon(R.drawable.ic_vzwvvm_single_alert);
        } else {
            vvmNotif.setSmallIcon(R.drawable.ic_vzwvvm_single);
        }

        // Call-back and reply actions are added only for a usable number and only when the row's
        // type is TYPE_VOICEMAIL; other rows get no actions.
        if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase("Unknown")) {
            if (source == VoiceMails.TYPE_VOICEMAIL) {
                // define, set and add callback action
                Notification.Action.Builder actionCallback = new Notification.Action.Builder(
                        Icon.createWithResource(context, android.R.drawable.ic_menu_call),
                        context.getResources().getString(R.string.callback),
                        VvmNotificationServiceUtils.getCallbackPendingIntent(context, vvmId, number));
                vvmNotif.addAction(actionCallback.build());

                // define, set and add reply action
                Notification.Action.Builder replyAction = new Notification.Action.Builder(
                        Icon.createWithResource(context, android.R.drawable.ic_menu_send),
                        context.getResources().getString(R.string.reply),
                        VvmNotificationServiceUtils.getReplyPendingIntent(context,
                                vvmId, contactId, number));
                vvmNotif.addAction(replyAction.build());
            }
        }
        return vvmNotif.build();
    }

    private static void notifyNewVoicemail(Context context, int vvmId,
            String contact, String number, long contactId,
            String transcriptionText, String duration, int source, boolean urgent) {
        Notification newVoicemailNotification;

        // Single voicemail notification
        newVoicemailNotification = buildNewVoicemailNotification(context, vvmId, contactId, contact, number,
                transcriptionText, duration, source, urgent);

        NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
        // Posted with VVM_NOTIF_TAG and the voicemail's _id, which is how getActiveNotifications
        // and clearSingleNotification find it again.
        notificationMgr.notify(VVM_NOTIF_TAG, vvmId, newVoicemailNotification);

        //increase total notification count & urgent count
        int notifCount = VvmSettings.getNoficationCount(context);
        // Every posted voicemail adds one to the stored count, and urgent ones also add one to the
        // urgent count, which sets the summary icon.
        notifCount++;
        VvmSettings.updateNotificationCount(context, notifCount);

        if (urgent) {
            int urgentNotifCount = VvmSettings.getUrgentNotificationCount(context);
            urgentNotifCount++;
            VvmSettings.updateUrgentNotificationCount(context, urgentNotifCount);
        }
    }

    /**
     * Resetting both counts to zero lets them be rebuilt from scratch or matches a full clear.
     */
    private static void clearPrefs(Context context) {
        VvmSettings.updateNotificationCount(context, 0);
        VvmSettings.updateUrgentNotificationCount(context, 0);
    }

    /**
     * Skips posting when the builder returns null, which happens when no new voicemails are
     * counted.
     */
    private static void notifyNewVoicemailsSummary(Context context, boolean isSoundNeeded) {
        Notification summaryNotification = buildSummaryNotification(context, isSoundNeeded);
        if (summaryNotification != null) {
            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
            notificationMgr.notify(GROUP_NOTIF_ID, summaryNotification);
        }
    }

    /**
     * Looks up the voicemail row by _uid and continues only when the first row's second column is
     * 0; otherwise vmId stays -1 and nothing is cleared.
     */
    public static void clearSingleNotificationAndUpdateWear(Context context, long uid) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in clearSingleNotificationAndUpdateWear(), UID = "+uid);
        }
        Cursor cursor = context.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI, new String[] {
                "_id", "_downloading" }, "_uid=" + uid, null, null);

        // -1 marks "no row found or not eligible", which skips the call below.
        int vmId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int observed = cursor.getInt(1);
                if (observed == 0) {
                    vmId = cursor.getInt(0);
                }
            }
            cursor.close();
        }

        if (vmId != -1) {
            // vmId is an int, so this calls the int overload below rather than this method again.
            clearSingleNotificationAndUpdateWear(context, vmId);
        }
    }

    /**
     * Clears the phone-side notification first, then asks WearUtils to drop the same voicemail
     * from the wearable.
     */
    public static void clearSingleNotificationAndUpdateWear(Context context, int vmId) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in clearSingleNotificationAndUpdateWear(), ID = "+vmId);
        }

        clearSingleNotification(context, vmId);
        WearUtils.clearVmById(vmId);
    }

    public static void clearSingleNotification(Context context, int vvmId) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "clearSingleNotification(), ID = "+vvmId);
        }
        // The count is lowered before deciding: at 0 or below everything is cleared and all
        // messages are marked seen; otherwise only this voicemail is handled.
        int notifCount = VvmSettings.getNoficationCount(context);
        notifCount--;

        if (VvmSettings.DEBUG) {
            Log.d(TAG, "Notification count :" + notifCount);
        }
        if (notifCount <= 0) {
            clearAllNewVoicemailNotifications(context);
        }
        else {
            VvmSettings.updateNotificationCount(context, notifCount);

            // The urgent count drops only when the row exists and its _urgent_flag is exactly 1.
            Cursor cursor = context.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                    new String[]{"_urgent_flag"}, "_id=" + vvmId, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int urgent_flag = cursor.getInt(0);
                    if (urgent_flag == 1) {
                        int urgentNotifCount = VvmSettings.getUrgentNotificationCount(context);
                        urgentNotifCount--;
                        VvmSettings.updateUrgentNotificationCount(context, urgentNotifCount);
                    }
                }
                cursor.close();
            }

            // remove the notification and mark the message as seen
            NotificationManagerCompat.from(context).cancel(VVM_NOTIF_TAG, vvmId);
            // Marking it seen keeps it out of getAllUnseenMessages, so the next
            // notifyAllNewVoicemails does not post it again.
            VVMUtils.markMessageAsSeen(vvmId);

            // finally, update summary notif
            notifyNewVoicemailsSummary(context, false);
        }
    }

    public static void clearAllNewVoicemailNotifications(Context context) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in clearAllNewVoicemailNotifications()");
        }

        // Cancels the summary by id alone, with no tag, matching how notifyNewVoicemailsSummary
        // posted it.
        NotificationManagerCompat.from(context).cancel(GROUP_NOTIF_ID);
        clearPrefs(context);
        VVMUtils.markAllMessagesAsSeen();
    }

    public static void notifyAllNewVoicemails(Context context, boolean isSoundNeeded) {

        // Counts are zeroed first because the loop below adds one for every unseen row, whether it
        // is posted now or already shown.
        clearPrefs(context);

        // Taken once before the loop, so it reflects only notifications shown before this call.
        Set<Integer> notifications = getActiveNotifications(context);

        Cursor cursor = VVMUtils.getAllUnseenMessages();
        if (cursor != null) {
            // Columns are looked up by name for each row; a cursor of null leaves the counts at
            // zero before the summary step.
            while (cursor.moveToNext()) {
                int source = cursor.getInt(cursor.getColumnIndex("_type"));
                int vvmId = cursor.getInt(cursor.getColumnIndex("_id"));
                int durationSeconds = cursor.getInt(cursor.getColumnIndex("_duration"));
                String name = cursor.getString(cursor.getColumnIndex("_contact_name"));
                String number = cursor.getString(cursor.getColumnIndex("_phone_number"));
                String transcript = cursor.getString(cursor.getColumnIndex("_vm2t_text"));
                long contactId = cursor.getLong(cursor.getColumnIndex("_contact_id"));
                int urgent = cursor.getInt(cursor.getColumnIndex("_urgent_flag"));
                String duration = VvmTimeUtils.secsToMinSecStr(durationSeconds, context);

                if (VvmSettings.DEBUG) {
                    String str = "Name :"+name+" , PhoneNumber :"+number+" , Transcript :"+transcript;
                    Log.d(TAG, "content :"+str);
                }

                // Rows already on screen are not posted again, which avoids a second alert, but
                // they still count toward the totals.
                if (!notifications.contains(vvmId)) {
                    if (VvmSettings.DEBUG) {
                        Log.v(TAG, "notify for :" + vvmId);
                    }

                    notifyNewVoicemail(context, vvmId, name, number, contactId,
                            transcript, duration, source, urgent == 1);
                } else {
                    // already shown; only count it
                    int notifCount = VvmSettings.getNoficationCount(context);
                    // Matches the increments in notifyNewVoicemail so the stored counts equal the
                    // number of unseen rows.
                    notifCount++;
                    VvmSettings.updateNotificationCount(context, notifCount);

                    if (urgent == 1) {
                        int urgentNotifCount = VvmSettings.getUrgentNotificationCount(context);
                        urgentNotifCount++;
                        VvmSettings.updateUrgentNotificationCount(context, urgentNotifCount);
                    }
                }
            }
            cursor.close();
        }
        // Posted last so the icon reads the urgent count this loop just rebuilt.
        notifyNewVoicemailsSummary(context, isSoundNeeded);
    }
}
