/*
 * Copies a voicemail audio stream into a directory on external storage in the background and
 * reports the outcome through ISdCardWriterCallback. saveMsgToSdCard checks its arguments and
 * opens the source file. saveToSdCard then creates the single instance on first use and queues a
 * SaveWorker on its two-thread pool. The worker checks the storage state and creates the
 * directory. It settles the destination name by deleting, suffixing or refusing an existing file,
 * copies the data with StreamUtils.copyToFile, asks the media scanner to index the result and
 * calls saveCompleted. Once queued, the worker owns the stream and closes it before it finishes;
 * failures arrive as a status byte through error.
 */
package com.motorola.visualvoicemail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.visualvoicemail.ui.VvmApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Common utility class for Save To SDCard.
 * Saves messages to the sdcard in the background.
 */

public class SdCardWriter {
    private static final String TAG = SdCardWriter.class.getSimpleName();
    private static final IntentFilter MEDIA_UNMOUNTED_FILTER =
                new IntentFilter(Intent.ACTION_MEDIA_REMOVED);

    /**
     * Created lazily inside the static synchronized saveToSdCard, so the class lock keeps two
     * callers from building separate pools.
     */
    private static SdCardWriter INSTANCE;

    private static final String IS_NULL = " is null";

    /**
     * At most two saves run at the same time; later workers wait in the pool's queue until a
     * thread is free.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(2, new ThreadFactory() {
        // Pre-incremented in newThread, so the first thread is named sdCardWriterThread-1 and the
        // second sdCardWriterThread-2.
        private int counter = 0;

        public Thread newThread(Runnable r) {
            return new Thread(r, "sdCardWriterThread-" + ++counter);
        }
    });

    // callback public API
    public interface ISdCardWriterCallback {
        /**
         * Status bytes passed to error(). SdCardWriterCallback forwards them unchanged as the what
         * of a Handler message, so a receiving handler tells the outcomes apart by these values.
         */
        public static final byte STATUS_NO_ERROR = 1;
        public static final byte STATUS_ERROR = 2;
        public static final byte STATUS_NO_SD = 3;
        public static final byte STATUS_IOERROR = 4;
        public static final byte STATUS_UNAVAILABLE = 5;
        public static final byte STATUS_FILE_EXISTS = 6;
        public static final byte STATUS_FILE_NAME_ERROR = 7;

        /**
         * Called on a pool thread for failures inside the worker, but on the caller's thread when
         * saveToSdCard gets a null stream or saveMsgToSdCard cannot open the source file.
         */
        void error(byte status);

        /**
         * Called once the destination directory exists, before any existing-file check, with the
         * name as given and without the added extension.
         */
        void saveStarted(String name);

