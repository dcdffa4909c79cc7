/*
 * Queues and performs deletion of an inbox message by UID. Queuing merges with a pending
 * mark-as-seen for the same UID, and execution marks the message and expunges it at once.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.utils.VvmSettings;

public class MarkasDeleteTransaction extends BaseTransaction {

    private static final String TAG = "MaskasDeleteTransaction";

    public MarkasDeleteTransaction(Context ctx, long uid) {
        super(ctx,
                MailServerTransactions.TransactionType.DELETE.ordinal(),
                String.valueOf(uid));
    }

    @Override
    public void addTransaction(SQLiteDatabase db) {
        // A queued seen request for this UID is turned into the delete by rewriting its TYPE, so
        // no separate row is added; for example, a seen row for UID 42 becomes a delete row for
        // 42. With no such row, the base class inserts one unless an identical delete is already
        // queued.
        if (isPresent(db,
                MailServerTransactions.TransactionType.MARK_AS_SEEN.ordinal(), getData())) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, String.format("UID: %s marked for seen. updating for deletion",
                        getData()));
            }
            String where = "TYPE=? AND _data1=?";
            String[] whereArgs = new String[] {
                    String.valueOf(MailServerTransactions.TransactionType.MARK_AS_SEEN.ordinal()),
                    getData()
            };

            ContentValues values = new ContentValues();
            values.put("TYPE",
                    MailServerTransactions.TransactionType.DELETE.ordinal());

            db.update("transactions", values, where, whereArgs);
        } else
            super.addTransaction(db);
    }

    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {
        // 1: inbox is open
        if (server.getServerState() != 1) {
            server.openInbox();
        }
        // The expunge follows immediately, so the message is gone from the server when this
        // returns.
        server.markForDeletion(Long.parseLong(getData()));
        server.expunge();
    }
}
