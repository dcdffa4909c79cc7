/*
 * Copies a set of files one by one into the "Voicemails" folder under a new base name. It then
 * records the saved paths on the voicemail row and queues the message for server deletion. Each
 * message with what 1 either starts the next save through mCallback, which is built with this
 * handler, or, once every file has been started, runs the final update in the background. The
 * final step deletes the source files and reports 0 to the listener. Any other code goes straight
 * to the listener.
 */
package com.motorola.visualvoicemail.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.VvmApplication;

import java.io.File;
import java.util.ArrayList;

public class SaveResponseHandler extends Handler {
    private String[] mFiles;
    private Context mContext;
    private String mNewFilename;
    private long mUid;
    /**
     * Index of the next file to save, which also equals the number of saves already started.
     */
    private int mCurrentIndex;
    /**
     * Paths reported back by the completed saves, in arrival order.
     */
    private ArrayList<String> mSavedFiles;
    private SdCardWriterCallback mCallback;
    private ISaveCompleteListener mListener;

    public SaveResponseHandler(Context context, String[] files, String newFilename,
            long uid, ISaveCompleteListener callback) {
        this.mFiles = files;
        this.mContext = context;
        this.mNewFilename = newFilename;
        this.mUid = uid;
        this.mListener = callback;
        mCurrentIndex = 0;
        mSavedFiles = new ArrayList<String>();
        mCallback = new SdCardWriterCallback(this);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // At index 0 the message only starts the chain, so its obj is ignored. Later
                // messages carry the path of the save just finished.
                if (mCurrentIndex > 0) {
                    String file = (String) msg.obj;
                    if (file != null) {
                        mSavedFiles.add(file);
                    }
                }
                // With three files, the messages at index 0, 1 and 2 start the saves. The message
                // at index 3 records the last path and finishes.
                if (mCurrentIndex == mFiles.length) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ContentValues values = new ContentValues();
                            // The column is chosen by extension. A later file with the same
                            // extension overwrites the earlier value, and any other extension is
                            // dropped.
                            for (String file : mSavedFiles) {
                                String fileExtn = VVMUtils.getExtension(file);
                                if ("amr".equals(fileExtn)) {
                                    values.put("_data", file);
                                } else if ("pdf".equals(fileExtn)) {
                                    values.put("_pdf_file", file);
                                } else if ("txt".equals(fileExtn)) {
                                    values.put("_vm2t_file", file);
                                }
                            }
                            // Along with the paths, the row gets _seen_flag 1 and _folder_id 2.
                            values.put("_seen_flag", 1);
                            values.put("_folder_id", 2);
                            // The selection string is built from mUid, so it matches the rows with
                            // that uid.
                            mContext.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI,
                                    values, "_uid = " + mUid, null);
                            MailServerTransactions.getInstance().addDeletingTransaction(
                                    VvmApplication.getInstance(), mUid);
                            // The source files are deleted only after the row update, and the
                            // results of delete are ignored.
                            for (String file : mFiles) {
                                File f = new File(file);
                                f.delete();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // onPostExecute runs on the main thread. The code 0 reports success.
                            mListener.onSaveComplete(0);
                        }

                    }.execute();
                } else {
                    // The target name is the new base name plus the source file's extension. For
                    // example, "a.pdf" is saved as mNewFilename + ".pdf".
                    String newFileName = mNewFilename;
                    String fileExtn = VVMUtils.getExtension(mFiles[mCurrentIndex]);
                    SdCardWriter.saveMsgToSdCard(mCallback, mFiles[mCurrentIndex],
                            newFileName + "." + fileExtn, "Voicemails", true, false);
                    // The index advances after the save is started, so the next message records
                    // this file and moves on.
                    mCurrentIndex++;
                }
                break;
            default:
                // Any other message code is passed to the listener as-is, and the chain stops.
                mListener.onSaveComplete(msg.what);
        }
    }
}
