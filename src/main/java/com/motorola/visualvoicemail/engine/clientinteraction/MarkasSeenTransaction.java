/*
 * Marks an inbox message, identified by the UID in the transaction data, as read on the server. It
 * first opens the inbox when the connection state is not 1.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.Context;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;

public class MarkasSeenTransaction extends BaseTransaction {
    public MarkasSeenTransaction(Context ctx, long uid) {
        super(ctx,
                MailServerTransactions.TransactionType.MARK_AS_SEEN.ordinal(),
                String.valueOf(uid));
    }

    @Override
    public void executeTransaction(MailServerConnection server) throws MailServerException {
        // 1: inbox is open
        if (server.getServerState() != 1) {
            server.openInbox();
        }
        // The data always comes from a long UID given to the constructor, so Long.parseLong
        // succeeds.
        server.markAsRead(Long.parseLong(getData()));
    }
}
