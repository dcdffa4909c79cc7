/*
 * Keeps the local voicemail table of the VVM content provider in step with the mail server. The
 * read methods return the uids or headers of rows that are not deleted and are in folder 0. The
 * sync methods compare those uids against server headers: they delete rows the server no longer
 * lists and copy the server's unseen state into the seen flag. The insert methods write one row
 * per message and delete the message's media files when the insert fails, so no file is left
 * without a row. Most flag setters match rows by uid, but setFolderFlag and updateVm2T match the
 * row id, and greeting activation is queued through a shared asynchronous handler.
 */
package com.motorola.visualvoicemail.engine;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.notif.VvmNewVmNotificationUtils;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.provider.VvmProvider.VoiceMails;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores voicemail metadata in the VVM provider and keeps it in step with the server.
 */
public class MailStorage {

    public static final int MEMORY_INTERNAL_PHONE_MEMORY = 1;
    public static final int MEMORY_SD_CARD = 2;
    /**
     * Replaced on every activateGreetingAsync call, and the new handler keeps the Context it was
     * built with.
     */
    static private QueryHandler mQueryHandler;

    private static final String TAG = "MailStorage";
    private MailStorage() {
    }

    /**
     * Tokens tag asynchronous operations so the callbacks can tell them apart;
     * activateGreetingAsync passes QUERY_TOKEN_ACTIVATE_GREETING for every update it queues, and
     * the callbacks here only log without reading the token.
     */
    private final static int QUERY_TOKEN_ACTIVATE_GREETING = 123460;
    private final static int QUERY_TOKEN_SEEN_UNSEEN = 123458;
    private final static int QUERY_TOKEN_UPDATE_FOLDER_ID = 123459;
    private final static int QUERY_TOKEN_DELETE_FOLDER = 123461;

