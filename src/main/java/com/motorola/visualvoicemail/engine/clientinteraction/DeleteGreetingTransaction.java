/*
 * Removes a greeting message, identified by its server UID, from the greetings mailbox.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.Context;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;

public class DeleteGreetingTransaction extends BaseTransaction {

    public DeleteGreetingTransaction(Context ctx, long uid) {
        super(ctx,
                MailServerTransactions.TransactionType.DELETE_GREETING.ordinal(),
                String.valueOf(uid));
    }

    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {
        // 2: greetings mailbox is open
        if (server.getServerState() != 2) {
            server.openGreetingsBox();
        }
        // The UID is marked and then expunged at once, so the deletion is final when this returns.
        server.markForDeletion(Long.parseLong(getData()));
        server.expunge();
     }
}
