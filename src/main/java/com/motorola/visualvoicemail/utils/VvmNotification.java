/*
 * Posts, replaces and clears the app's voicemail and status notifications, and reports command
 * outcomes back to the app's own screens. The new-voicemail path works out a count from the unseen
 * and unread message counters and a sync SMS value. It hands display to the new-voicemail
 * notification manager, clears the two phone-style notification ids, and then tells wearables to
 * show or clear. Single notifications go through setNotification, which cancels both phone-style
 * ids before posting under the given id, so the two never stay up together. Command results mark
 * the command DONE in settings and then either set a settings flag or send an in-process
 * broadcast.
 */
package com.motorola.visualvoicemail.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.notif.NewVmNotificationManager;
import com.motorola.visualvoicemail.notif.VvmNotificationChannelManager;
import com.motorola.visualvoicemail.ui.BasicVoicemailActivity;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.wear.WearUtils;

public class VvmNotification {
    public static final int ONGOING_SYNC                = 1001;

    private static final String TAG = "VvmNotification";

    /**
     * Notification ids used with NotificationManager. NON_VVM3_MESSAGE and NUT_MESSAGE are
     * cancelled together by clearPhoneNotifications and before every post in setNotification,
     * while WARNING is cancelled only by clearMBFullNotification.
     */
    private static final int  NON_VVM3_MESSAGE       = 1;
    public static final int  NUT_MESSAGE             = 2;
    public static final int  WARNING                 = 3;

