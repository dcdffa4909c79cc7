/*
 * Sends the member list of a CDG mailing list to the mail server. The list is read from the
 * greetings row whose type equals the list number held as the transaction data.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.provider.VvmProvider;

public class ModifyCDGMailingListTransaction extends BaseTransaction {

    public ModifyCDGMailingListTransaction(Context ctx, int mailListNum) {
        super(ctx,
                MailServerTransactions.TransactionType.MODIFY_CDG_GROUP.ordinal(),
                String.valueOf(mailListNum));
    }

    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {

        Cursor cursor = null;
        String mdnString = null;

        String[] projection = new String[] {
                "_type",
                "_cdg_mdns"
        };
        Uri uri = VvmProvider.Greetings.CONTENT_URI;

        try {
            cursor = getContext().getContentResolver().query(
                    uri, projection,
                    "_type=" + getData(), null, null);

            if ((cursor != null) && cursor.moveToFirst()) {

                // Index 1 is _cdg_mdns, following the projection.
                mdnString = cursor.getString(1);

                // A null or blank member string means no server call. The transaction still
                // finishes normally, so it leaves the queue without any effect.
                if ((mdnString != null) && (mdnString.trim().length() > 0)) {
                    // Passes the row's _type, which equals the list number in the data.
                    server.modifyCDGMailingList(cursor.getInt(0)
                            , mdnString);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
