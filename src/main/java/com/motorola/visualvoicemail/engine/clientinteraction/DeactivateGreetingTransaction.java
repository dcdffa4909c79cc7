/*
 * Queues and performs removal of the active flag from a greeting of a given type on the server.
 * Queuing cancels a pending activation of the same type instead of adding a row, and execution
 * records the outcome in the local greetings table.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.visualvoicemail.engine.GreetingStorage;
import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.provider.VvmProvider;

public class DeactivateGreetingTransaction extends BaseTransaction {

    public DeactivateGreetingTransaction(Context ctx, int type) {
        super(ctx,
                MailServerTransactions.TransactionType.DEACTIVATE_GREETING.ordinal(),
                String.valueOf(type));
    }

    @Override
    public void addTransaction(SQLiteDatabase db) {
        // If an activation for this type was still queued, it is dropped and this request is not
        // stored, since the two cancel out.
        if (deleteTransaction(db,
                MailServerTransactions.TransactionType.ACTIVATE_GREETING.ordinal(),
                getData())) {
            return;
        }
        super.addTransaction(db);
    }
    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {

        boolean deactivationDone = false;
        try {
            // 2: greetings mailbox is open
            if (server.getServerState() != 2) {
                server.openGreetingsBox();
            }
            long uid = GreetingStorage.getGreetingUid(getContext(), Integer.parseInt(getData()));
            server.removeActivateGreetingFlag(uid);
            deactivationDone = true;

        } finally {
            ContentValues values = new ContentValues();
            // This runs even when opening the mailbox or the server call throws. _activated
            // becomes 0 on success and 1 on failure, and any exception still propagates
            // afterwards.
            values.put("_activated", deactivationDone ? 0 : 1);
            String where = "_type=" + getData();
            getContext().getContentResolver().update(VvmProvider.Greetings.CONTENT_URI, values,
                    where, null);
        }
    }
}