    //New Vm Notification
    public static void notifyNewVoiceMails() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in notifyNewVoiceMails()");
        }
        Context context  = VvmApplication.getInstance();
        // A positive count sends new-voicemail info to wearables. Zero or a negative result clears
        // the wearable notifications instead.
        int newVmCount = updateNewVoiceMailNotification(context);
        if (newVmCount > 0) {
            WearUtils.sendNewVoiceMailInfoToWear();
        } else {
            WearUtils.clearWearNotifications();
        }
    }

    /**
     * Update new VM notification with sound enabled
     */
    public static int updateNewVoiceMailNotification(Context ctx) {
        // Sound is on by default, so callers that must post quietly use the two-argument overload.
        return updateNewVoiceMailNotification(ctx, true);
    }

    /**
     * Update new VM notification and return the new voice mail count
     */
    public static int updateNewVoiceMailNotification(Context ctx, boolean enableSound) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "in updateNewVoiceMailNotification()");
        }

        // The starting count is the unseen messages, U. When the sync SMS reports S > 0, the
        // result becomes S minus the messages that are unread but already seen (R - U), where R is
        // the unread count. For example, S=5, R=4 and U=1 gives 5 - 3 = 2. If S is smaller than R
        // - U, the result is negative.
        int newUnreadMsgCount = VVMUtils.getAllUnseenMsgCount();
        int syncfileSmsCount = VvmSettings.getNewMsgCountFromSyncSms(ctx);
        if (syncfileSmsCount > 0) {
            newUnreadMsgCount = syncfileSmsCount -
                                (VVMUtils.getAllUnreadMsgCount() - newUnreadMsgCount);
        }
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "new voice mails count = " + newUnreadMsgCount);
        }

        // The new-voicemail notifications are refreshed only for a positive count. Zero or a
        // negative count skips this call but still reaches the clearing step below.
        if (newUnreadMsgCount > 0) {
            showNewVoicemailNotifications(ctx, enableSound);
        }
        // Runs on every call whatever the count, so the phone-style notifications for
        // NON_VVM3_MESSAGE and NUT_MESSAGE are removed each time the new-voicemail state is
        // refreshed.
        clearPhoneNotifications();
        return newUnreadMsgCount;
    }

    /**
     * Shows the new voice mail notification for an incompatible SIM
     */
    public static void updateIncompatibleSimSyncNotification(int msgCount) {
        String notificationTitle;
        String notificationDescription;
        // The extras carry the count and the post time. The intent is flagged NEW_TASK because it
        // is launched from the application context rather than from an activity.
        Intent messagingActivityIntent = new Intent(VvmApplication.getInstance(), BasicVoicemailActivity.class);
        messagingActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messagingActivityIntent.putExtra("newVoicemailCount", msgCount);
        messagingActivityIntent.putExtra("last_updated_time", System.currentTimeMillis());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the most recent count and time win.
        final PendingIntent pendingIntent = PendingIntent.getActivity(VvmApplication.getInstance(), 0,
                messagingActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The wording is chosen by count. Zero uses the strings without a number, 1 uses the
        // singular strings, and any other count, such as 3, is formatted into the plural strings.
        if (msgCount == 0) {
            notificationTitle = VvmApplication.getInstance().getString(R.string.new_voicemails_without_count);
            notificationDescription = VvmApplication.getInstance().getString(R.string.incompatible_sim_newvm_messages_without_count);
        } else if (msgCount == 1) {
            notificationTitle = VvmApplication.getInstance().getString(R.string.new_voicemail);
            notificationDescription = VvmApplication.getInstance().getString(R.string.incompatible_sim_newvm_message);
        } else {
            notificationTitle = VvmApplication.getInstance().getString(R.string.new_voicemails, msgCount);
            notificationDescription = VvmApplication.getInstance().getString(R.string.incompatible_sim_newvm_messages, msgCount);
        }

        // The notification is posted under NON_VVM3_MESSAGE, so each call replaces the previous
        // incompatible-SIM notification.
        VvmNotification.setNotification(notificationTitle, notificationDescription, R.drawable.stat_notify_voicemail,
                pendingIntent, NON_VVM3_MESSAGE);
    }

    public static void clearAllNotifications() {
        Context ctx = VvmApplication.getInstance();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delegates to the new-voicemail manager only when the system service and its
        // active-notification array are both available.
        if (nm != null && nm.getActiveNotifications() != null) {
            NewVmNotificationManager.getsInstance(ctx).clearAllNotifications();
        }
    }

    public static void clearPhoneNotifications() {
        NotificationManager nm = (NotificationManager) VvmApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NON_VVM3_MESSAGE);
            nm.cancel(NUT_MESSAGE);
        }
    }

    public static void clearMBFullNotification() {
        NotificationManager nm = (NotificationManager) VvmApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(WARNING);
        }
    }

    public static void notifyError(int errorCode) {
        // Command id 0 matches neither special id in the two-argument overload, so it always ends
        // in the broadcast branch.
        notifyError(0, errorCode);
    }

    // Notify error to calling activity
    public static void notifyError(int commandId, int errorCode) {

        // The command is marked DONE before branching. Ids 1 and 2 only set a settings flag and
        // send no broadcast, and every other id broadcasts the command and error code.
        VvmSettings.setCommandStatus(commandId, VvmSettings.CmdStatus.DONE);
        if (commandId == 1) {
            VvmSettings.setQueryCheckEligibility(VvmApplication.getInstance() , true);
        } else if (commandId == 2) {
            VvmSettings.setQueryFtNumOfDays(VvmApplication.getInstance(),true);
        } else {
            Intent intent    = new Intent("com.motorola.visualvoicemail.ServiceResponse");
            intent.putExtra("command", commandId);
            intent.putExtra("errorCode", errorCode);
            // The package is set on the intent, and the intent is then sent through
            // LocalBroadcastManager, which delivers only to receivers registered inside this
            // process.
            intent.setPackage(VvmApplication.getInstance().getPackageName());
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(VvmApplication.getInstance());
            lbm.sendBroadcast(intent);
        }
    }


    // Notify the client facing activity for success
    public static void notifySuccess(int command) {

        VvmSettings.setCommandStatus(command, VvmSettings.CmdStatus.DONE);
        Intent intent = new Intent("com.motorola.visualvoicemail.ServiceResponse");
        intent.putExtra("command", command);
        // An errorCode of 1 marks success on the same action that notifyError uses, so one
        // receiver handles both outcomes.
        intent.putExtra("errorCode", 1);
        intent.setPackage(VvmApplication.getInstance().getPackageName());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(VvmApplication.getInstance());
        lbm.sendBroadcast(intent);
    }

    public static void setNotification(String title, String text, int smallIcon,
                                       PendingIntent intent, int id) {
        // Sound defaults to on, as it does for the new-voicemail update.
        setNotification(title, text, smallIcon, intent, id, true);
    }

    public static void setNotification(String title, String text, int smallIcon,
            PendingIntent intent, int id, boolean enableSound) {

        final  Context ctx = VvmApplication.getInstance();
        VvmNotificationChannelManager notificationChannelManager =
                VvmNotificationChannelManager.getsInstance(ctx);

        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(text);
        // Built on the secondary channel from the channel manager. setLocalOnly keeps the
        // notification off bridged devices such as wearables, and the BigTextStyle lets long text
        // expand beyond one line.
        final Notification notification =  new Notification.Builder(ctx,
                notificationChannelManager.getSecondaryNotificationChannelId())
                .setContentTitle(title)
                .setContentText(text)
                .setLocalOnly(true)
                .setSmallIcon(smallIcon)
                .setColor(ctx.getColor(R.color.primary_material_light))
                .setContentIntent(intent)
                .setStyle(style)
                .build();

        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Both phone-style ids are cleared before the post, so at most one of them is shown at
            // a time. A post under WARNING also clears them.
            nm.cancel(NUT_MESSAGE);
            nm.cancel(NON_VVM3_MESSAGE);
            nm.notify(id, notification);
        }
    }



    /**
     * Maps an error code to user text. Codes 2 and 3 return at once. The listed setup codes get a
     * fixed message, and most other branches format the default call-center number and the code
     * into their string. For example, an unlisted code such as 999 falls to the default and yields
     * the try-again-later text with 999 in it.
     */
    public static String getErrorMessage(Context context, int errorCode) {
        StringBuilder errorString = new StringBuilder();

        switch (errorCode) {
            case 2: {
                errorString.append(context.getString(R.string.nodata_connection_error));
                return errorString.toString();
            }

            case 3: {
                errorString.append(context.getString(R.string.airplane_mode_notif));
                return errorString.toString();
            }

            // Everything in this group shares one message that carries neither the code nor the
            // call-center number.
            case 101:
            case 102:
            case 103:
            case 202:
            case 203:
            case 301:
            case 407:
            case 601:
            case 602: {
                errorString.append(context.getString(R.string.vvm_not_opening));
                break;
            }

            case VvmConstants.ERROR_DNS_LOOKUP_VMS:
            case VvmConstants.ERROR_DNS_LOOKUP_VMG:
            case VvmConstants.ERROR_DNS_LOOKUP_SPG:
                errorString.append(context.getString(R.string.network_connection_timeout,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            case VvmConstants.ERROR_CONNECTION_ISSUE_VMS:
            case VvmConstants.ERROR_CONNECTION_ISSUE_VMG:
            case VvmConstants.ERROR_CONNECTION_ISSUE_SPG:
                errorString.append(context.getString(R.string.network_connection_failure,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMS:
            case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_VMG:
                errorString.append(context.getString(R.string.network_connection_timeout,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            case VvmConstants.ERROR_NO_RESPONSE_IN_TIME_STATUS_SMS:
                errorString.append(context.getString(R.string.trouble_setting_service,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;

            case VvmConstants.VMS_INTERNAL_ERROR:
            case VvmConstants.VMS_INVALID_PASSWORD:
            case VvmConstants.VMS_GETQUOTA_ERROR:
            case VvmConstants.VMS_USER_BLOCKED:
            case VvmConstants.VMS_APP_SYSTEM_ERROR: {
                errorString.append(context.getString(R.string.try_again_later,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            }

            case VvmConstants.VMS_SUBSCRIBER_BLOCKED: {
                errorString.append(context.getString(R.string.mailbox_not_accessible,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            }
            case VvmConstants.VMS_UNKNOWN_USER:
                errorString.append(context.getString(R.string.voicemail_not_setup,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            case VvmConstants.VMS_UNKNOWN_DEVICE:
                errorString.append(context.getString(R.string.vvm_cant_be_used,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            case VvmConstants.VMS_MAILBOX_NOT_INITIALIZED:
            case VvmConstants.VMS_SERVICE_NOT_PROVISIONED:
                errorString.append(context.getString(R.string.vvm_setup_not_completed,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            case VvmConstants.VMS_SERVICE_NOT_ACTIVATED:
                errorString.append(context.getString(R.string.vvm_inactive,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
                break;
            default:
                errorString.append(context.getString(R.string.try_again_later,
                        context.getString(R.string.VVM_defaultCallCenterNb), errorCode));
        }
        return errorString.toString();
    }

    /**
     * Returns true only for the five account and provisioning codes. These are the same codes that
     * get setup-related text in getErrorMessage.
     */
    public static boolean needToExit(int errorCode) {
        boolean val = false;
        switch (errorCode) {
            case VvmConstants.VMS_UNKNOWN_USER:
            case VvmConstants.VMS_UNKNOWN_DEVICE:
            case VvmConstants.VMS_MAILBOX_NOT_INITIALIZED:
            case VvmConstants.VMS_SERVICE_NOT_PROVISIONED:
            case VvmConstants.VMS_SERVICE_NOT_ACTIVATED:
                val = true;
                break;
            default:
                break;
        }

        return val;
    }

    //Show continuous new notifications
    private static void showNewVoicemailNotifications(Context ctx, boolean enableSound) {
        // Passes the sound flag on to the new-voicemail manager, which posts a notification for
        // each unseen voicemail.
        NewVmNotificationManager.getsInstance(ctx).notifyAllUnseenVm(enableSound);
    }
}
