/*
 * Carries out mark-as-read and delete requests that arrive from the watch. For each intent, it
 * looks up the voicemail's _uid from its _id in the voicemail provider. Mark-as-read then sets the
 * row's flags, queues a seen transaction for the mail server and clears the phone notification.
 * Delete queues a deleting transaction, removes the matching rows and clears the notification. A
 * missing intent, action, cursor or row ends handling with no change.
 */
package com.motorola.visualvoicemail.wear;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.motorola.visualvoicemail.engine.clientinteraction.MailServerTransactions;
import com.motorola.visualvoicemail.notif.VvmNewVmNotificationUtils;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.ui.VvmApplication;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class WearTransactionService extends IntentService {

    public static final String ACTION_MARK_AS_READ = "com.motorola.visualvoicemail.wear.MARK_AS_READ";
    public static final String ACTION_DELETE = "com.motorola.visualvoicemail.wear.DELETE";
    private static final String TAG = "WearTransactionService";

    public WearTransactionService() {
        super("WearTransactionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onCreate() ");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onHandleIntent() ");
        }

        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Action: " + action);
                }
                // VoiceMail id to act on
                final int voicemailId = intent.getIntExtra(
                        "com.motorola.visualvoicemail.PhoneSyncService.Extra.VoicemailId", -1);

                // Query for the uid of the _id from the content provider
                long voice_mail_uid = 0;
                final String[] projection = new String[] {
                        "_uid"
                };
                // The id is an int, so the concatenated selection is always a plain number
                // comparison.
                final String selection = "_id" + " = "
                        + voicemailId;
                Cursor cursor = VvmApplication.getInstance().getContentResolver().query(VvmProvider.VoiceMails.CONTENT_URI,
                        projection, selection,
                        null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only the first row is read; _id is expected to pick out a single
                        // voicemail.
                        voice_mail_uid = cursor.getLong(cursor
                                .getColumnIndex("_uid"));
                    } else {
                        // The cursor is closed on both paths, before the early return and after
                        // the uid is read.
                        cursor.close();
                        return;
                    }
                    cursor.close();
                    // Any other non-null action still runs the query but then changes nothing.
                    if (ACTION_MARK_AS_READ.equals(action)) {
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("_seen_flag",
                                1);
                        contentValues.put(
                                "_downloading",
                                1);
                        // The update targets the single row by _id, while the server transaction
                        // below uses the _uid found by the query.
                        getContentResolver().update(
                                ContentUris.withAppendedId(
                                        VvmProvider.VoiceMails.CONTENT_URI, voicemailId),
                                contentValues, null, null);
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Voice mail read _ID = " + voicemailId
                                    + "UID = " + voice_mail_uid);
                        }

                        // Add a seen transaction for mail server
                        MailServerTransactions.getInstance().addSeenTransaction(this, voice_mail_uid);
                        VvmNewVmNotificationUtils.clearSingleNotification(getApplicationContext(),
                                voicemailId);
                    }
                    else if (ACTION_DELETE.equals(action)) {

                        // Add a delete transaction for mail server
                        MailServerTransactions.getInstance().addDeletingTransaction(this, voice_mail_uid);
                        // The delete matches on _uid rather than _id, so every row that shares
                        // this uid is removed.
                        getContentResolver().delete(VvmProvider.VoiceMails.CONTENT_URI,
                                "_uid" + " = " + voice_mail_uid,
                                null);
                        if (VvmSettings.DEBUG) {
                            Log.d(TAG, "Voice mail deleted _ID = " + voicemailId
                                    + "UID = " + voice_mail_uid);
                        }
                        VvmNewVmNotificationUtils.clearSingleNotification(getApplicationContext(),
                                voicemailId);
                    }
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "onDestroy() ");
        }
        super.onDestroy();
    }
}
