/*
 * Turns the results of one forward save into messages for a handler, and trims the folder that
 * holds the saved copies. error posts FILE_SAVE_ERROR with the code in arg1. saveCompleted starts
 * a background prune of the saved file's parent folder and posts FILE_SAVE_SUCCESS with the
 * absolute path. When the one-argument constructor is used, mHandler is null, so only logging and
 * pruning happen.
 */
package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

class SDCardWriterCallbackForForward implements SdCardWriter.ISdCardWriterCallback {

    Context mContext;
    Handler mHandler;

    final static String TAG = "SDCWCBForForward";
    /**
     * A prune runs only when the folder holds strictly more than this many files.
     */
    final static int MAX_FORWARD_COUNT = 10;

    public SDCardWriterCallbackForForward(Context context) {
        this.mContext = context;
    }


    public SDCardWriterCallbackForForward(Context context,
            Handler handler) {
        this.mContext = context;
        mHandler = handler;
    }

    /**
     * The process of saving the message has an error
     */
    @Override
    public void error(byte errCode) {
        Log.e(TAG, "Error while saving message for forward " + errCode);
        if (mHandler != null) {
            Message mssg = new Message();
            mssg.what = ReplyForwardUtil.ForwardHandler.FILE_SAVE_ERROR;
            // The byte code is widened to int. ForwardHandler casts it back to a byte.
            mssg.arg1 = errCode;
            mHandler.sendMessage(mssg);
        }
    }


    /**
     * The save process of the message starts successfully
     */
    @Override
    public void saveStarted(String filePath) {
        if (VvmSettings.DEBUG) Log.d(TAG, "Save started for file name" + filePath);
    }


    /**
     * The save process of the message completes successfully.
     * Deletes the oldest file in the archive folder once it holds more than
     * MAX_FORWARD_COUNT files, then reports the saved path to the handler.
     */
    @Override
    public void saveCompleted(File file, int uid) {
        // The prune runs on a background thread. The success message below is sent without waiting
        // for it, so pruning and the handler can run at the same time.
        new AsyncTask<String, Void, Void>() {

            @Override
            public Void doInBackground(String... dir) {
                File ArchivePath = new File(dir[0]);
                if (VvmSettings.DEBUG) Log.d(TAG, "Archive path " + dir[0]);
                // listFiles returns null if the folder is missing or cannot be read, and the prune
                // is then skipped.
                File[] files = ArchivePath.listFiles();
                // Each save deletes at most one file, the one with the earliest modification time.
                // For example, 12 files become 11.
                if (files != null && files.length > MAX_FORWARD_COUNT) {
                    File toDelete = null;
                    long minTime = Long.MAX_VALUE;
                    for (File f : files) {
                        if (VvmSettings.DEBUG) Log.d(TAG, "Checking file " + f);
                        // The strict less-than keeps the first file in listing order when
                        // modification times are equal.
                        if (f.lastModified() < minTime) {
                            toDelete = f;
                            minTime = f.lastModified();
                        }
                    }
                    if (toDelete != null) {
                        boolean result = toDelete.delete();
                        if (VvmSettings.DEBUG) Log.d(TAG, "Delete " + toDelete + " Result " + result);
                    }
                }
                return null;
            }
        }.execute(file.getParent());
        if (mHandler != null) {
            if (VvmSettings.DEBUG) Log.v(TAG, "Save completed return to forward");
            Message mssg = new Message();
            mssg.what = ReplyForwardUtil.ForwardHandler.FILE_SAVE_SUCCESS;
            mssg.obj = file.getAbsolutePath();
            mHandler.sendMessage(mssg);
        }
    }
}
