/*
 * Asks the mail server to delete a CDG mailing list whose number is the greeting type held as the
 * transaction data.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.provider.VvmProvider;

public class DeleteCDGMailingListTransaction extends BaseTransaction {

    public DeleteCDGMailingListTransaction(Context ctx, int mailListNum) {
        super(ctx,
                MailServerTransactions.TransactionType.DELETE_CDG_GROUP.ordinal(),
                String.valueOf(mailListNum));
    }

    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {
        Cursor cursor = null;
        String[] projection = new String[] {
                "_type",
                "_cdg_mdns"
        };
        Uri uri = VvmProvider.Greetings.CONTENT_URI;

        try {
            cursor = getContext().getContentResolver().query(
                    uri, projection,
                    "_type=" + getData(), null, null);

            // Only the first greetings row of that type is used, and its _type value is passed,
            // which equals the transaction data. With no row or a null cursor, nothing is sent and
            // the transaction still completes normally.
            if ((cursor != null) && cursor.moveToFirst()) {
                server.deleteCDGMailingList(cursor.getInt(0));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
