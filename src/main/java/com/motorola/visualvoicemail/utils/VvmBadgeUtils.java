/*
 * Publishes the unread voicemail count as a launcher badge when the badging_enabled resource is
 * true. It inserts a row holding the flattened component name of VvmMainActivity and the count
 * into a badge content provider. The no-argument updateIcon counts unread messages itself on a new
 * minimum-priority thread so the caller is not blocked. The overload takes a known count and
 * inserts on the caller's thread.
 */
package com.motorola.visualvoicemail.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.motorola.visualvoicemail.R;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.ui.VvmMainActivity;

/**
 * Sets the notification badge values.
 */
public class VvmBadgeUtils {
    private static final String TAG = "VvmBadgeUtils";

    /**
     * Updates notification badge
     */
    public static void updateIcon() {
        if (VvmSettings.DEBUG) {
            Log.v(TAG, " in updateIcon()");
        }
        boolean enabled =
            VvmApplication.getInstance().getResources().getBoolean(R.bool.badging_enabled);
        if (enabled) {
            // Count the unread messages on a lowest-priority background thread.
            Thread thready = new Thread() {
                @Override
                public void run() {
                    final int allUnreadMsgCount = VVMUtils.getAllUnreadMsgCount();
                    insertBadgeDb(allUnreadMsgCount);
                }
            };
            try {
                // Priority is only a hint; if it cannot be set, the thread still starts at its
                // default priority.
                thready.setPriority(Thread.MIN_PRIORITY);
            } catch (final IllegalArgumentException ie) {
                Log.e("TAG", "IllegalArgumentException: " + ie.getMessage());
            }
            thready.start();
        }
    }

    /**
     * Updates notification badge
     * @param unreadCount unread voicemail count
     */
    public static void updateIcon(final int unreadCount) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, " in updateIcon(): unreadCount: "+unreadCount);
        }
        boolean enabled =
            VvmApplication.getInstance().getResources().getBoolean(R.bool.badging_enabled);
        if (enabled) {
            insertBadgeDb(unreadCount);
        }
    }

    /**
     * Updates the notification badge table
     * @param unreadVmCount total number of unread voicemails
     */
    private static void insertBadgeDb(final int unreadVmCount) {
        final ContentValues values = new ContentValues();
        final ComponentName cName = getTarget();
        // Gives the package name and class name joined by a slash, which is stored as the compname
        // value alongside the count.
        final String className = cName.flattenToString();
        values.put("compname", className);
        values.put("badgecount", unreadVmCount);
        final Uri uri = Uri.parse("content://com.motorola.launcher.badge/motorola_badges");
        // Runs on whichever thread called insertBadgeDb, which is the background thread for the
        // no-argument updateIcon.
        VvmApplication.getInstance().getContentResolver().insert(uri, values);
    }

    /**
     * Returns the ComponentName for the badge icon.
     * @return component name
     */
    public static ComponentName getTarget() {
        final String packageName = VvmApplication.getInstance().getPackageName();
        final String className = VvmMainActivity.class.getCanonicalName();
        final ComponentName componentName = new ComponentName(packageName, className);
        return componentName;
    }
}
