/*
 * Holds the exception type for file system write failures, and passes the server quota string to
 * VvmSettings for storage after logging it in debug builds.
 */
package com.motorola.visualvoicemail.engine;

import android.content.Context;
import android.util.Log;

import com.motorola.visualvoicemail.utils.VvmSettings;

public class MemoryManager {
    public static final String MEMORY_TYPE = "MemoryErrorType";

    @SuppressWarnings("serial")
    public static final class FileSystemWriteException extends Exception {
        public FileSystemWriteException(String detailMessage) {
            super("FileSystemWriteException: " + detailMessage);
        }
    }

    private static final String TAG = "MemoryManager";

    /**
     * The quota string is stored as given; nothing here parses or checks it.
     */
    public static void checkServerMemory(Context context, String quotaString) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, quotaString);
        }
        VvmSettings.setServerQuota(context, quotaString);
    }

}
