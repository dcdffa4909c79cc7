/*
 * Queues and performs activation of a user greeting on the mail server, keyed by the greeting type
 * held as the transaction data. When it is queued, a pending deactivation of the same type cancels
 * it unless a newly recorded file exists, and an identical activation row already queued is
 * replaced. When it runs, it opens the greetings mailbox if needed and reads the greeting row for
 * the type through the content provider. It then hands the greeting to GreetingsManager, together
 * with whether it is a new recording.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.motorola.visualvoicemail.engine.Greeting;
import com.motorola.visualvoicemail.engine.GreetingsManager;
import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.provider.VvmProvider;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class ActivateGreetingTransaction extends BaseTransaction {

    private static final String TAG = "ActivateGreetingTransaction";

    /**
     * The type is stored as its decimal string, so Integer.parseInt on getData always succeeds.
     */
    public ActivateGreetingTransaction(Context ctx, int greetingType) {
        super(ctx,
                MailServerTransactions.TransactionType.ACTIVATE_GREETING.ordinal(),
                String.valueOf(greetingType));
    }

    @Override
    public void addTransaction(SQLiteDatabase db) {
        String greetingType = getData();
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "adding activateGreeting to Transaction db, type: " + greetingType);
        }
        // If a pending deactivation was removed and no new file is recorded for this type, the two
        // requests cancel and nothing is queued. isNewGreetingRecorded runs only when a
        // deactivation row was actually deleted.
        if ((deleteTransaction(db,
                     MailServerTransactions.TransactionType.DEACTIVATE_GREETING.ordinal(),
                     getData()))
                && !isNewGreetingRecorded(getContext(), Integer.parseInt(getData()))) {
            return;
        } else {
            // The matching row is removed first because super.addTransaction skips pairs that are
            // already present; this way a fresh row is inserted.
            if (isPresent(db, getType(), getData())) {
                String[] whereArgs = new String[] {
                        String.valueOf(getType()), getData()
                };
                db.delete("transactions", DEFAULT_SELECTION, whereArgs);
            }
            super.addTransaction(db);
        }
    }

    /**
     * Only the first greeting row of the type is checked. Any non-null _file_ref2, even an empty
     * string, counts as a new recording, and a missing row or a null cursor gives false.
     */
    private static boolean isNewGreetingRecorded(Context ctx, int type) {
        boolean newGreetingRecorded = false;
        String[] Projection = new String[] {
              "_file_ref2"
        };
        String where = "_type=" + type;

        ContentResolver contentResolver = ctx.getContentResolver();
        Cursor dbCursor = contentResolver.query(VvmProvider.Greetings.CONTENT_URI, Projection, where, null, null);
        try {
            if (dbCursor != null && dbCursor.moveToFirst()) {
                String filePath = dbCursor.getString(0);
                if (filePath != null) {
                    newGreetingRecorded = true;
                }
            }
        } finally {
            if (dbCursor != null)
                dbCursor.close();
        }

        return newGreetingRecorded;
    }

    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {

        Greeting greeting;
        // 2: greetings mailbox is open
        if (server.getServerState() != 2) {
            server.openGreetingsBox();
        }

        // Type -1 is rejected after the mailbox is opened. The method returns without error, so
        // the commit loop still removes this transaction from the queue.
        if (Integer.parseInt(getData()) == -1) {
            Log.e(TAG, "activate req for greeting type -1, use deActivateGreeting transaction");
            return;
        }

        Cursor cursor = null;
        String greetingfilepath = null;
        boolean newgreetingrecorded = true;
        String[] projection = new String[] {
                "_uid",
                "_type",
                "_file_ref2",
                "_data",
                "_id",
        };
        Uri uri = VvmProvider.Greetings.CONTENT_URI;

        try {
            cursor = getContext().getContentResolver().query(
                    uri, projection, "_type="
                    + getData(), null, null);

            if ((cursor != null) && cursor.moveToFirst()) {

                // _file_ref2 holds a newly recorded file. When it is null or blank, the stored
                // _data path is used and the greeting is treated as not new; for example,
                // _file_ref2 "  " with _data set gives newgreetingrecorded false.
                greetingfilepath = cursor.getString(2);

                if ((greetingfilepath == null) || (greetingfilepath.trim().length() == 0)) {
                    greetingfilepath = cursor.getString(3);
                    newgreetingrecorded = false;
                }

                // When neither column gives a path, no server call is made and the transaction
                // ends normally.
                if ((greetingfilepath == null) || (greetingfilepath.trim().length() == 0)) {
                    Log.e(TAG, "Greeting file NULL");
                    return;
                }

                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "Is greeting being activated new ? " + newgreetingrecorded);
                }

                // Column indexes follow the projection: 4 is _id, 0 is _uid and 1 is _type.
                greeting = Greeting.createLocalGreeting(cursor.getInt(4), cursor.getInt(0),
                        cursor.getInt(1), true, null, null, greetingfilepath);
                GreetingsManager.activateUserSelectedGreeting(getContext(), server, greeting,
                        newgreetingrecorded);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
