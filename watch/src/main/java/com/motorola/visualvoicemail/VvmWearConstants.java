/*
 * Holds the intent action strings and the debug switch shared across the wear module.
 */
package com.motorola.visualvoicemail;

import android.os.Build;

/**
 * Constants used by VVM on Wear module.
 */
public class VvmWearConstants {
    /** Intent to sync records back to the phone, e.g. mark as read */
    public static final String ACTION_MARK_AS_READ_SYNC =
            "com.motorola.visualvoicemail.PhoneSyncService.MarkAsReadSync";
    /**
     * Together with mark as read and dismiss single notification, these are the actions
     * PhoneSyncService.handleIntent dispatches on, each to one perform method.
     */
    public static final String ACTION_DELETE_SYNC =
            "com.motorola.visualvoicemail.PhoneSyncService.DeleteSync";
    public static final String ACTION_PLAY_SYNC =
            "com.motorola.visualvoicemail.PhoneSyncService.PlaySync";
    public static final String ACTION_CALLBACK_SYNC =
            "com.motorola.visualvoicemail.PhoneSyncService.CallbackSync";
    public static final String ACTION_REPLY_SYNC =
            "com.motorola.visualvoicemail.PhoneSyncService.ReplySync";
    public static final String ACTION_OPEN_ON_PHONE_SYNC =
            "com.motorola.visualvoicemail.PhoneSyncService.OpenOnPhoneSync";
    /**
     * Despite its notification-style name, PhoneSyncService handles this action too, clearing the
     * notification and sending a DismissSync item.
     */
    public static final String ACTION_DISMISS_SINGLE_NOTIFICATION =
            "com.motorola.visualvoicemail.action.DISMISS_SINGLE_NOTIFICATION";
    public static final String ACTION_CLEAR_SINGLE_NOTIFICATION =
            "com.motorola.visualvoicemail.action.CLEAR_SINGLE_NOTIFICATION";

    public static final String ACTION_NOTIFICATION =
            "com.motorola.visualvoicemail.action.NOTIFICATION";
    public static final String ACTION_CLEAR_ALL_NOTIFICATIONS =
            "com.motorola.visualvoicemail.action.CLEAR_ALL_NOTIFICATIONS";

    public static final String VVM_DATA_PARAM = "dataMap";

    /**
     * True on every build type except "user", such as userdebug or eng; it gates the verbose
     * logging in PhoneSyncService and, not being final, is not a compile-time constant.
     */
    public static boolean DEBUG = !"user".equals(Build.TYPE);

}
