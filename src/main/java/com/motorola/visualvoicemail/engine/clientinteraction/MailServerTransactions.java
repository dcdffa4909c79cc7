/*
 * Keeps an offline queue of mail server changes and replays it. The add methods build the matching
 * BaseTransaction subclass and store it through a new TransactionDatabase on an AsyncTask
 * background thread, so they return before the row is written. Activation and CDG mailing list
 * changes also ask SyncVvmService for a synchronization. commitDelayedTransactions later pops each
 * queued transaction and runs it against one MailServerConnection. It deletes each row only after
 * that transaction succeeds, so a failure leaves it queued for the next commit.
 */
package com.motorola.visualvoicemail.engine.clientinteraction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.motorola.visualvoicemail.engine.MailServerConnection;
import com.motorola.visualvoicemail.engine.MailServerException;
import com.motorola.visualvoicemail.engine.controller.SyncVvmService;
import com.motorola.visualvoicemail.utils.VVMUtils;
import com.motorola.visualvoicemail.utils.VvmConstants;
import com.motorola.visualvoicemail.utils.VvmSettings;

import java.util.Set;

public class MailServerTransactions {

    public static final String TAG = "MailServerTransactions";

    /**
     * Created lazily by getInstance. The class holds no other state, because each call opens its
     * own TransactionDatabase.
     */
    private static MailServerTransactions mInstance;

    private MailServerTransactions() {
    }

    public static MailServerTransactions getInstance() {
        if(mInstance == null) {
            mInstance = new MailServerTransactions();
        }
        return mInstance;
    }

    /**
     * The ordinals are what the TYPE column stores, and they are turned back into names by index.
     * Inserting or reordering constants therefore changes the meaning of rows already queued.
     */
    public static enum TransactionType {
        MARK_AS_SEEN,
        DELETE,
        ACTIVATE_GREETING,
        MODIFY_CDG_GROUP,
        DELETE_CDG_GROUP,
        DEACTIVATE_GREETING,
        DELETE_GREETING,
    }

    /**
     * Seen, delete, deactivate and delete-greeting requests only queue the row; they do not
     * request a synchronization.
     */
    public void addSeenTransaction(final Context ctx,final long uid) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(ctx);
                transDB.addTransaction(new MarkasSeenTransaction(ctx, uid));
            }
        });
    }

    public void addDeletingTransaction(final Context ctx, final long uid) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(ctx);
                transDB.addTransaction(new MarkasDeleteTransaction(ctx, uid));
            }
        });
    }

    public void addDeactivateGreetingTransaction(final Context ctx,final int type) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(ctx);
                transDB.addTransaction(new DeactivateGreetingTransaction(ctx, type));
            }
        });
    }

    public void addDeleteGreetingTransaction(final Context ctx,final long uid) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(ctx);
                transDB.addTransaction(new DeleteGreetingTransaction(ctx, uid));
            }
        });
    }

    private BaseTransaction getNextTransaction(Context ctx) {
        TransactionDatabase transDB = new TransactionDatabase(ctx);
        return transDB.getNextTransaction();
    }

    private void deleteTransaction(Context context, BaseTransaction transaction) {
        TransactionDatabase transDB = new TransactionDatabase(context);
        transDB.deleteTransaction(transaction);
    }

    public boolean isEmpty(Context ctx) {
        final TransactionDatabase transDB = new TransactionDatabase(ctx);
        return transDB.isEmpty();
    }

    public void activateGreeting(final Context c, final int greetingType) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(c);
                transDB.addTransaction(new ActivateGreetingTransaction(c, greetingType));
                // The sync is requested after the insert in the same task, so it can see the
                // queued activation.
                SyncVvmService.requestSynchronization(c);
            }
        });
    }

    public void modifyCDGGroup(final Context c, final int mailingListNum) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(c);
                transDB.addTransaction(new ModifyCDGMailingListTransaction(c, mailingListNum));
                SyncVvmService.requestSynchronization(c);
            }
        });
    }

    public void deleteCDGGroup(final Context c, final int mailingListNum) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TransactionDatabase transDB = new TransactionDatabase(c);
                transDB.addTransaction(new DeleteCDGMailingListTransaction(c, mailingListNum));
                SyncVvmService.requestSynchronization(c);
            }
        });
    }

    public static Set<Long> getDeletedMessages(Context c) {
        TransactionDatabase transDB = new TransactionDatabase(c);
        return transDB.getDeletedMessages();
    }

    /**
     * When nothing is queued, this returns the passed connection unchanged, which may be null.
     * Otherwise it creates a connection if none was given and returns it for the caller to reuse.
     */
    public MailServerConnection commitDelayedTransactions(Context context, MailServerConnection server) throws MailServerException {

        MailServerConnection connection = server;
        if (isEmpty(context)) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "DB empty");
            }
            return connection;
        }

        boolean deleteExist = false;
        try {
            if (connection == null) {
                connection = new MailServerConnection(context);
            }

            // reset password request sent flag
            VvmSettings.setPasswordRequestSent(context, false);

            if (VvmSettings.DEBUG) {
                Log.d(TAG, "Server connection created");
            }
            BaseTransaction transaction = null;
            // The queue is checked again before each pop, so rows added while the loop runs are
            // also processed in this call.
            while (!isEmpty(context)) {
                try {
                    transaction = getNextTransaction(context);
                } catch (Exception ex) {
                    // A failure reading the queue stops the loop without throwing; the remaining
                    // rows wait for a later commit.
                    Log.e(TAG, "Pop transaction failed: " + ex.getMessage());
                    break;
                }
                if (transaction != null) {
                    // The flag is set before execution, so a delete that throws still triggers the
                    // memory check in finally.
                    if (transaction.getType() == TransactionType.DELETE.ordinal()) {
                        deleteExist = true;
                    }
                    // If this throws, deleteTransaction below is skipped, the row stays queued and
                    // the rest of the loop is abandoned.
                    transaction.executeTransaction(connection);
                    deleteTransaction(context, transaction);
                }
            }
        } catch (MailServerException e) {
            // Authentication errors are rewritten to ERROR_NO_NOTIFY when
            // handleImapAuthenticationError returns true. The exception is rethrown in every case.
            if (VVMUtils.handleImapAuthenticationError(context, e.getError())) {
                Log.e(TAG, "Log in error");
                e.setError(VvmConstants.ERROR_NO_NOTIFY);
            }
            throw e;
        } finally {
            // The server memory check runs only when a DELETE was popped and the inbox is not
            // marked out of date.
            if (connection != null && deleteExist && !VvmSettings.isInboxOutofDate(context))
                connection.checkImapServerMemory();
        }
        return connection;
    }

    /**
     * Drops every queued transaction without sending any of them to the server.
     */
    public void deleteAllTransations(Context ctx) {
        TransactionDatabase transDB = new TransactionDatabase(ctx);
        transDB.deleteAllTransactions();
    }
}
