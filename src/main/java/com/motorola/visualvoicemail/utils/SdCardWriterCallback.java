/*
 * Turns save results into Handler messages: each error status becomes an empty message whose what
 * is that status byte, and a completed save becomes what 1 carrying the row id in arg2 and the
 * absolute path in obj; with a null handler, notifications are dropped.
 */
package com.motorola.visualvoicemail.utils;

import android.os.Handler;
import android.os.Message;

import java.io.File;

public class SdCardWriterCallback implements SdCardWriter.ISdCardWriterCallback {
    // handler to use for callback notification
    private Handler mSaveHandler;

    public SdCardWriterCallback(final Handler handler) {
        mSaveHandler = handler;
    }

    public void error(byte status) {
        if (mSaveHandler != null) {
            mSaveHandler.sendEmptyMessage(status);
        }
    }

    public void saveCompleted(final File destFile, int rowId) {
        // send the file name in message
        if (mSaveHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg2 = rowId;
            msg.obj = destFile.getAbsolutePath();
            mSaveHandler.sendMessage(msg);
        }
    }

    public void saveStarted(final String name) {
        // no-op
    }
}
