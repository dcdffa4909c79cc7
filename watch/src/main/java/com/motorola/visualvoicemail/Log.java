package com.motorola.visualvoicemail;

/**
 * Log wrapper for the Wear module. Debug and verbose lines are written only when
 * VvmWearConstants.DEBUG is set; warnings and errors always are. A null message is logged as
 * "null" instead of making android.util.Log throw.
 */
public class Log {

    private Log() {
    }

    public static void v(String tag, String msg) {
        if (VvmWearConstants.DEBUG) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (VvmWearConstants.DEBUG) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