    /**
     * Runs provider operations off the calling thread through AsyncQueryHandler; its completion
     * callbacks only log in debug builds, so callers get no row count or result back.
     */
    private final static class QueryHandler
            extends AsyncQueryHandler {
        Context mContext;

        public QueryHandler(Context context) {
            super(context.getContentResolver());
            mContext = context;
        }

        @Override
        protected void onQueryComplete(int token, Object object, Cursor cursor) {
            if (VvmSettings.DEBUG) {
                Log.v(TAG, "onQueryComplete");
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "onUpdateComplete:" + result);
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "onDeleteComplete:" + result);
            }
        }
    }

    /**
     * Get list of all the unique ids of the non-deleted inbox mails from local storage.
     * @return array of uids.
     */
    public static long[] getUids(Context ctx) {
        String[] projection = {"_uid"};
        // Folder 0 with _deleted 0 selects the rows the sync compares against the server; rows
        // flagged deleted or moved to another folder are left out.
        String where = "_deleted=0 AND _folder_id=0";

        // Starts as an empty array, so a null cursor or no matching rows returns length 0 rather
        // than null.
        long[] result = new long[0];
        Cursor c = ctx.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI, projection, where, null, null);

        if (c != null) {
            int count = c.getCount();
            if (count > 0) {
                int position = 0;
                int idx = c.getColumnIndex(projection[0]);
                // Sized from getCount, so each row fills exactly one slot; for example, 3 rows
                // fill indices 0 to 2.
                result = new long[count];
                c.moveToFirst();
                do {
                    long id = c.getLong(idx);
                    result[position++] = id;
                } while (c.moveToNext());
            }
            c.close();
        }

        return result;
    }

    /**
     * Reads the headers of the non-deleted inbox messages from local storage.
     * @return headers keyed by uid.
     */
    public static Map<Long, VvmMessageHeader> getLocalMsgHeaders(Context ctx) {
        // Column order matters because the loop reads by index: 0 is the uid, 1 the type, 2 the
        // seen flag, 3 the transcript state and 4 the row id.
        String[] projection = {"_uid", "_type", "_seen_flag",
                                "_vm2t_state", "_id" };
        String where = "_deleted=0 AND _folder_id=0";

        Cursor c = ctx.getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI, projection, where, null, null);

        Map<Long, VvmMessageHeader> localHeaders = new HashMap<Long, VvmMessageHeader>();

        if (c != null) {
            if (c.moveToFirst()) {
                VvmMessageHeader header;
                long id;
                do {
                    id = c.getLong(0);
                    // Seen is true only when the column holds exactly 1; any other value, such as
                    // 0 or 2, gives false.
                    header = new VvmMessageHeader(id, c.getInt(2)==1,
                            c.getInt(1))
                            .setVm2TState(c.getInt(3)).setRowId(c.getLong(4));
                    // Keyed by uid, so if two rows share a uid the later row replaces the earlier
                    // one.
                    localHeaders.put(id, header);
                } while (c.moveToNext());
            }
            c.close();
        }

        return localHeaders;
    }

    /**
     * Moves a transcript file into the app's private mails directory under a name built from the
     * row id, then points that row's _vm2t_file column at it; for example, row id 42 gives <mails
     * dir>/transcript42.txt.
     */
    public static void updateVm2T(long rowId, String oldVm2TFile, Context ctx){
        // getDir creates the private directory if it does not yet exist.
        String vm2tFilePath = ctx.getDir("mails", Context.MODE_PRIVATE).getAbsolutePath();
        vm2tFilePath += "/transcript"+rowId+".txt";

        File oldFile = new File(oldVm2TFile);
        File newFile = new File(vm2tFilePath);
        if(oldFile != null && newFile != null && oldFile.renameTo(newFile)){
            // The path column is updated only when renameTo returns true.
            // Store the new file path in database
            ContentValues cv = new ContentValues();
            cv.put("_vm2t_file", vm2tFilePath);
            // Matches on _id, the row id, not on _uid as most setters here do.
            ctx.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, cv, "_id="+rowId,null);
        }
        else{
            // On failure the old file stays where it was and the column keeps its old path.
            Log.e(TAG, "updateVm2t Failed.");
        }
    }

    /**
     * Removes local inbox rows whose uid the server header list no longer contains; for example,
     * local uids 5, 6 and 7 against server headers for 5 and 7 delete only 6, and its notification
     * is cleared too.
     */
    public static void deleteObsoleteIds(VoiceMailHeaders headers, Context ctx) {
        long [] ids = getUids(ctx);
        if (ids != null) {
            for (int i=0;i<ids.length;i++) {
                long id = ids[i];
                VoiceMailHeader header = headers.findByUid(id);
                if (header == null) {
                    deletePermanently(ctx, id);
                }
            }
        }
    }

    /**
     * Set the delete flag for mail with given id & also the seen flag.
     * @param id id of the mail
     */
    public static void setSeenAndDeleted(long id, Context ctx) {
        ContentValues values = new ContentValues();
        values.put("_deleted", 1);
        values.put("_seen_flag", 1);
        // Both flags are written in one update matched by uid, so every row carrying this uid
        // changes.
        ctx.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, values, "_uid="+id, null);
    }

    /**
     * Set the delete flag for mail with given id
     * @param id
     * @param isDeleted
     */
    public static void setDeleteFlag(long id, int isDeleted, Context ctx) {
        ContentValues values = new ContentValues();
        values.put("_deleted", isDeleted);
        ctx.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, values, "_uid="+id, null);
    }

    /**
     * Set the delete flag for all mails
     */
    public static void setDeleteFlagForAllMails(Context ctx) {
        ContentValues values = new ContentValues();
        values.put("_deleted", 1);
        // A null selection matches every row in the voicemail table, not only inbox rows.
        ctx.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, values, null, null);
    }

    /**
     * Add array of mail to local database, both files and metadata to Mail Storage.
     * The mails are added one by one.
     * @param mails
     * @param ctx
     */
    public static void addMails(VoiceMail[] mails, Context ctx) {
        // Each mail is added on its own, and addMail catches its own failures, so one bad mail
        // does not stop the rest.
        for (int i=0;i<mails.length;i++) {
            addMail(mails[i], ctx);
        }
    }

    /**
     * Inserts one voicemail row from a VoiceMail, with _extn always set to amr. If any step
     * throws, the audio file is deleted so no file is left on disk without a row, and the error is
     * only logged, not rethrown.
     */
    public static void addMail(VoiceMail mail, Context ctx) {

        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "addMail() called:: " + mail.getUid());
            }
            ContentValues values = new ContentValues();
            values.put("_uid", mail.getUid());
            values.put("_phone_number", mail.getPhone());
            values.put("_time", mail.getTime());
            values.put("_duration", mail.getDuration());
            values.put("_seen_flag", mail.getSeenFlag());
            values.put("_urgent_flag", mail.getUrgentFlag());
            values.put("_confidential_flag", mail.getConfidentialFlag());
            values.put("_data", mail.getAudioFilePath());
            values.put("_extn", "amr");

            ctx.getContentResolver().insert(VvmProvider.VoiceMails.CONTENT_URI, values);
        } catch (Exception e) {
            // Deleting is best-effort, and an exception from it is swallowed.
            File mailFile = new File(mail.getAudioFilePath());
            try {
                if (mailFile.exists())
                    mailFile.delete();
            } catch (Exception exp) {

            }
            Log.e(TAG, "MailStorage update failed due to exception");
        }
    }

    /* Add mail message to the database */
    public static void addMessage(VvmMessage message, Context ctx) {
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "addMessage() called:: " + message.mUid);
            }
            // Built column by column from the message fields; the optional paths and text are put
            // only when non-null, so those columns are left out of the insert otherwise.
            ContentValues values = new ContentValues();
            values.put("_uid", message.mUid);
            values.put("_phone_number", message.mFrom);
            values.put("_time", message.mTimeArrived.getTime());
            values.put("_duration", message.getDuration());
            values.put("_seen_flag", message.mRead);
            values.put("_urgent_flag", message.mUrgent);
            values.put("_confidential_flag", message.mPrivate);
            values.put("_type", message.mType);
            // This comes after the first _phone_number put, and ContentValues keeps the last value
            // put, so UNKNOWN replaces the sender.
            if (message.mType == VoiceMails.TYPE_DSN) {
                // Messages of this type carry no phone number, put UNKNOWN
                values.put("_phone_number", "UNKNOWN");
            }
            values.put("_vm2t_state", message.mVm2tState);
            if (message.mVoicemailLoc != null) {
                values.put("_data", message.mVoicemailLoc);
            }
            if (message.mFaxLocation != null) {
                values.put("_pdf_file", message.mFaxLocation);
            }
            if (message.mVm2TLocation != null) {
                values.put("_vm2t_file", message.mVm2TLocation);
            }
            if (message.mDsnMessage != null){
                values.put("_vm2t_text", message.mDsnMessage);
            }

            values.put("_extn", "amr");
            // Read mails are stored with downloading 1 and unread ones with 0, the same value
            // setSeenFlag writes when a mail is marked seen.
            if(message.mRead == true) {
                // Mail is been read, mark downloading as true
                values.put("_downloading", 1);
            } else {
                values.put("_downloading", 0);
            }
            Uri result = ctx.getContentResolver().insert(VvmProvider.VoiceMails.CONTENT_URI, values);
            // A null Uri means the provider inserted nothing; throwing sends control to the catch
            // below, so the message files are removed as on any other failure.
            if (result == null) {
                Log.e(TAG, "error while inserting into dB");
                throw(new Exception("Error While adding to DB"));
            }

        } catch (Exception e) {
            // Each file is deleted in its own try, so a missing or undeletable file does not stop
            // the others; the exception is then only logged, not rethrown.
            if (message.mVoicemailLoc != null) {
                File mailFile = new File(message.mVoicemailLoc);

                try {
                    if (mailFile.exists())
                        mailFile.delete();
                } catch (Exception exp) {

                }
            }
            if (message.mFaxLocation != null) {
                File pdfFile = new File(message.mFaxLocation);
                try {
                    if (pdfFile.exists())
                        pdfFile.delete();
                } catch (Exception exp) {

                }
            }

            if (message.mVm2TLocation != null) {
                File vm2tfile = new File(message.mVm2TLocation);
                try {
                    if (vm2tfile.exists()){
                        vm2tfile.delete();
                    }
                } catch (Exception exp) {

                }
            }

            Log.e(TAG, "MailStorage update failed due to exception");
        }
    }

    /**
     * Update the seen flags from headers, used to sync flags from server to client.
     * @param headers
     * @param ctx
     */

    public static void syncFlags(VoiceMailHeaders headers, Context ctx) {
        // Only uids present both locally and on the server are touched; local rows the server no
        // longer lists are left to deleteObsoleteIds.
        long [] ids = getUids(ctx);
        if (ids != null) {
            for (int i=0;i<ids.length;i++) {
                long id = ids[i];
                VoiceMailHeader header = headers.findByUid(id);
                if (header != null) {
                    boolean flag = header.isUnseen();
                    // Server unseen maps to seen 0 and anything else to 1; the 1 case also clears
                    // that mail's notification through setSeenFlag.
                    setSeenFlag(id, flag?0:1, ctx);
                }
            }
        }
    }

    /**
     * Set the folder of the mail with the given row id.
     * @param id  row id of the mail
     * @param fid folder id.
     */
    public static void setFolderFlag(int id, int fid, Context ctx) {
        ContentValues values = new ContentValues();
        values.put("_folder_id", fid);
        // Matches on the row id _id, unlike the uid-based setters, so the caller must pass the row
        // id.
        ctx.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, values, "_id="+id, null);
    }

    /**
     * Set the seen flag using the unique id of the mail.
     * @param id
     * @param isSeen
     */
    public static void setSeenFlag(long id, int isSeen, Context ctx) {
        ContentValues values = new ContentValues();
        values.put("_seen_flag", isSeen);
        // Only exactly 1 clears the notification and sets downloading; 0 or any other value writes
        // just the seen column and leaves _downloading as it was.
        if (isSeen == 1) {
            VvmNewVmNotificationUtils.clearSingleNotificationAndUpdateWear(ctx, id);
            // Mail is been read, mark downloading as true
            values.put("_downloading", 1);
        }
        ctx.getContentResolver().update(VvmProvider.VoiceMails.CONTENT_URI, values, "_uid="+id,  null);
    }

    /**
     * Delete the entry in DB, using unique id of the mail.
     * @param id unique id of the mail.
     */
    public static void deletePermanently(Context ctx, long id) {
        // Clear notifications according to uid
        VvmNewVmNotificationUtils.clearSingleNotificationAndUpdateWear(ctx, id);

       // Removes the row outright, unlike setDeleteFlag, which only flags it; the notification for
       // the same uid is cleared first.
       String where = "_uid="+id;

        ctx.getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI, where, null);
    }

    public static void activateGreetingAsync(Context context, int type) {
        // A new handler is built on each call and stored in the shared static field, replacing any
        // earlier one.
        mQueryHandler = new QueryHandler(context);
        // The server request is made before any local greeting row is changed.
        MailServerTransactions.getInstance().activateGreeting(context, type);

        // Any other type only gets its own rows activated; rows of other types keep their current
        // _activated value.
        if (type != 1000 && type != 1001) {
            ContentValues cv = new ContentValues();
            cv.put("_activated", 1);

            if (mQueryHandler != null) {
                mQueryHandler.startUpdate(QUERY_TOKEN_ACTIVATE_GREETING,
                        null, // cookie
                        VvmProvider.Greetings.CONTENT_URI,
                        cv, // values
                        "_type= ?", // where
                        new String[] {
                            Integer.toString(type)
                        });
            }
        } else {
            // Types 1000 and 1001 exclude each other: activate one, deactivate the other
            int otherType = (type == 1000) ? 1001
                    : 1000;
            // For example, type 1000 activates rows of type 1000 and then queues a second update
            // that sets type 1001 to 0; both updates use the same token and run asynchronously.
            ContentValues cv = new ContentValues();
            cv.put("_activated", 1);

            if (mQueryHandler != null) {
                mQueryHandler.startUpdate(QUERY_TOKEN_ACTIVATE_GREETING,
                        null, // cookie
                        VvmProvider.Greetings.CONTENT_URI,
                        cv, // values
                        "_type= ?", // where
                        new String[] {
                            Integer.toString(type)
                        });
            }
            ContentValues cv2 = new ContentValues();
            cv2.put("_activated", 0);

            if (mQueryHandler != null) {
                mQueryHandler.startUpdate(QUERY_TOKEN_ACTIVATE_GREETING,
                        null, // cookie
                        VvmProvider.Greetings.CONTENT_URI,
                        cv2, // values
                        "_type= ?", // where
                        new String[] {
                            Integer.toString(otherType)
                        });
            }
        }
    }
}