        /**
         * Receives the file actually written, which may carry a _N suffix, and the rowId passed
         * in, which is -1 when the shorter saveMsgToSdCard overload was used.
         */
        void saveCompleted(File destFile, int rowId);
    }

    /**
     * Saves input stream into memory card
     * @param callback
     * @param filename      filename to be stored in file system
     * @param inputStream
     * @param dirName       destination directory
     * @param overwrite     should of existing file be overwritten
     */
    public static final synchronized void saveToSdCard(ISdCardWriterCallback callback,
            String filename, InputStream inputStream, String dirName, boolean overwrite,
            boolean retry, int rowId) {

        // A null stream is rejected on the caller's thread, before the pool is created or a worker
        // is queued.
        if (inputStream == null) {
            Log.w(TAG, "error saving attachment");
            callback.error(ISdCardWriterCallback.STATUS_ERROR);
            VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage("Input Stream is null");
            return;
        }
        if (INSTANCE == null) {
            INSTANCE = new SdCardWriter();
        }
        // Returns at once; the worker runs later on a pool thread and takes over closing the
        // stream.
        INSTANCE.pool.execute(new SaveWorker(callback, filename, inputStream, dirName,
                overwrite, retry, rowId));
    }

    /**
     * Save message to memory card
     * @param sdCardWriterCallback
     * @param filePath      filepath to create inputstream
     * @param fileName      filename to be stored in MCard
     * @param archPath      Archive Path to create filename
     * @param overwrite     should of existing file be overwritten
     */
    public static void saveMsgToSdCard(ISdCardWriterCallback sdCardWriterCallback,
            String filePath, String fileName, String archPath, boolean overwrite, boolean retry) {
        // Supplies -1 as rowId, which comes back unchanged in saveCompleted.
        saveMsgToSdCard(sdCardWriterCallback, filePath, fileName, archPath, overwrite,
                retry, -1);
    }

    /**
     * Save message to memory card
     * @param sdCardWriterCallback
     * @param filePath      filepath to create inputstream
     * @param fileName      filename to be stored in MCard
     * @param archPath      Archive Path to create filename
     * @param overwrite     should of existing file be overwritten
     * @param rowId         rowid of row to be updated in database
     */
    public static void saveMsgToSdCard(ISdCardWriterCallback sdCardWriterCallback,
            String filePath, String fileName, String archPath, boolean overwrite,
            boolean retry, int rowId) {
        // A null callback or an empty name or directory throws NullPointerException to the caller,
        // after posting a check-in. A missing source file raises FileNotFoundException, an
        // IOException, which is logged, posted and reported to the callback as STATUS_ERROR.
        try {
            if (sdCardWriterCallback == null) {
                VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage("sdCardWriterCallback is null");
                throw new NullPointerException(ISdCardWriterCallback.class.getSimpleName() +
                        IS_NULL);
            }

            if (TextUtils.isEmpty(fileName)) {
                VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage("name is null");
                throw new NullPointerException("name is null");
            }

            if (TextUtils.isEmpty(archPath)) {
                VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage("destDirName is null");
                throw new NullPointerException("destDirName is null");
            }

            // A null filePath makes the File constructor throw NullPointerException, which the
            // IOException handler below does not catch.
            File filepath = new File(filePath);
            InputStream inputStream = new FileInputStream(filepath);
            if (inputStream != null) {
                saveToSdCard(sdCardWriterCallback, fileName, inputStream, archPath, overwrite,
                        retry, rowId);
            }
        } catch (final IOException e) {
            VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage("IOException while saving to SD card");
            Log.w(TAG, "IOException while saving to SD card", e);
            // The callback cannot be null here, because a null callback throws before anything
            // that can raise IOException.
            sdCardWriterCallback.error(ISdCardWriterCallback.STATUS_ERROR);
        }
    }

    /**
     * Singleton - should not be instantiated
     */
    private SdCardWriter() {
    }

    /**
     * One worker per save request; it holds the request's arguments and the stream until run
     * closes it.
     */
    static class SaveWorker implements Runnable {
        final ISdCardWriterCallback callback;
        private final String destinationDirName;
        final String name;
        /**
         * Not final because run sets it to null after closing, which keeps the outer finally from
         * closing it a second time.
         */
        private InputStream inputStream;
        boolean overwrite = false;
        boolean retry = false;
        int mRowId = -1;

        SaveWorker(ISdCardWriterCallback callback, String
                name, InputStream inputStream, String dirName, boolean overwrite, boolean retry,
                int rowId) {
            this.callback = callback;
            this.name = name;
            this.inputStream = inputStream;
            this.destinationDirName = dirName;
            this.overwrite = overwrite;
            this.retry = retry;
            this.mRowId = rowId;
        }

        /**
         * Resolves destinationDirName under the external storage root and creates it if absent.
         * mkdir makes only the last level, so a name such as a/b fails unless a already exists.
         * The RuntimeException thrown then is caught by the Throwable handler in run and reported
         * as STATUS_ERROR.
         */
        private File initDir() {
            File path = null;
            File dir = new File(Environment.getExternalStorageDirectory(), destinationDirName);
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage(String.format("Unable to create a directory: %s", destinationDirName));
                    throw new RuntimeException(TAG + " unable to create a directory: "
                            + destinationDirName);
                }
            }
            path = dir;
            return path;
        }

        public void run() {
            final ISdCardWriterCallback cbc = callback;
            boolean success = false;
            try {
                String status = Environment.getExternalStorageState();
                // Adds .amr only when the name has no dot anywhere: vm42 is written as vm42.amr,
                // while vm42.wav and a.b_c keep their names.
                String extn = name.contains(".") ? "" : ".amr";
                // Only the mounted, writable state leads to a save; shared and unmounted give
                // STATUS_UNAVAILABLE, and any other state, for example removed, gives
                // STATUS_NO_SD.
                if (Environment.MEDIA_MOUNTED.equals(status)) {
                    File destinationDirPath = initDir();
                    cbc.saveStarted(name);
                    File destFile = new File(destinationDirPath, name + extn);
                    if (!destFile.exists()) {
                        success = true;
                    } else {
                        if (overwrite) {
                            destFile.delete();
                            success = true;
                        } else {
                            // With retry, the first free suffixed name is taken, with the suffix
                            // placed before the extension. For name vm with vm.amr and vm_1.amr
                            // present, count goes 1, 2 and the file becomes vm_2.amr.
                            if (!success && retry) {
                                // try to write to a new file...
                                String filename;
                                int count = 1;
                                while (true) {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(name);
                                    sb.append('_').append(count);
                                    sb.append(extn);
                                    filename = sb.toString();
                                    destFile = new File(destinationDirPath, filename);
                                    if (destFile.exists()) {
                                        count++;
                                    } else {
                                        success = true;
                                        break;
                                    }
                                }
                            } else {
                                Log.w(TAG, "error saving attachment");
                                // This case sends no check-in message; success stays false, so
                                // nothing is copied and the outer finally closes the stream.
                                callback.error(ISdCardWriterCallback.STATUS_FILE_EXISTS);
                            }
                        }
                    }
                    if (success) {
                        boolean copied;
                        try {
                            // copyToFile opens the destination, copies in 4096-byte blocks and
                            // closes the output itself, returning false instead of throwing on an
                            // I/O failure.
                            copied = StreamUtils.copyToFile(inputStream, destFile);
                            if (!copied) {
                                if (VvmSettings.DEBUG) {
                                    Log.d(TAG, destFile + " Copy to file FAILED");
                                }
                                // Removes the partly written file so a failed copy does not leave
                                // a partial file behind.
                                destFile.delete();
                                cbc.error(ISdCardWriterCallback.STATUS_ERROR);
                                VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage("Copy to file FAILED");
                            }
                        } finally {
                            // make sure we close the file
                            if (inputStream != null) {
                                // If close throws, control jumps to the IOException handler, so
                                // even a finished copy is then reported as STATUS_ERROR and
                                // saveCompleted is not called.
                                inputStream.close();
                                inputStream = null;
                            }
                        }
                        if (copied) {
                            String queryPaths[] = new String[] {
                                    destFile.getAbsolutePath()
                            };
                            Context context = VvmApplication.getInstance().getApplicationContext();
                            // Asks the media scanner to index the new file so other apps can see
                            // it. The null MIME types mean the type is inferred from the
                            // extension, and the null listener means no scan result is awaited.
                            MediaScannerConnection.scanFile(context, queryPaths, null, null);
                            cbc.saveCompleted(destFile, mRowId);
                        }
                    } // else - error already sent to callback
                } else if (Environment.MEDIA_SHARED.equals(status)
                        || Environment.MEDIA_UNMOUNTED.equals(status)) {
                    // Shared means the media is present but exposed over USB mass storage;
                    // unmounted means present but not mounted.
                    Log.w(TAG, "SD card is unavailable: " + status);
                    callback.error(ISdCardWriterCallback.STATUS_UNAVAILABLE);
                    VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage(String.format("SD card is unavailable: %s", status));
                } else {
                    Log.w(TAG, "No SD card attached: " + status);
                    callback.error(ISdCardWriterCallback.STATUS_NO_SD);
                    VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage(String.format("No SD card attached: %s", status));
                }
            } catch (final IOException e) {
                Log.w(TAG, "IOE: error saving attachment" + e.getMessage());
                callback.error(ISdCardWriterCallback.STATUS_ERROR);
                VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage(String.format("IOE: Error saving attachment: %s", e.getMessage()));
            } catch (Throwable e) {
                Log.w(TAG, "E: error saving attachment" + e.getMessage());
                callback.error(ISdCardWriterCallback.STATUS_ERROR);
                VvmCheckinSettings.checkinSaveVoicemailErrorPostMessage(String.format("E: Error saving attachment: %s", e.getMessage()));
            } finally {
                // make sure we close the inputStream
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (final Exception e) {
                        Log.e(TAG, "Exception while closing InputStream: " + e.getMessage());
                    }
                }
            }
        }
    }
}
